/*
 * Mirrors the detail-listener contract with each Detail prefix replaced by View, and adds
 * onViewInit and onViewRefresh, for thirty-seven methods an implementer must override. It holds no
 * state, and its raw ArrayList parameters leave list contents untyped by the signature.
 */
package app.listener;

import com.zalvelio.forbittrex.modules.bots.domain.model.TradingBotItem;

import java.util.ArrayList;

public interface BotDetailViewListener {

    void setViewLoading(boolean loading);
    void onViewDismiss();
    void onViewIndex(TradingBotItem item, int mode);
    void onViewClear();
    void onViewPositionSet(TradingBotItem item, int mode, boolean isExpanded);
    void onViewSelectAll();
    void onViewMore();
    void onViewList(ArrayList filteredBots, boolean isFiltered);
    void onViewSorted(ArrayList orderedItems, boolean isOrdered);
    void onViewFetch();
    void onViewNextPage();
    void onViewEdit();
    void onViewDone();
    void onViewExit();
    void onViewFlip();
    void onViewMenu();
    void onViewStop();
    void onViewBot(TradingBotItem newPosition);
    void onViewSearch(String term);
    void onViewUpdate();
    void onViewEnd();
    void onViewStart();
    void onViewHelp();
    void onViewNote();
    void onViewSkip();
    void onViewClose();
    void onViewBack();
    void onViewFlag(String name, boolean newValue);
    void onViewCount();
    void onViewHighlight(TradingBotItem bot);
    void onViewLoad();
    /**
     * Has the same seven-argument shape as the detail filter callback, with interleaved ints and
     * booleans whose order only argument position fixes.
     */
    void onViewFilter(ArrayList operations, boolean positionOrder, int positionLevel, int filterStandards, int loadingLevel, boolean ascending, boolean isSorted);
    void onViewKill();
    void onViewOpen();
    void onViewInit();
    void onViewRefresh();
    void onViewReset();
}
