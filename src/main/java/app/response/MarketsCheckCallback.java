package app.response;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import java.util.Map;

/**
 * Carries a string map together with a possible error.
 */
public interface MarketsCheckCallback {
    void onResult(Map<String, String> markets, GenericError error);
}
