/*
 * Delivers a raw TreeMap with a GenericError; key and value types are unchecked.
 */
package app.response;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import java.util.TreeMap;

public interface TreeMapCallback {
    void onResult(TreeMap map, GenericError error);
}
