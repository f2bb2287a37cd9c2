/*
 * Delivers a raw ArrayList alone, with no error argument.
 */
package app.response;

import java.util.ArrayList;

public interface ListCallback {
    void onItems(ArrayList items);
}
