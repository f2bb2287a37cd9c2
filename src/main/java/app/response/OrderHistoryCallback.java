package app.response;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

/**
 * Carries what is known of one order (found, price, quantity, cancelled, id) together with a possible error.
 */
public interface OrderHistoryCallback {
    void onResult(boolean hasOrder, double orderPrice, double quantity, boolean cancelled, String orderId, GenericError error);
}
