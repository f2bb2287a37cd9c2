/*
 * Declares the callbacks that an implementer of a bot configuration contract must supply. They
 * fall into dozens of no-argument event hooks, setters that each take one double, notifications
 * that carry a String, and a few bulk-load callbacks that pass many values at once. The interface
 * holds no state and fixes no call order. None of its methods has a default body, so an
 * implementing class must override all of them.
 */
package app.listener;

import java.util.ArrayList;

public interface BotConfigListener {

    void onBotReload();
    void onBotDone();
    void onBotExit();
    void onBotRefresh();
    void onBotEdit();
    void onBotRestore();
    void onBotClick();
    void onBotTick();
    void onBotInit();
    void onBotQuit();
    void onBotMessage(String message);
    void onBotEmpty();
    void onBotBack();
    void onBotHide();
    void onBotKill();
    void onBotGo();
    void onBotEnd();
    void onBotSwap();
    void onBotNext();
    void onBotCollapse();
    void onBotAdd();
    void onBotTitle(String baseAsset);
    void onBotDisable();
    void onBotPending();
    void onBotSymbol(String baseAsset);
    void onBotTouch();
    void onBotQueue();
    void onBotOverlay();
    void onBotLimit();
    void onBotMode(String mode);
    void onBotPause();
    void onBotCaption(String caption);
    void onBotAlert(String alert);
    void onBotInfo();
    void onBotUndo();
    void onBotOpen(String link);
    void onBotNote(String note);
    void onBotJump();
    void onBotLock();
    void onBotRestart();
    void onBotLink(String link);
    void onBotTrigger();
    void onBotIcon();
    void onBotSelect();
    void onBotInfoShown();
    /**
     * Both trailing arguments are boolean, so swapping isEnabled and isActive at a call site still
     * compiles.
     */
    void onBotConfigured(String currencySymbol, boolean isEnabled, boolean isActive);
    void onBotLabel(String exchangeDigit);
    void onBotSearch(String searchString);
    void onBotPairChanged(String baseAsset, String quoteAsset);
    void onBotPrepare();
    void onBotYes();
    void onBotEnable();
    void onBotDetails();
    void onBotTag(String prefix);
    void onBotFinish();
    void onBotLoaded();
    void onBotAfterLoad();
    void onBotJoin();
    void setBotEnabled(boolean value);
    /**
     * This is the only method in the interface that returns a value, and the implementer alone
     * decides that result.
     */
    boolean isBotValid();
    void onBotToggled(String key, boolean isChecked);
    void onBotKey();
    void onBotOption(String mode, boolean isChecked);
    void onRangeSet(double min, double max);
    void onBotLog(String commaSeparatedMessages);
    void setBotStep(double step);
    void setBotAmount(double value);
    void onBotGroup(String condition);
    void onBotRangeChanged(double fromRate, double toRate);
    void onBotList();
    void setBotMultiplier(double step);
    void setBotLimit(double step);
    void setBotDelta(double step);
    void onBotSet(String interval);
    void onBotPage(int page);
    void setBotFee(double step);
    void setBotOffset(double step);
    void onBotPrefix(String data);
    /**
     * The ArrayList parameters here and below are raw, so the signature does not fix the element
     * type, and the implementer must match whatever the caller puts in.
     */
    void onBotOptionsLoaded(ArrayList options, String selected);
    /**
     * The three lists each travel with their own int index, as three list-and-index pairs in a
     * fixed order.
     */
    void onBotListsLoaded(ArrayList firstList, int firstIndex, ArrayList secondList, int secondIndex, ArrayList thirdList, int thirdIndex);
    void onBotValueChanged(String key, double value);
    /**
     * The ten values are positional, and neighbours often share a type: lower, upper, amount and
     * step are all doubles, and enabled and active are both booleans. A caller that swaps lower
     * and upper, or enabled and active, therefore gets no compile error.
     */
    void onBotSettingsLoaded(double lower, double upper, double amount, double step, int levels, double fee, int count, double offset, boolean enabled, boolean active);

}
