package app.response;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

/**
 * Reports only the outcome of a request: a null error means it succeeded.
 */
public interface CancelAllOrdersCallback {
    void onResult(GenericError error);
}
