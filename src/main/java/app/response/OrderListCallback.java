package app.response;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Carries a list of string maps together with a possible error.
 */
public interface OrderListCallback {
    void onResult(ArrayList<HashMap<String, String>> items, GenericError error);
}
