/*
 * Single-method callback that delivers a GenericError and nothing else.
 */
package app.response;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

public interface ErrorCallback {
    void onError(GenericError error);
}
