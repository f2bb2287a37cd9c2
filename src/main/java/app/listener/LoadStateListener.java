/*
 * Defines four no-argument hooks for the start, success, failure and retry of a load.
 */
package app.listener;

public interface LoadStateListener {
    void onLoadStart();
    void onLoadSuccess();
    void onLoadFailed();
    void onLoadRetry();
}
