/*
 * Declares the largest callback contract here, ninety-five methods in all. It mixes no-argument UI
 * hooks, numeric and boolean setters, and operation events that each carry a
 * TradingBotOperationItem. It also has exchange and bot-creation results and several list
 * callbacks that pair a raw ArrayList with an int or a String. The interface holds no state and
 * defines no call order. With no default bodies, an implementer must override every method,
 * including isRunning, the only one that returns a value.
 */
package app.listener;

import com.zalvelio.forbittrex.modules.bots.domain.model.TradingBotItem;
import com.zalvelio.forbittrex.modules.bots.domain.model.TradingBotOperationItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerCreateTradingBotResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;

import java.util.ArrayList;

public interface TradingBotListener {
    void onBack();
    void onClear();
    void onExit();
    void onAdd();
    void setLimit(double limit);
    void onDone();
    void onJoin();
    void onTimeout(int time);
    void onTitleChanged(String title);
    void setAmount(double amount);
    void onOperationStarted(TradingBotOperationItem currentBotOperation);
    void onBotChanged(TradingBotItem bot);
    void onRetryTrading();
    void onOk();
    void onSync();
    void onLaunch();
    void onShowSettings();
    void onOperationOpened(TradingBotOperationItem wrapper);
    /**
     * The amount arrives as a double and the direction as the boolean named buy, after the link
     * string.
     */
    void onOrderPlaced(String linkAbsoluteUrl, double amount, boolean buy);
    boolean isRunning();
    void onShowDetails();
    void onWarn();
    void onOperationSaved(TradingBotOperationItem currentBotOperation);
    void onDuplicate();
    void onMessage(String message);
    void onSearch(String query);
    void onEnableAll();
    /**
     * This callback takes twenty positional arguments: thirteen raw lists, then four booleans, a
     * String and two more booleans. The lists all share one type and the booleans another, so a
     * caller that shifts any of them still compiles. Any change to this signature therefore needs
     * every call site checked argument by argument.
     */
    void onBotFormSubmitted(ArrayList sellLevels, ArrayList simTransactions, ArrayList buyLevels, ArrayList realTransactions, ArrayList groupByIdAndExchange, ArrayList botGroups, ArrayList exchangeStrings, ArrayList strongSignalData, ArrayList signalAdjustmentCandidates, ArrayList threePeaksCoins, ArrayList allMoversCoins, ArrayList strongSignalCounts, ArrayList negativeEmaCoins, boolean showUsdt, boolean retestSupport, boolean resistanceTest, boolean live, String exchangeName, boolean buySuccess, boolean s);
    void onBotCreated(BrokerCreateTradingBotResult botData);
    void onPairsLoaded(ArrayList exchangePairsStateItems, ArrayList exchangeProtocolItems);
    void onInitialize();
    void onInfoOpened();
    void onAfterLoad();
    void onBotJSON(String botJSON);
    void onStop();
    void onCodeUpdated(String code);
    void onHeaderTapped();
    void onArchive();
    void onStartup();
    void onCancelOperation(TradingBotOperationItem item);
    void onExport();
    void onEmpty();
    void onHelp();
    void onLogText(String text);
    void onErrorText(String text);
    void onToggled(String key, boolean value);
    void onOperationSelected(TradingBotOperationItem bot);
    void onGroup(String groupName);
    void onReload();
    void onOperationCopied(TradingBotOperationItem copiedBotWrapper);
    void onWarnUpdate();
    void onOperationEdited(TradingBotOperationItem editedBotWrapper);
    void setExpanded(boolean expanded);
    void onPrevPage();
    void onOperationDeleted(TradingBotOperationItem botOperationItem);
    /**
     * The base and quote assets are both Strings, so only position fixes their order, and the
     * broker's ExchangeInfoItem comes third.
     */
    void onExchangeSelected(String baseAsset, String quoteAsset, ExchangeInfoItem brokerInfo);
    void setChecked(boolean checked);
    void onAction();
    void onSymbol(String symbol);
    void onOperationDuplicated(TradingBotOperationItem duplicatedBotWrapper);
    void onRestartOperation(TradingBotOperationItem wrapper);
    void onPause();
    void onPullRefresh();
    void onDetach2();
    void onShowHistory();
    void onHideHistory();
    void onEdit();
    void onTapped();
    void onFlagChanged(String flagName, boolean value);
    void onStopOperation(TradingBotOperationItem wrapper);
    void setEnabled(boolean enabled);
    void setVisible(boolean visible);
    void onBind();
    void onItemAdded(String item, int position);
    void onOperationClosed(TradingBotOperationItem botOperrationItem);
    void onYes();
    /**
     * This method and onSetRow share one shape, a string value followed by an int index for the
     * column or the row.
     */
    void onSetColumn(String value, int columnIndex);
    void onEnableAll2();
    void onSetRow(String value, int rowIndex);
    void onZoom();
    void onItemsChanged();
    void onNew();
    void onClearAll();
    void onCountUpdated(String text, int increment);
    void onMoved(ArrayList list, int position);
    void onRowsChanged(ArrayList rows, int count);
    void onItemsLoaded(ArrayList list, int position);
    void onAmountSet(TradingBotOperationItem receivingBotItem, double amount);
    void onReady();
    void onListUpdated(ArrayList list, int position);
    void onCategorized(ArrayList list, String categoryName);
    void onOperationRecovered(TradingBotOperationItem wrapper);
    void onPageChanged(int pageIndex);
    void onCollapse();
    void onNextPage();
}
