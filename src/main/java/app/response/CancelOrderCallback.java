package app.response;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

/**
 * Reports a request's outcome, either with a success flag and the error or with the error alone.
 */
public interface CancelOrderCallback {
    void onResult(boolean success, GenericError error);
    void onResult(GenericError error);
}
