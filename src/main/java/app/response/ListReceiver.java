/*
 * Same method as ListCallback, yet a separate type in Java.
 */
package app.response;

import java.util.ArrayList;

public interface ListReceiver {
    void onItems(ArrayList items);
}
