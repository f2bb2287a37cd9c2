/*
 * Receives the stages of a data load, its untyped result list and failure messages.
 */
package app.callback;

import java.util.ArrayList;

public interface DataCallback {
    void onSuccess();
    void onFailure(String msg);
    void onLoading();
    void onComplete();
    void onCancel();
    void onDataReceived(ArrayList data);
    void onClear();
}
