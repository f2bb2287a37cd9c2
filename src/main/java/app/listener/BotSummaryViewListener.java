/*
 * Declares the same nineteen methods and signatures as BotSummaryListener, so a class implementing
 * both needs only one body per method. The two booleans of onSummaryFiltered sit side by side, so
 * swapping them still compiles.
 */
package app.listener;

import com.zalvelio.forbittrex.modules.bots.domain.model.TradingBotItem;

import java.util.ArrayList;

public interface BotSummaryViewListener {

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
