/*
 * View-side hooks for readiness, a text message, a refresh request and closing.
 */
package app.callbacks;

public interface ViewCallback {
    void onReady();
    void onMessage(String message);
    void onRefresh();
    void onClose();
}
