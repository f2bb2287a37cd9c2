/*
 * Declares eighteen callbacks for a list of trading bots. They cover load and change notifications
 * with raw ArrayLists, select and open events carrying a TradingBotItem, text messages and errors,
 * and no-argument lifecycle hooks, all of which must be implemented.
 */
package app.listener;

import com.zalvelio.forbittrex.modules.bots.domain.model.TradingBotItem;

import java.util.ArrayList;

public interface BotItemListener {

    void onBotClear();
    void onBotInit();
    void onBotListChanged(ArrayList botList, boolean isNewList);
    void onBotSelected(TradingBotItem botItem);
    void onBotsLoaded(ArrayList botList);
    void onBotExit();
    void onBotRefresh();
    void onBotKill();
    void onBotDelete();
    void onBotNext();
    void onBotAttach();
    void onBotOpened(TradingBotItem botItem);
    void onBotFetch();
    void onBotError(String errorMessage);
    void onBotTitleSet(String title);
    void onBotBind();
    void onBotMenu();
    void onBotMessage(String message);
}
