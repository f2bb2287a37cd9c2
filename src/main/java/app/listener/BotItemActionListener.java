/*
 * Declares eighteen bot-list callbacks identical in name and signature to those of
 * BotItemListener. A single class can therefore implement both interfaces and satisfy each
 * matching pair with one method body.
 */
package app.listener;

import com.zalvelio.forbittrex.modules.bots.domain.model.TradingBotItem;

import java.util.ArrayList;

public interface BotItemActionListener {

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
