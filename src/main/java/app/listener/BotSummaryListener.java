/*
 * Declares nineteen summary callbacks. They cover a loaded or filtered raw list of bots,
 * single-bot events carrying a TradingBotItem, string titles, messages and errors, and no-argument
 * lifecycle hooks. The interface holds no state and sets no order in which these arrive.
 */
package app.listener;

import com.zalvelio.forbittrex.modules.bots.domain.model.TradingBotItem;

import java.util.ArrayList;

public interface BotSummaryListener {

    void onSummaryStart();
    void onSummaryBot(TradingBotItem pos);
    void onSummaryInit();
    void onSummaryMenu();
    void onSummaryTitle(String position);
    void onSummaryStop();
    void onSummaryRefresh();
    void onSummaryKill();
    void onSummaryDismiss();
    void onSummaryNext();
    void onSummaryExit();
    void onSummaryFetch();
    void onSummaryLoaded(ArrayList filteredBots);
    void onSummaryOpen(TradingBotItem bot);
    void onSummaryTap();
    void onSummaryDone();
    void onSummaryMessage(String message);
    void onSummaryError(String error);
    void onSummaryFiltered(ArrayList filteredPositions, boolean isFiltered, boolean isVisible);
}
