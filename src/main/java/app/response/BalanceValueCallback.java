package app.response;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

/**
 * Carries one amount together with a possible error; the amount is 0 when unknown.
 */
public interface BalanceValueCallback {
    void onResult(double value, GenericError error);
}
