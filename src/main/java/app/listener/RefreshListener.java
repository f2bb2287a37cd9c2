/*
 * Defines three no-argument hooks, for a reset, a dismissal and a refresh request.
 */
package app.listener;

public interface RefreshListener {
    void onReset();
    void onDismiss();
    void onRefreshRequested();
}
