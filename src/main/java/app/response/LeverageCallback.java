package app.response;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.LeverageItem;

/**
 * Carries a leverage item together with a possible error.
 */
public interface LeverageCallback {
    void onResult(LeverageItem item, GenericError error);
}
