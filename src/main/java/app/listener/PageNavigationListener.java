/*
 * Defines two no-argument hooks, one for moving a page forward and one for moving back.
 */
package app.listener;

public interface PageNavigationListener {
    void onPageForward();
    void onPageBack();
}
