package charts;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import java.util.ArrayList;

/**
 * Receives loaded candles together with a possible error; receivers cast the elements themselves.
 */
public interface CandlesCallback {
    void onResult(ArrayList items, GenericError error);
}
