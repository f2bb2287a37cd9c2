/*
 * Single-method callback signalling that an action finished, carrying no result.
 */
package app.response;

public interface ActionCallback {
    void onDone();
}
