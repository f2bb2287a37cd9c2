package app.response;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenOrderResponse;

import java.util.ArrayList;

/**
 * Carries open orders together with a possible error.
 */
public interface OpenOrdersCallback {
    void onResult(ArrayList<OpenOrderResponse> orders, GenericError error);
}
