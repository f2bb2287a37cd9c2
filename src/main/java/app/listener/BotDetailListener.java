/*
 * Declares the event contract for a trading-bot detail component. It covers loading state,
 * filtered and sorted list results, per-bot callbacks that carry a TradingBotItem, and a batch of
 * no-argument navigation and action hooks. Implementers must provide all thirty-five methods, and
 * the interface keeps no state and sets no order of calls.
 */
package app.listener;

import com.zalvelio.forbittrex.modules.bots.domain.model.TradingBotItem;

import java.util.ArrayList;

public interface BotDetailListener {

    void setDetailLoading(boolean loading);
    void onDetailDismiss();
    void onDetailIndex(TradingBotItem item, int mode);
    void onDetailClear();
    void onDetailPositionSet(TradingBotItem item, int mode, boolean isExpanded);
    void onDetailSelectAll();
    void onDetailMore();
    void onDetailList(ArrayList filteredBots, boolean isFiltered);
    void onDetailSorted(ArrayList orderedItems, boolean isOrdered);
    void onDetailFetch();
    void onDetailNextPage();
    void onDetailEdit();
    void onDetailDone();
    void onDetailExit();
    void onDetailFlip();
    void onDetailMenu();
    void onDetailStop();
    void onDetailBot(TradingBotItem newPosition);
    void onDetailSearch(String term);
    void onDetailUpdate();
    void onDetailEnd();
    void onDetailStart();
    void onDetailHelp();
    void onDetailNote();
    void onDetailSkip();
    void onDetailClose();
    void onDetailBack();
    void onDetailFlag(String name, boolean newValue);
    void onDetailCount();
    void onDetailHighlight(TradingBotItem bot);
    void onDetailLoad();
    /**
     * Seven positional arguments mix three ints with four booleans. Their meaning therefore rests
     * on argument order, which the compiler checks only by type.
     */
    void onDetailFilter(ArrayList operations, boolean positionOrder, int positionLevel, int filterStandards, int loadingLevel, boolean ascending, boolean isSorted);
    void onDetailKill();
    void onDetailOpen();
    void onDetailsReset();
}
