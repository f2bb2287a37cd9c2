/*
 * Declares a broad form contract, grouped by blank lines. The groups are lifecycle-named hooks,
 * showing and hiding info, submit and validate, string field-change callbacks, list updates, a
 * bot-save callback and numeric setters. All forty methods must be overridden, and nothing here
 * holds state.
 */
package app.listener;

import java.util.ArrayList;

public interface OrderFormListener {

    void onLoaded();
    void onLoad();
    void onInit();
    void onFinish();
    void onDetach();

    void onStart();
    void onResume();
    void onPause();
    void onStop();

    void onError(String errorMessage);
    void onEdit();
    void onDelete();

    void onShowInfo();
    void onHideInfo();

    void onSubmit();
    void onValidate();

    void onTick();
    void onReset();
    void onRetry();
    void onClose();
    void onOpen();

    void onCreate();
    void onDismissForm();

    void onRangeChanged(String from, String to);
    void onCodeChanged(String code);
    void onNameChanged(String name);
    void onSymbolChanged(String symbol);
    void onLabelChanged(String label);
    void onNoteChanged(String note);
    void onTagChanged(String tag);

    void onListChanged(ArrayList lista, int index);
    void onItemsUpdated(ArrayList lista, int index);
    void onPairUpdated(String s1, String baseAsset);
    /**
     * The seven arguments are positional: entries and exits are both raw lists, and buyAmount and
     * budget are both doubles. Either pair can be swapped without a compile error.
     */
    void onBotSaved(String pair, String exchange, double buyAmount, ArrayList entries, ArrayList exits, double budget, int levels);

    void setAmount(double amount);
    void setTarget(double target);
    void setMaxPrice(double maxPrice);
    void setMinPrice(double minPrice);
    void setStep(double step);
    void setCount(int count);
}
