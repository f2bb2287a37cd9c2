package app.response;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.UserMargin;

/**
 * Carries the user's margin together with a possible error.
 */
public interface UserMarginCallback {
    void onResult(UserMargin margin, GenericError error);
}
