/*
 * Defines three no-argument visibility and click hooks, plus a boolean setter for the loading
 * state.
 */
package app.listener;

public interface LoadingListener {
    void onHidden();
    void onShown();
    void onClick();
    void setLoading(boolean loading);
}
