package app.response;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

/**
 * Carries one price together with a possible error; the price is 0 when unknown.
 */
public interface PriceCallback {
    void onResult(double price, GenericError error);
}
