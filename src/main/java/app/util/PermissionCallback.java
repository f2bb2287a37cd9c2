/*
 * Receives the outcome of a runtime permission request, either granted or denied.
 */
package app.util;

public interface PermissionCallback {
    void onGranted();
    void onDenied();
}
