/*
 * Declares callbacks for a filterable bot list. They cover load and filter results as raw
 * ArrayLists with flags, per-bot select, highlight and index changes, search text, and no-argument
 * list actions. With no default bodies, an implementer overrides all twenty-seven methods.
 */
package app.listener;

import com.zalvelio.forbittrex.modules.bots.domain.model.TradingBotItem;

import java.util.ArrayList;

public interface BotListFilterListener {

    void onBotsLoaded(ArrayList bots, boolean forceRefresh);
    void onBotsCleared();
    void onBotsDone();
    void onBotsInit();
    void onBotsFetch();
    void onBotsRefresh();
    void onBotsFiltered(ArrayList filteredBots, boolean isFiltered);
    void onBotSelected(TradingBotItem bot);
    void onBotHighlight(TradingBotItem bot);
    void onBotsBack();
    void onBotsDismiss();
    void setBotsLoading(boolean loading);
    void onBotSearchFlag(String tabName, boolean hasSearchText);
    void onBotsSearch(String searchQuery);
    void onBotsEnd();
    void onBotsReset();
    void onBotsSelectAll();
    void onBotsCount();
    void onBotsStart();
    void onBotsStop();
    void onBotsKill();
    void onBotsNext();
    void onBotsMenu();
    void onBotsExit();
    void onBotsMore();
    /**
     * The three int filter values and the trailing boolean are positional, so their meaning rests
     * on argument order alone.
     */
    void onBotFilterApplied(ArrayList filtered, boolean isFiltered, int filter1Value, int filter2Value, int filter3Value, boolean value3);
    void onBotIndexChanged(TradingBotItem bot, int newIndex);
}
