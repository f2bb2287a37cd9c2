/*
 * Callback pair that marks the start and the end of a load.
 */
package app.callbacks;

public interface Loadable {
    void onLoading();
    void onLoaded();
}
