package app.listeners;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import java.util.ArrayList;

/**
 * Receives a list whose values were computed, together with a possible error.
 */
public interface ValuesCallback {
    void onResult(ArrayList items, GenericError error);
}
