package callback;

import app.response.AmountUpdateCallback;

/**
 * The name the position screen uses for the result of a margin change: the same contract as
 * AmountUpdateCallback (onResult(GenericError), a null error meaning success), so either can be
 * handed to the request.
 */
public interface MarginUpdateCallback extends AmountUpdateCallback {
}
