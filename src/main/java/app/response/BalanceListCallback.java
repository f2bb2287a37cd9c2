package app.response;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import java.util.ArrayList;

/**
 * Carries a list of strings together with a possible error.
 */
public interface BalanceListCallback {
    void onResult(ArrayList<String> items, GenericError error);
}
