/*
 * Defines three callbacks: a selected string item, a dismissal, and a received raw list.
 */
package app.listener;

import java.util.ArrayList;

public interface SelectionListener {
    void onSelect(String item);
    void onDismiss();
    void onListReceived(ArrayList list);
}
