package app.response;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

/**
 * Carries a success flag together with a possible error.
 */
public interface OpenOrdersStatusCallback {
    void onResult(boolean success, GenericError error);
}
