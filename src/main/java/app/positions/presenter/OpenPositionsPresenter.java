/*
 * Drives the open positions screen: it loads the positions through TradingInteractor, adds hourly
 * candles and open orders to each row, and every ten seconds copies fresh values into the same
 * position objects while the screen is shown and not paused. start, pause, resume and release
 * switch that timer and the flags the callbacks check, and release nulls the view so late results
 * are dropped. Closing, closing all, labels and the exit-order panel take two steps: a method
 * stores a PendingAction and asks the view to confirm, then confirmPositionAction runs it.
 * selectedPosition, the panel values and availableMargin are shared by the panel methods, so a
 * panel must be opened before its buttons act.
 */
package app.positions.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ClosePositionRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ClosePositionResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;

import app.orders.OrdersInteractor;
import app.orders.TradingInteractor;
import app.response.AmountUpdateCallback;
import app.response.CloseAllPositionsCallback;
import app.response.ClosePositionCallback;
import app.response.CreateOrderCallback;
import app.response.OpenOrdersCallback;
import app.response.OpenPositionsCallback;
import app.response.PriceCallback;
import app.trading.listener.PositionListener;
import app.util.AppConstants;
import app.util.FormatUtils;
import candles.CandleRepository;
import charts.CandlesCallback;
import openpositions.ui.PositionLabels;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Presenter of the open positions screen (OpenPositionsRDV2Fragment). It loads the open futures
 * positions with their candles and open orders, refreshes their values while the screen is shown,
 * and runs the position actions: close one or all, take profit / stop loss / trailing stop, add or
 * remove margin, the liquidation alert and the label. Everything goes through TradingInteractor and
 * OrdersInteractor, and the screen is driven through PositionListener.
 */
public class OpenPositionsPresenter {

    /** Values are refreshed this often while the screen is shown. */
    static final long REFRESH_INTERVAL_MS = 10000L;

    /** A liquidation price nearer than this, in percent of the mark price, makes the alert urgent. */
    static final double ALERT_DISTANCE_PCT = 10.0;

    /**
     * Only one action waits at a time: each asking method overwrites it, and confirmPositionAction
     * reads it and resets it to NONE, so a second confirmation does nothing.
     */
    private enum PendingAction { NONE, CLOSE, CLOSE_ALL, LABEL, SAVE_TST }

    /**
     * Set to null by release; isActive reads it, and every callback checks isActive before
     * touching the view.
     */
    private PositionListener view;
    private final Context context;
    private final MainRDActivity activity;
    private final Fragment fragment;
    private final boolean reduced;
    private final String tradingMarket;
    private final String market;

    private TradingInteractor tradingInteractor;
    private OrdersInteractor ordersInteractor;
    private CandleRepository candleRepository;

    /**
     * The single list instance handed to the view by onPositionsLoaded. It is cleared and refilled
     * rather than replaced, and refreshes, candles and open orders write into its elements in
     * place, so the view's rows see each change.
     */
    private final ArrayList<OpenPositionResponse> positions = new ArrayList<>();

    /**
     * Bound to the main looper, so refreshTask and the refresh it starts run on the UI thread, the
     * same thread the interactors are given for their results.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posts itself again after each run, so one post keeps a ten-second loop going until pause,
     * release or startRefresh removes it.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshValues();
            handler.postDelayed(this, REFRESH_INTERVAL_MS);
        }
    };

    /**
     * started is set only by start, so resume does nothing before the first start; released blocks
     * resume for good.
     */
    private boolean started;
    private boolean paused;
    private boolean released;
    /**
     * True while a full list load is in flight: it stops a second load and keeps refreshValues
     * from racing the load.
     */
    private boolean loading;

    // The position the panels and the confirmations are about.
    private OpenPositionResponse selectedPosition;
    private PendingAction pendingAction = PendingAction.NONE;
    private String pendingLabel;

    // Take profit, stop loss and trailing stop (a price distance) of the panel; 0 means none.
    private double takeProfit;
    private double stopLoss;
    private double trailingStop;

    // Margin panel: adding (true) or removing (false), and how much can be moved.
    private boolean addingMargin = true;
    private double availableMargin;

    public OpenPositionsPresenter(PositionListener view, Context context, MainRDActivity activity, Fragment fragment,
                                  boolean reduced, String tradingMarket, String market) {
        this.view = view;
        this.context = context;
        this.activity = activity;
        this.fragment = fragment;
        this.reduced = reduced;
        // Missing arguments ask for the positions of every market.
        this.tradingMarket = tradingMarket != null ? tradingMarket : "";
        this.market = market != null ? market : "";
        // Each interactor and the candle repository get the main-thread scheduler for results and
        // the io scheduler for work.
        tradingInteractor = new TradingInteractor(AndroidSchedulers.mainThread(), Schedulers.io(), context);
        ordersInteractor = new OrdersInteractor(AndroidSchedulers.mainThread(), Schedulers.io(), context);
        candleRepository = new CandleRepository(AndroidSchedulers.mainThread(), Schedulers.io(), context);
    }

    //------------------------------------------------------------ lifecycle

    public void start() {
        started = true;
        // The summaries this resets are what give the rows their last price.
        ordersInteractor.resetOrdersState(); // polls the market summaries that give the rows their last price
        // Positions are read against the futures market rules: those load first when the app has none yet.
        ordersInteractor.checkMarkets((markets, error) -> loadPositions());
        // The timer starts at once; its first runs do nothing until a load has filled positions.
        startRefresh();
    }

    public void pause() {
        paused = true;
        // Removing the posted task ends the loop, and the paused flag also makes any refresh
        // already scheduled return early.
        handler.removeCallbacks(refreshTask);
    }

    public void resume() {
        if (!started || released) return;
        boolean wasPaused = paused;
        paused = false;
        // Only a real pause-to-resume change refreshes at once and restarts the timer; a resume
        // without a pause leaves the running loop alone.
        if (wasPaused) {
            refreshValues();
            startRefresh();
        }
    }

    public void release() {
        // released is set first and the view is nulled last, so results that arrive after this
        // return early in isActive.
        released = true;
        handler.removeCallbacks(refreshTask);
        if (tradingInteractor != null) tradingInteractor.release();
        if (ordersInteractor != null) ordersInteractor.resetTradeState();
        if (ordersInteractor != null) ordersInteractor.clearSubscriptions();
        view = null;
    }

    /** The screen's menu was built: the toolbar shows the section. */
    public void updateMenu() {
        if (activity != null) {
            activity.setSectionTitle(context.getString(R.string.open_positions_section_title));
        }
    }

    private void startRefresh() {
        // Removing before posting keeps at most one refreshTask queued, so start and resume never
        // double the loop.
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, REFRESH_INTERVAL_MS);
    }

    private boolean isActive() {
        return view != null && !released;
    }

    //------------------------------------------------------------ positions list

    public void clearPositionCache() {
        tradingInteractor.clearPositionCache();
    }

    /** Loads the list again and shows it as a new list. */
    public void loadPositions() {
        // A call during a load is dropped, not queued, so the list shown is the one from the load
        // in flight.
        if (!isActive() || loading) return;
        loading = true;
        view.showLoading();
        view.onDismiss();
        tradingInteractor.fetchTradeHistorySimple(tradingMarket, market, true, new OpenPositionsCallback() {
            @Override
            public void onResult(ArrayList items, GenericError error) {
                // Reset before the isActive check so a load that ends after release does not leave
                // the flag set.
                loading = false;
                if (!isActive()) return;
                view.hideLoading();
                // On failure the old rows stay in positions and only the error text is shown.
                if (error != null || items == null) {
                    view.onError(errorMessage(error));
                    return;
                }
                positions.clear();
                // Each item is cast to OpenPositionResponse; the callback's list is untyped, so
                // any other element type would throw here.
                for (Object item : items) {
                    positions.add((OpenPositionResponse) item);
                }
                view.onPositionsLoaded(positions);
                // A broker result card keeps its place, its overlay goes once the list is new.
                view.onPositionsRefreshed();
                // Candles and orders are requested only when there is something to attach them to;
                // both run at the same time and each redraws the rows on its own.
                if (positions.isEmpty()) {
                    view.onMessage(context.getString(R.string.no_open_positions_text));
                } else {
                    view.hideEmptyView();
                    loadCandles();
                    loadOpenOrders();
                }
            }
        });
    }

    /**
     * Quiet refresh: new values are copied into the listed positions (same symbol and side) and
     * each row is redrawn with its new price. A position opened or closed meanwhile reloads the list.
     */
    private void refreshValues() {
        // With an empty list nothing is refreshed; only a new loadPositions can bring positions
        // back.
        if (!isActive() || paused || loading || positions.isEmpty()) return;
        tradingInteractor.fetchTradeHistorySimple(tradingMarket, market, true, new OpenPositionsCallback() {
            @Override
            public void onResult(ArrayList items, GenericError error) {
                if (!isActive() || error != null || items == null) return;
                // A changed count means a position was opened or closed, for example 3 rows listed
                // and 2 returned, so the whole list is reloaded instead of matched.
                if (items.size() != positions.size()) {
                    loadPositions();
                    return;
                }
                for (Object object : items) {
                    OpenPositionResponse item = (OpenPositionResponse) object;
                    OpenPositionResponse position = findPosition(item);
                    // Rows matched before this one keep their new values; the reload then replaces
                    // them all.
                    if (position == null) {
                        loadPositions();
                        return;
                    }
                    // Only market values are copied; candles, open orders and labels stay on the
                    // listed object because the object itself is kept.
                    position.setQuantity(item.getQuantity());
                    position.setMarkPrice(item.getMarkPrice());
                    position.setLeverage(item.getLeverage());
                    position.setUnrealisedPnl(item.getUnrealisedPnl());
                    position.setUnrealisedRoePcnt(item.getUnrealisedRoePcnt());
                    position.setValue(item.getValue());
                    position.setPosMargin(item.getPosMargin());
                    position.setMaxRemovable(item.getMaxRemovable());
                    position.setMarginBalance(item.getMarginBalance());
                    position.setMaintMargin(item.getMaintMargin());
                    position.setLiquidationPrice(item.getLiquidationPrice());
                    position.setLimit(item.getLimit());
                    position.setMBestAsk(item.getMBestAsk());
                    position.setMBestBid(item.getMBestBid());
                    // The row is redrawn with the mark price just received.
                    view.onPositionValueUpdated(position, item.getMarkPrice());
                }
            }
        });
    }

    private OpenPositionResponse findPosition(OpenPositionResponse item) {
        for (OpenPositionResponse position : positions) {
            // Symbols match without regard to case and the side must match, so a long and a short
            // on one market stay apart. With two rows of the same symbol and side, the first one
            // wins. A row with a null symbol never matches.
            if (position.getSymbol() != null && position.getSymbol().equalsIgnoreCase(item.getSymbol()) && position.isBuy() == item.isBuy()) {
                return position;
            }
        }
        return null;
    }

    /** A day of hourly candles per market, for the rows' mini charts. */
    private void loadCandles() {
        // Collects symbols already requested, so each market is fetched once. The check is
        // case-sensitive, while the result below is shared case-insensitively.
        ArrayList<String> symbols = new ArrayList<>();
        for (OpenPositionResponse position : positions) {
            final String symbol = position.getSymbol();
            if (symbol == null || symbols.contains(symbol)) continue;
            symbols.add(symbol);
            // Positions with no trading mode are read as futures.
            String mode = position.getTradingMode() != null ? position.getTradingMode() : "FUTURES";
            candleRepository.fetchCandles(position.getTradingMarket(), position.getExchange(), "1H", mode, "24", new CandlesCallback() {
                @Override
                public void onResult(ArrayList items, GenericError error) {
                    if (!isActive() || items == null || items.isEmpty()) return;
                    // The same candle list is given to every row of that symbol, long and short
                    // alike.
                    for (OpenPositionResponse item : positions) {
                        if (symbol.equalsIgnoreCase(item.getSymbol())) item.setHistoryTicker(items);
                    }
                    view.onPositionsChanged();
                }
            });
        }
    }

    /** The open orders of each position's symbol, drawn as lines on its chart. */
    private void loadOpenOrders() {
        // One request returns the orders of every symbol, and they are split per row below.
        ordersInteractor.fetchOpenOrdersByMarket(tradingMarket, market, true, new OpenOrdersCallback() {
            @Override
            public void onResult(ArrayList<OpenOrderResponse> orders, GenericError error) {
                if (!isActive() || error != null || orders == null) return;
                for (OpenPositionResponse position : positions) {
                    // Each row gets a new list, empty when no order matches, so orders that are
                    // gone disappear from its chart.
                    ArrayList<OpenOrderResponse> own = new ArrayList<>();
                    for (OpenOrderResponse order : orders) {
                        if (position.getSymbol() != null && position.getSymbol().equalsIgnoreCase(order.getSymbol())) own.add(order);
                    }
                    position.setMOpenOrders(own);
                }
                view.onPositionsChanged();
            }
        });
    }

    //------------------------------------------------------------ options

    /** The list of what can be done with a position. */
    public void showPositionOptions(final OpenPositionResponse position) {
        if (!isActive() || position == null) return;
        // Remembered so the panels and confirmations opened from this menu act on this row.
        selectedPosition = position;
        new MaterialDialog.Builder(activity)
                .title(title(position))
                .items(context.getString(R.string.position_option_tp_sl_trailing),
                        context.getString(R.string.position_option_margin),
                        context.getString(R.string.position_option_alert),
                        context.getString(R.string.position_option_label),
                        context.getString(R.string.position_option_close),
                        context.getString(R.string.position_option_close_all))
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        onPositionOptionSelected(position, which);
                    }
                })
                .show();
    }

    /**
     * which is the index of the item tapped, so these cases must stay in the same order as the
     * items list in showPositionOptions.
     */
    void onPositionOptionSelected(OpenPositionResponse position, int which) {
        switch (which) {
            case 0:
                openTakeStopTrail(position);
                break;
            case 1:
                openTransferMargin(position);
                break;
            case 2:
                showPositionAlert(position);
                break;
            case 3:
                askLabel(position);
                break;
            case 4:
                closePosition(position);
                break;
            case 5:
                closeAllPositions();
                break;
        }
    }

    /** How far the mark price is from liquidation. */
    public void showPositionAlert(OpenPositionResponse position) {
        if (!isActive() || position == null) return;
        double mark = position.getMarkPrice();
        double liquidation = position.getLiquidationPrice();
        // Distance in percent of the mark price. Example: mark 100 and liquidation 92 give 8.00,
        // below ALERT_DISTANCE_PCT, so the urgent text is chosen; 88 would give 12.00 and the
        // plain text. A mark of 0 gives 0, which is also the urgent text.
        double distance = mark > 0 ? Math.abs(mark - liquidation) / mark * 100.0 : 0.0;
        int decimals = decimals(position);
        String markText = FormatUtils.formatDecimalWithRounding(mark, false, false, decimals, decimals);
        String liquidationText = FormatUtils.formatDecimalWithRounding(liquidation, false, false, decimals, decimals);
        // Two decimals in the app's locale, so the separator matches the rest of the screen.
        String distanceText = String.format(AppConstants.LocaleHolder.locale, "%.2f", distance);
        int text = distance < ALERT_DISTANCE_PCT ? R.string.position_alert_near_text : R.string.position_alert_text;
        view.onPositionInfo(context.getString(text, title(position), markText, liquidationText, distanceText));
    }

    private void askLabel(final OpenPositionResponse position) {
        new MaterialDialog.Builder(activity)
                .title(title(position))
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(context.getString(R.string.position_label_hint), PositionLabels.getLabel(context, position), true, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        changePositionLabel(position, input.toString());
                    }
                })
                .show();
    }

    /** Asks to confirm the new label; confirmPositionAction stores it. */
    public void changePositionLabel(OpenPositionResponse position, String label) {
        if (!isActive() || position == null) return;
        selectedPosition = position;
        pendingAction = PendingAction.LABEL;
        // Example: "  hedge " becomes "hedge"; null or blank becomes empty, which asks to remove
        // the label.
        pendingLabel = label != null ? label.trim() : "";
        String message = pendingLabel.isEmpty()
                ? context.getString(R.string.position_label_removed_confirm, title(position))
                : context.getString(R.string.position_label_confirm, title(position), pendingLabel);
        // The view's confirmation call is shared by the label, close, close-all and panel actions;
        // the answer comes back through confirmPositionAction.
        view.onPositionLabelChanged(message, position);
    }

    /** Runs the action the user just confirmed for the position. */
    public void confirmPositionAction(OpenPositionResponse position) {
        if (!isActive()) return;
        // Copied and reset before running, so a failure or a repeated tap cannot run the same
        // action twice.
        PendingAction action = pendingAction;
        pendingAction = PendingAction.NONE;
        switch (action) {
            case CLOSE:
                doClosePosition(position);
                break;
            case CLOSE_ALL:
                doCloseAllPositions();
                break;
            case LABEL:
                // Uses the position passed back by the view, not selectedPosition.
                PositionLabels.setLabel(context, position, pendingLabel);
                view.onPositionsChanged();
                break;
            case SAVE_TST:
                doSaveTst(position);
                break;
            default:
                break;
        }
    }

    //------------------------------------------------------------ close

    /** Asks to confirm closing the whole position at market price. */
    public void closePosition(OpenPositionResponse position) {
        if (!isActive() || position == null) return;
        selectedPosition = position;
        pendingAction = PendingAction.CLOSE;
        String side = context.getString(position.isBuy() ? R.string.long_title : R.string.short_title);
        // The size is shown without its sign, with up to eight decimals.
        String size = FormatUtils.formatDecimalWithPrecision(Math.abs(position.getQuantity()), 8);
        view.onPositionLabelChanged(context.getString(R.string.close_position_confirm, side, title(position), size), position);
    }

    public void closeAllPositions() {
        if (!isActive() || positions.isEmpty()) return;
        pendingAction = PendingAction.CLOSE_ALL;
        // No position is chosen here; the view gets whatever was last selected, which may be null.
        view.onPositionLabelChanged(context.getString(R.string.close_all_positions_confirm, positions.size()), selectedPosition);
    }

    /**
     * Two answers are possible: onResult for a plain close, and onBrokerResult for a broker trade
     * whose completion decides whether the list reloads.
     */
    private void doClosePosition(final OpenPositionResponse position) {
        view.showLoading();
        tradingInteractor.closePosition(new ClosePositionRequest(position), new ClosePositionCallback() {
            @Override
            public void onResult(ClosePositionResponse response, GenericError error) {
                if (!isActive()) return;
                view.hideLoading();
                if (error != null) {
                    view.onPositionCloseError(errorMessage(error));
                } else {
                    view.onPositionInfo(context.getString(R.string.close_position_order_ok));
                    loadPositions();
                }
            }

            @Override
            public void onBrokerResult(BrokerTradeResult result) {
                if (!isActive()) return;
                view.hideLoading();
                if (result == null) {
                    view.onPositionCloseError(context.getString(R.string.generic_error));
                    return;
                }
                view.onPositionTradeResult(result);
                // A finished trade shows full progress and reloads the list; an unfinished one
                // shows 0 and leaves the rows as they are.
                view.onPositionProgress(result.isCompleted() ? 100 : 0);
                if (result.isCompleted()) loadPositions();
            }
        });
    }

    private void doCloseAllPositions() {
        view.showLoading();
        // The repository takes one close request per position.
        ArrayList<ClosePositionRequest> requests = new ArrayList<>();
        for (OpenPositionResponse position : positions) {
            requests.add(new ClosePositionRequest(position));
        }
        // The requests are built from the rows as listed, so a position opened since the last load
        // is not included.
        tradingInteractor.closeAllPositions(requests, tradingMarket, new CloseAllPositionsCallback() {
            @Override
            public void onResult(GenericError error) {
                if (!isActive()) return;
                view.hideLoading();
                if (error != null) {
                    // A failure is shown as a warning, since some positions may already be closed,
                    // and the view refreshes in either case.
                    view.onPositionCloseWarning(errorMessage(error));
                } else {
                    view.onPositionInfo(context.getString(R.string.close_all_positions_ok));
                }
                view.onRefresh2();
            }
        });
    }

    //------------------------------------------------------------ take profit / stop loss

    /** Asks for the new take-profit or stop-loss price, then for a confirmation of it. */
    public void editPosition(final OpenPositionResponse position, final String title, final boolean isStopLoss) {
        if (!isActive() || position == null) return;
        selectedPosition = position;
        // The field is prefilled with the current price in the market's decimals, or left empty
        // when none is set.
        double current = isStopLoss ? position.getStopLoss() : position.getTakeProfit();
        String prefill = current > 0 ? formatPrice(position, current) : "";
        new MaterialDialog.Builder(activity)
                .title(title)
                .inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                .input(context.getString(R.string.position_value_hint), prefill, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        onEditValue(position, title, input.toString(), isStopLoss);
                    }
                })
                .show();
    }

    void onEditValue(OpenPositionResponse position, String title, String value, boolean isStopLoss) {
        if (!isActive()) return;
        // Zero, negative or unreadable input is refused; the text is passed on as typed, not as
        // the parsed number.
        if (parse(value) <= 0) {
            view.onSettingChanged(context.getString(R.string.edit_position_invalid));
            return;
        }
        view.onPositionEdited(title, context.getString(R.string.edit_position_confirm, title, title(position), value), position, value, isStopLoss);
    }

    /** Places the confirmed take-profit or stop-loss order for the whole position. */
    public void confirmEdit(final OpenPositionResponse position, final String value, final boolean isStopLoss) {
        if (!isActive() || position == null) return;
        // Parsed again because the value comes back from the view as text.
        final double price = parse(value);
        if (price <= 0) {
            view.onSettingChanged(context.getString(R.string.edit_position_invalid));
            return;
        }
        view.showLoading();
        placeExitOrder(position, price, isStopLoss ? "STOP_LOSS" : "TAKE_PROFIT", new CreateOrderCallback() {
            @Override
            public void onResult(GenericError error) {
                if (!isActive()) return;
                view.hideLoading();
                if (error != null) {
                    view.onPositionCloseError(errorMessage(error));
                } else {
                    String title = context.getString(isStopLoss ? R.string.stop_loss : R.string.take_profit);
                    view.onPositionInfo(context.getString(R.string.edit_position_ok, title, value));
                    loadPositions();
                }
            }
        });
    }

    /**
     * A take profit, stop loss or trailing stop is a triggered close of the whole position, placed as the close
     * panel places it (createOrder places an opening buy on a pair, with no side).
     */
    private void placeExitOrder(OpenPositionResponse position, double price, String orderType, final CreateOrderCallback callback) {
        ClosePositionRequest request = new ClosePositionRequest(position);
        request.setOrderType(orderType);
        // All three prices get the same value; the order type decides which one the request stands
        // for.
        request.setTakeProfit(price);
        request.setStopLoss(price);
        request.setTrailingStop(price);
        tradingInteractor.closePosition(request, new ClosePositionCallback() {
            @Override
            public void onResult(ClosePositionResponse response, GenericError error) {
                callback.onResult(error);
            }

            @Override
            public void onBrokerResult(BrokerTradeResult result) {
                // A broker trade counts as success only when it is completed; anything else
                // becomes a new GenericError, so callers take the error path.
                callback.onResult(result != null && result.isCompleted() ? null : new GenericError());
            }
        });
    }

    //------------------------------------------------------------ take profit / stop loss / trailing stop panel

    /** Opens the panel with the position's present values. */
    void openTakeStopTrail(OpenPositionResponse position) {
        selectedPosition = position;
        // The panel edits copies of these values; the position itself changes only when a save
        // succeeds and the list reloads.
        takeProfit = position.getTakeProfit();
        stopLoss = position.getStopLoss();
        trailingStop = position.getTrailingStop();
        pushTst();
        view.onShowTakeStopTrail();
    }

    /**
     * Needs selectedPosition set. The three values go to these three view calls in this order:
     * take profit, stop loss, trailing stop, each with the side.
     */
    private void pushTst() {
        boolean isLong = selectedPosition.isBuy();
        view.onPositionLeverageChanged(takeProfit, isLong);
        view.onPositionMarginChanged(stopLoss, isLong);
        view.onPositionSizeChanged(trailingStop, isLong);
    }

    /** One price step of the position's market. */
    private double step(OpenPositionResponse position) {
        ExchangeInfoItem info = position.getInfoItem();
        // Tick size wins when it is positive; otherwise one unit of the last price decimal.
        // Example: 2 decimals give 0.01, and a position without market info uses 8 decimals,
        // giving 1e-8.
        if (info != null && info.getTickSize() > 0) return info.getTickSize();
        return Math.pow(10, -decimals(position));
    }

    /** Starting value of a take profit or stop loss: the mark price. */
    private double startPrice(OpenPositionResponse position) {
        // Falls back to getLimit when there is no mark price.
        return position.getMarkPrice() > 0 ? position.getMarkPrice() : position.getLimit();
    }

    public void addTakeProfit() {
        if (!isActive() || selectedPosition == null) return;
        // The first tap starts at the mark price, later taps add one step. Example: mark 100 and
        // tick 0.5 give 100, then 100.5.
        takeProfit = takeProfit > 0 ? takeProfit + step(selectedPosition) : startPrice(selectedPosition);
        pushTst();
    }

    public void removeTakeProfit() {
        if (!isActive() || selectedPosition == null) return;
        // Held at 0 or more, and 0 means none. Example: 0.3 minus a step of 0.5 gives 0.
        takeProfit = Math.max(0, takeProfit - step(selectedPosition));
        pushTst();
    }

    public void addStopLoss() {
        if (!isActive() || selectedPosition == null) return;
        stopLoss = stopLoss > 0 ? stopLoss + step(selectedPosition) : startPrice(selectedPosition);
        pushTst();
    }

    public void removeStopLoss() {
        if (!isActive() || selectedPosition == null) return;
        stopLoss = Math.max(0, stopLoss - step(selectedPosition));
        pushTst();
    }

    public void addTrailingStop() {
        if (!isActive() || selectedPosition == null) return;
        // A trailing stop is a distance, so it grows from 0 in steps instead of starting at the
        // mark price.
        trailingStop += step(selectedPosition);
        pushTst();
    }

    public void removeTrailingStop() {
        if (!isActive() || selectedPosition == null) return;
        trailingStop = Math.max(0, trailingStop - step(selectedPosition));
        pushTst();
    }

    /** Asks to confirm the panel's values as typed in its fields; confirmPositionAction places them. */
    public void saveTst(String takeProfitText, String stopLossText, String trailingStopText) {
        if (!isActive() || selectedPosition == null) return;
        // The typed fields replace the values set with the buttons; unreadable text becomes 0,
        // which doSaveTst skips.
        takeProfit = parse(takeProfitText);
        stopLoss = parse(stopLossText);
        trailingStop = parse(trailingStopText);
        pendingAction = PendingAction.SAVE_TST;
        view.onPositionLabelChanged(context.getString(R.string.save_tst_confirm, title(selectedPosition),
                formatPrice(selectedPosition, takeProfit), formatPrice(selectedPosition, stopLoss),
                formatPrice(selectedPosition, trailingStop)), selectedPosition);
    }

    public void closeTst() {
        if (!isActive()) return;
        view.onClearPositions();
    }

    /** Places, one after the other, the panel's values that changed; the panel closes when all are in. */
    private void doSaveTst(final OpenPositionResponse position) {
        final ArrayList<Object[]> orders = new ArrayList<>();
        // Only positive values that differ from the position's are placed, so setting a field to 0
        // places nothing. Each entry pairs the price (boxed Double) with its order type.
        if (takeProfit > 0 && takeProfit != position.getTakeProfit()) orders.add(new Object[]{takeProfit, "TAKE_PROFIT"});
        if (stopLoss > 0 && stopLoss != position.getStopLoss()) orders.add(new Object[]{stopLoss, "STOP_LOSS"});
        if (trailingStop > 0 && trailingStop != position.getTrailingStop()) orders.add(new Object[]{trailingStop, "TRAILING_STOP"});
        if (orders.isEmpty()) {
            // Nothing changed: the panel closes without a request.
            view.onFinish();
            return;
        }
        view.showLoading();
        placeNext(position, orders, 0);
    }

    /**
     * Each order is placed only after the previous one succeeded. The first error stops the chain,
     * and the orders already placed stay. Example: take profit and stop loss changed means take
     * profit, then stop loss, then the panel closes and the list reloads.
     */
    private void placeNext(final OpenPositionResponse position, final ArrayList<Object[]> orders, final int index) {
        Object[] order = orders.get(index);
        placeExitOrder(position, (Double) order[0], (String) order[1], new CreateOrderCallback() {
            @Override
            public void onResult(GenericError error) {
                if (!isActive()) return;
                if (error != null) {
                    view.hideLoading();
                    view.onPositionCloseError(errorMessage(error));
                } else if (index + 1 < orders.size()) {
                    placeNext(position, orders, index + 1);
                } else {
                    view.hideLoading();
                    view.onFinish();
                    loadPositions();
                }
            }
        });
    }

    //------------------------------------------------------------ margin panel

    /** Opens the margin panel of an isolated position with what the account can add. */
    void openTransferMargin(final OpenPositionResponse position) {
        // Margin can be moved only on isolated positions; other positions get a message and the
        // panel stays closed.
        if (!position.isIsolated()) {
            view.onSettingChanged(context.getString(R.string.margin_isolated_only));
            return;
        }
        selectedPosition = position;
        // The panel opens in add mode, and availableMargin keeps its earlier value until the
        // balance below arrives.
        addingMargin = true;
        ordersInteractor.fetchCurrencyBalance(marginCoin(position), position.getSymbol(), new PriceCallback() {
            @Override
            public void onResult(double price, GenericError error) {
                if (!isActive()) return;
                // The value named price is the balance of the margin coin; on error nothing can be
                // added, so 0 is kept.
                availableMargin = error == null ? price : 0;
                view.onPositionPriceUpdated(position, availableMargin);
            }
        });
    }

    public void showAddMargin() {
        if (!isActive()) return;
        // The radio buttons choose the direction; the view's show and hide calls switch the panel
        // between its two modes.
        addingMargin = true;
        view.onShowPositions();
    }

    public void showRemoveMargin() {
        if (!isActive()) return;
        addingMargin = false;
        view.onHidePositions();
    }

    public void addMargin(String amount) {
        updateMargin(amount, true);
    }

    public void removeMargin(String amount) {
        updateMargin(amount, false);
    }

    /** The panel's main button: adds or removes, as the radio buttons say. */
    public void saveMargin(String amount) {
        updateMargin(amount, addingMargin);
    }

    public void closeTransferMargin() {
        if (!isActive()) return;
        view.onCloseLayout();
    }

    private void updateMargin(String text, final boolean add) {
        if (!isActive() || selectedPosition == null) return;
        final OpenPositionResponse position = selectedPosition;
        double amount = parse(text);
        if (amount <= 0) {
            view.onSettingChanged(context.getString(R.string.margin_invalid_amount));
            return;
        }
        // Adding is limited by the fetched balance, removing by the position's maximum removable.
        // A limit of 0 or less skips the check. Example: 50 available and 60 typed shows a message
        // with the limit.
        double limit = add ? availableMargin : position.getMaxRemovable();
        if (limit > 0 && amount > limit) {
            view.onSettingChanged(context.getString(R.string.margin_above_available, FormatUtils.formatPaddedDecimal(limit, 4, true)));
            return;
        }
        // The panel shows it is busy until onResetLayout runs in the callback.
        view.onSaveLayout();
        // The margin request carries the direction in the amount's sign.
        tradingInteractor.updateLeverage(add ? amount : -amount, add, position.getSymbol(), position.isBuy(), new AmountUpdateCallback() {
            @Override
            public void onResult(GenericError error) {
                if (!isActive()) return;
                view.onResetLayout();
                if (error != null) {
                    view.onPositionCloseWarning(errorMessage(error));
                    return;
                }
                view.onCloseLayout();
                view.onPositionInfo(context.getString(R.string.margin_updated, title(position)));
                // What can still be added, for the next change.
                ordersInteractor.fetchCurrencyBalance(marginCoin(position), position.getSymbol(), new PriceCallback() {
                    @Override
                    public void onResult(double price, GenericError balanceError) {
                        if (!isActive() || balanceError != null) return;
                        availableMargin = price;
                        view.onPositionPnlChanged(price, marginCoin(position));
                    }
                });
                // Runs alongside the balance request, so the rows and the available margin are
                // updated independently.
                loadPositions();
            }
        });
    }

    //------------------------------------------------------------ broker result card

    public void onBrokerInfoConfirmed() {
        if (!isActive()) return;
        // Confirming the card also reloads the list; cancelling or swiping only shows the screen
        // again.
        view.onShow();
        loadPositions();
    }

    public void onBrokerInfoCancelled() {
        if (!isActive()) return;
        view.onShow();
    }

    public void onBrokerInfoSwiped() {
        if (!isActive()) return;
        view.onShow();
    }

    //------------------------------------------------------------ helpers

    private String title(OpenPositionResponse position) {
        ExchangeInfoItem info = position.getInfoItem();
        // The market's display name when it has one, else the raw symbol.
        if (info != null && FormatUtils.isNotEmpty(info.getDisplaySymbol())) return info.getDisplaySymbol();
        return position.getSymbol();
    }

    private int decimals(OpenPositionResponse position) {
        ExchangeInfoItem info = position.getInfoItem();
        // Eight decimals when the position has no market info.
        return info != null ? info.getAllowedPriceDecimals() : 8;
    }

    private String marginCoin(OpenPositionResponse position) {
        if (FormatUtils.isNotEmpty(position.getMarginMarket())) return position.getMarginMarket();
        ExchangeInfoItem info = position.getInfoItem();
        // The position's margin market first, then the market's settle currency, and "USDT" when
        // neither is known.
        return info != null ? info.getEffectiveSettleCurrency() : "USDT";
    }

    private String formatPrice(OpenPositionResponse position, double value) {
        int decimals = decimals(position);
        // The exact binary value of the double is rounded half-down to the market's decimals,
        // trailing zeros are removed and no exponent is used. Example: 0.1 with 2 decimals gives
        // "0.1", and 12345.678 gives "12345.68".
        return new BigDecimal(value).setScale(decimals, RoundingMode.HALF_DOWN).stripTrailingZeros().toPlainString();
    }

    /** A number typed by the user, with the app's decimal separator or a dot; 0 when it is none. */
    static double parse(String text) {
        // Null or blank text reads as 0, which the callers treat as none or invalid.
        if (text == null || text.trim().isEmpty()) return 0;
        String value = text.trim();
        try {
            // A comma is first read as a decimal point: "1,5" gives 1.5.
            return Double.parseDouble(value.replace(',', '.'));
        } catch (NumberFormatException e) {
            try {
                // Text such as "1,234.5" fails above ("1.234.5") and is read here with the app's
                // locale. This parser stops at the first character it cannot use, so "12abc" gives
                // 12 and "abc" gives 0.
                return NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale).parse(value).doubleValue();
            } catch (ParseException e2) {
                return 0;
            }
        }
    }

    private String errorMessage(GenericError error) {
        // The server's message when there is one, else the generic error text.
        if (error != null && FormatUtils.isNotEmpty(error.getMessage())) return error.getMessage();
        return context.getString(R.string.generic_error);
    }
}
