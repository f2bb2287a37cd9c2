package app.trading.listener;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;

import java.util.ArrayList;

/**
 * Declares position-action callbacks as abstract methods, mostly void, with isEnabled the only one
 * returning a value. Data arrives as raw lists, single Strings and ints, and OpenPositionResponse
 * items paired with an int.
 */
public interface PositionActionListener {
    void onNameChanged(String position);
    /**
     * Both this and onActionsUpdated take raw lists, so element types go unchecked until the
     * implementer casts them.
     */
    void onActionsLoaded(ArrayList actionItems, String actionStatus);
    void onOpenActions();
    void onCancelAction();
    void onActionIndex(int ordinal);
    void onActionSelected(String actionValue);
    void onConfirmAction();
    void onRejectAction();
    void onCloseActions();
    void onActionLabel(String actionValue);
    void onSelectAction();
    void onRetryAction();
    /**
     * Shares its (OpenPositionResponse, int) shape with onPositionActionChanged, so only the
     * method name tells them apart.
     */
    void onPositionAction(OpenPositionResponse item, int actionDetail);
    void onActionsUpdated(ArrayList actionList);
    void onStart();
    void onStop();
    void onTick();
    void onFinish();
    void onActionDone();
    void onError(String error);
    void onDismiss();
    void onMessage(String message);
    boolean isEnabled();
    void onEnableActions();
    void onActionStatus(String orderResponse);
    void onPositionActionChanged(OpenPositionResponse item, int maxLeverage);
}
