package app.response;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import java.util.ArrayList;

/**
 * Same shape as OpenPositionsCallback but a separate type, so the two cannot be swapped.
 */
public interface OpenPositionsCallback2 {
    void onResult(ArrayList items, GenericError error);
}
