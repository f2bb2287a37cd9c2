package app.listeners;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

/**
 * Reports the end of a restore: a null error means it succeeded.
 */
public interface RestoreCallback {
    void onResult(GenericError error);
}
