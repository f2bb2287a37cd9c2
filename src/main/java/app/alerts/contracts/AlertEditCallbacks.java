/*
 * Declares the callbacks of an alert editing screen: saving and deleting a PriceAlertItem,
 * loading, empty, target and enabled display, and edit lifecycle events.
 */
package app.alerts.contracts;

import com.zalvelio.forbittrex.modules.alerts.domain.model.PriceAlertItem;

import java.util.ArrayList;

public interface AlertEditCallbacks {

    void saveAlert(PriceAlertItem alert);
    void deleteAlert(PriceAlertItem alert);
    void showEditLoading();
    void showEditEmpty();
    void hideEditLoading();
    void showEditTargets(ArrayList targets);
    void setEditEnabled(boolean enabled);

    void onEditCancel();
    void onEditSave();
    void onEditDone();
    void onEditStart();
    void onEditStop();
}
