package app.listeners;

import java.util.ArrayList;

/**
 * Receives a loaded list and has no error channel.
 */
public interface ItemsCallback {
    void onItems(ArrayList items);
}
