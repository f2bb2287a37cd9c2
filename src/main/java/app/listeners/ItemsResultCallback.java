package app.listeners;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import java.util.ArrayList;

/**
 * Same shape as ValuesCallback but a separate type, so the two cannot be swapped.
 */
public interface ItemsResultCallback {
    void onResult(ArrayList items, GenericError error);
}
