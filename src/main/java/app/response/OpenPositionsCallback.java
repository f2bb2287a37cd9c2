/*
 * Callback interface that receives an untyped list together with a possible error.
 */
package app.response;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import java.util.ArrayList;

public interface OpenPositionsCallback {
    void onResult(ArrayList items, GenericError error);
}
