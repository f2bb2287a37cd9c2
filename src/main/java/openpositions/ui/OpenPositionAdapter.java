/*
 * Renders a RecyclerView list of open trading positions. Each row shows side and size, leverage,
 * market, unrealised PnL, ROE, value, margin and margin ratio, plus a three-marker bar placing
 * liquidation, entry and mark prices. A small line chart of close prices carries order, entry,
 * mark and liquidation lines. onBindViewHolder fills a whole row; bindPositionValues, bindOrders
 * and bindChart redo parts of an existing holder, and the last two both end in updateLimitLines,
 * which clears and redraws the chart's lines. The context, listener and the two layout flags are
 * shared by every bind and every click handler.
 */
package openpositions.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.andrognito.patternlockview.utils.ResourceUtils;
import com.bumptech.glide.Glide;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ChartHistoryTickerItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import settings.AccountManager;
import settings.AppSettings;
import app.util.AppConstants;
import app.util.FormatUtils;

/**
 * Keeps its own copy of the position list, and reads the listener only when a click happens.
 * reducedLayout and actionsEnabled are set once in the constructor and hold for every row.
 */
public class OpenPositionAdapter extends BaseOpenPositionAdapter {

    /**
     * Raw list whose elements are cast to OpenPositionResponse on bind. It is created in the
     * constructor and only cleared or refilled after that, so it is never null.
     */
    private ArrayList items;
    /**
     * May stay null. Every click handler checks it at click time, so a listener set after rows
     * were bound still receives clicks.
     */
    private OpenPositionListener listener;
    private Context context;
    /**
     * Chooses the compact row layout. In that layout the mark price and market tag are skipped,
     * the orders area is hidden and, inside MainRDActivity, so is the leverage view.
     */
    private boolean reducedLayout;
    /**
     * When false, the close-options buttons are hidden instead of given click handlers.
     */
    private boolean actionsEnabled;
    /**
     * Patterns with a literal T and milliseconds, and a short day-month-year form; both use the
     * default locale, not the app locale.
     */
    private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    private SimpleDateFormat shortDateFormat = new SimpleDateFormat("dd-MM-yy HH:mm:ss");

    /**
     * All three formats use the app locale. The cast assumes the locale gives a DecimalFormat,
     * which applyPattern and setRoundingMode need.
     */
    DecimalFormat priceFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
    DecimalFormat percentFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
    DecimalFormat leverageFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);

    /**
     * A null list gives an empty adapter. The list is copied, so later changes to the caller's
     * list only show up after setItems.
     */
    public OpenPositionAdapter (Context context, ArrayList items, boolean reducedLayout, boolean actionsEnabled) {
        this.context = context;
        this.items = new ArrayList();
        if (items != null) this.items.addAll(items);
        this.reducedLayout = reducedLayout;
        this.actionsEnabled = actionsEnabled;

        // Price pattern: no forced zeros and up to ten fraction digits, rounding HALF_DOWN beyond
        // that.
        priceFormat.setRoundingMode(RoundingMode.HALF_DOWN);
        priceFormat.applyPattern("########.##########");

        // Always prints exactly two decimals. DOWN only affects values with more places, for
        // example 4.479 prints "4.47".
        percentFormat.setRoundingMode(RoundingMode.DOWN);
        percentFormat.applyPattern("0.00");

        // Up to two decimals with trailing zeros dropped: 20 prints "20", 12.5 prints "12.5", and
        // 3.456 truncates to "3.45".
        leverageFormat.setRoundingMode(RoundingMode.DOWN);
        leverageFormat.applyPattern("0.##");
    }

    @Override
    public void clear() {
        items.clear();
    }

    @Override
    public void setListener(OpenPositionListener listener) {
        this.listener = listener;
    }

    @Override
    public void bindOrders(OpenPositionResponse item, RecyclerView.ViewHolder holder) {
        if (item == null  || holder == null) return;
        OpenPositionViewHolder hold = (OpenPositionViewHolder)holder;

        //Orders
        ArrayList orders = item.getOpenOrders();
        // A null order list hides both the button and the "no orders" text. An empty list shows
        // the text, and a non-empty one shows the button with a count.
        if (orders == null) {
            hold.showOrdersButton.setVisibility(View.GONE);
            hold.noOrdersText.setVisibility(View.GONE);
        }
        else if (!orders.isEmpty()) {
            hold.noOrdersText.setVisibility(View.GONE);
            hold.showOrdersButton.setVisibility(View.VISIBLE);
            // The count goes in parentheses after the localised label, e.g. three orders give
            // "<label> (3)".
            String ordersString = context.getString(R.string.see_orders) + " (" + orders.size() + ")";
            hold.showOrdersButton.setText(ordersString);
        }
        else {
            hold.noOrdersText.setVisibility(View.VISIBLE);
            hold.showOrdersButton.setVisibility(View.GONE);
        }

        //Limit lines
        updateLimitLines(item, hold);
    }

    /**
     * Rebuilds every horizontal line on the chart: one per open order, then entry, mark and
     * liquidation. Returns without drawing if the holder has no chart view.
     */
    private void updateLimitLines(OpenPositionResponse item, RecyclerView.ViewHolder holder) {
        if (item == null || holder == null) return;
        OpenPositionViewHolder hold = (OpenPositionViewHolder)holder;
        LineChart mChart = hold.priceChart;
        if (mChart == null) return;

        // All lines sit on the right axis. Removing the old ones first stops a recycled holder, or
        // a repeated refresh, from stacking lines from an earlier item or earlier prices.
        AxisBase leftAxis = mChart.getAxisRight();
        leftAxis.removeAllLimitLines();

        //Orders
        ArrayList orders = item.getOpenOrders();
        // Each order becomes one dashed line; a null order list adds none, while entry, mark and
        // liquidation lines are still drawn.
        if (orders != null) for (OpenOrderResponse order : (ArrayList<OpenOrderResponse>) orders) {
            try {
                float y = (float)order.getLimit();
                // A trigger price, when set, replaces the order price
                if (order.getStopPrice() > 0) y = (float)order.getStopPrice();
                LimitLine ll = new LimitLine(y);
                // Buy orders draw in the positive green and all others in the negative red,
                // whatever their price relative to the market.
                if (order.isBuy()) {
                    ll.setLineColor(ResourceUtils.getColor(context, R.color.positive_green));
                } else {
                    ll.setLineColor(ResourceUtils.getColor(context, R.color.negative_red));
                }
                // Dashes 6 long with 12 gaps and no phase offset, the same pattern the mark line
                // uses below.
                ll.enableDashedLine(6f, 12f, 0f);
                ll.setLineWidth(1f);
                leftAxis.addLimitLine(ll);
            } catch (Exception e) {

            }
        }

        //Entry line
        LimitLine ll = new LimitLine((float) item.getLimit());
        // The entry line is solid. Its colour comes from a theme attribute resolved on each call,
        // so it follows the theme active for this context.
        ll.setLineColor(FormatUtils.resolveThemeColor(context, R.attr.progressEntryColor));
        ll.setLineWidth(1f);
        leftAxis.addLimitLine(ll);

        //Mark line
        double price = item.getCurrentPrice();
        // The mark line at the current price is dashed so it stands apart from the solid entry and
        // liquidation lines.
        ll = new LimitLine((float) price);
        ll.setLineColor(FormatUtils.resolveThemeColor(context, R.attr.progressMarkColor));
        ll.setLineWidth(1f);
        ll.enableDashedLine(6f, 12f, 0f);
        leftAxis.addLimitLine(ll);


        //Liq line
        ll = new LimitLine((float) item.getLiquidationPrice());
        // The liquidation line is solid and drawn last, so it sits on top of the other lines.
        ll.setLineColor(FormatUtils.resolveThemeColor(context, R.attr.progressLiqColor));
        ll.setLineWidth(1f);
        leftAxis.addLimitLine(ll);

        // The lines change after the chart last drew, so a redraw is requested here; bindChart
        // depends on this too, since it makes no own invalidate call.
        mChart.invalidate();
    }

    @Override
    public void bindChart(OpenPositionResponse item, RecyclerView.ViewHolder holder) {
        if (holder == null) return;
        if (item == null) return;
        OpenPositionViewHolder hold = (OpenPositionViewHolder)holder;

        //Chart
        ArrayList chartData = item.getHistoryTicker();
        // With no history the chart is made INVISIBLE, which keeps its space in the row, and the
        // loading text and price lines are left as they were.
        if (chartData == null) {
            hold.priceChart.setVisibility(View.INVISIBLE);
            return;
        }
        LineChart mChart = hold.priceChart;

        ArrayList<Entry> values = new ArrayList<>();

        //Calculate min max prices
        float minPrice = 999999F;
        // After the loop this holds the last close; minPrice and maxPrice hold the extremes.
        float currentPrice = 0;
        float maxPrice = 0;
        int count = 0;
        // The x value is the position in the history, not a time. Closes [10, 12, 11] give entries
        // (0,10), (1,12), (2,11), with min 10 and max 12.
        for (Object obj : chartData) {
            ChartHistoryTickerItem item2 = (ChartHistoryTickerItem)obj;
            currentPrice = (float)item2.getClose();
            values.add(new Entry(count, currentPrice));
            count += 1;
            if (currentPrice < minPrice) minPrice = currentPrice;
            if (currentPrice > maxPrice) maxPrice = currentPrice;
        }

        // Once history arrives the loading text goes away, and the empty no-data text keeps a
        // zero-point chart blank instead of showing a message.
        hold.chartLoadingText.setVisibility(View.GONE);
        mChart.setNoDataText("");

        int color;
        LineDataSet set1;
        // A chart that already holds a dataset keeps it and only swaps its values, so the styling
        // set on the first bind stays. Both the data and the chart are told about the change so
        // the axes recalculate.
        if (mChart.getData() != null &&
                mChart.getData().getDataSetCount() > 0) {
            set1 = (LineDataSet) mChart.getData().getDataSetByIndex(0);
            set1.setValues(values);

            mChart.getData().notifyDataChanged();
            mChart.notifyDataSetChanged();

        }
        else {
            // create a dataset and give it a type
            set1 = new LineDataSet(values, "");
            // First bind only: a plain filled line with no point circles, icons or value labels.
            set1.setDrawIcons(false);
            set1.setLineWidth(1f);
            set1.setDrawCircleHole(false);
            set1.setDrawCircles(false);
            set1.setDrawValues(false);
            set1.setDrawFilled(true);

            // Zero offsets let the line fill the view edge to edge. Labels, legend, grid,
            // dragging, scaling and touch are all turned off, so the chart only displays.
            mChart.setViewPortOffsets(0, 0, 0, 0);
            mChart.setDescription(null);
            mChart.getAxisLeft().setDrawLabels(false);
            mChart.getAxisRight().setDrawLabels(false);
            mChart.getXAxis().setDrawLabels(false);
            mChart.getLegend().setEnabled(false);

            mChart.setDrawGridBackground(false);
            mChart.setTouchEnabled(false);
            mChart.getAxisLeft().setEnabled(true);
            // The left axis stays enabled but its line is transparent, so it takes part in scaling
            // without being seen.
            mChart.getAxisLeft().setAxisLineColor(Color.TRANSPARENT);

            mChart.getXAxis().setDrawAxisLine(false);
            mChart.getAxisLeft().setDrawGridLines(false);
            mChart.getXAxis().setDrawGridLines(false);
            mChart.getAxisRight().setDrawGridLines(false);
            // Both axes get extra space of 30 percent of their range above and below, which keeps
            // the line and the limit lines off the view's edges.
            mChart.getAxisLeft().setSpaceTop(30f);
            mChart.getAxisLeft().setSpaceBottom(30f);
            mChart.getAxisRight().setSpaceTop(30f);
            mChart.getAxisRight().setSpaceBottom(30f);

            mChart.setDragEnabled(false);
            mChart.setScaleEnabled(false);
            mChart.setPinchZoom(false);
            mChart.setDoubleTapToZoomEnabled(false);

            // create a data object with the data sets
            ArrayList<ILineDataSet> sets = new ArrayList<>();
            sets.add(set1);
            LineData data = new LineData(sets);
            mChart.setData(data);
        }


        // The trend compares the first and last close. A last close equal to or above the first
        // takes the bid colours; below it takes the ask colours. First 100 and last 95 gives ask.
        if (chartData.size() > 1) {

            double p1 = ((ChartHistoryTickerItem)chartData.get(0)).getClose();
            double p2 = ((ChartHistoryTickerItem)chartData.get(chartData.size() - 1)).getClose();
            if (p2 >= p1) {
                color = ContextCompat.getColor(context, R.color.orderbook_bid_line);
                set1.setColor(color);
                // From API 18 the fill is a gradient drawable; below that it is a flat colour
                // equal to the line colour.
                if (Utils.getSDKInt() >= 18) {
                    Drawable drawable = ContextCompat.getDrawable(context, R.drawable.fade_orderbook_bids);
                    set1.setFillDrawable(drawable);
                } else {
                    set1.setFillColor(ContextCompat.getColor(context, R.color.orderbook_bid_line));
                }
            }
            else {
                color = ContextCompat.getColor(context, R.color.orderbook_ask_line);
                set1.setColor(color);
                if (Utils.getSDKInt() >= 18) {
                    Drawable drawable = ContextCompat.getDrawable(context, R.drawable.fade_orderbook_asks);
                    set1.setFillDrawable(drawable);
                } else {
                    set1.setFillColor(ContextCompat.getColor(context, R.color.orderbook_ask_line));
                }
            }
        }
        else {
            // With zero or one point there is no trend, so the bid colours are used.
            color = ContextCompat.getColor(context, R.color.orderbook_bid_line);
            set1.setColor(color);
            if (Utils.getSDKInt() >= 18) {
                Drawable drawable = ContextCompat.getDrawable(context, R.drawable.fade_orderbook_bids);
                set1.setFillDrawable(drawable);
            } else {
                set1.setFillColor(ContextCompat.getColor(context, R.color.orderbook_bid_line));
            }
        }

        //Lines orders
        updateLimitLines(item, holder);

        // Shown again on every successful bind, because an earlier null history may have hidden
        // this recycled holder's chart.
        hold.priceChart.setVisibility(View.VISIBLE);
    }

    @Override
    public void bindPositionValues(OpenPositionResponse item, RecyclerView.ViewHolder holder) {
        if (holder == null) return;
        if (item == null) return;
        OpenPositionViewHolder hold = (OpenPositionViewHolder)holder;

        //Preffered currency
        String prefCurrency = AppSettings.getInstance(context).getBaseCurrency();

        //Mark / entry position
        double markPrice = item.getCurrentPrice();
        // When the item has best prices, the marker for the current price is titled bid (longs) or
        // ask (shorts) instead of mark.
        boolean isBidAsk = item.hasBestPrices();
        String contractType = item.getTradingMode();
        boolean isCoinMargined = false;
        // Coin-margined futures are recognised by a case-insensitive trading-mode match; a null
        // mode counts as not coin-margined.
        if (contractType != null && contractType.equalsIgnoreCase("FUT_COIN_M")) isCoinMargined = true;

        //Quantity
        double quantity = Math.abs(item.getQuantity());

        //Side
        boolean isLong = item.isBuy();

        //Exchange info item
        ExchangeInfoItem infoItem = item.getInfoItem();
        // Missing info item or symbols leave both strings empty, so the amounts below get no
        // suffix.
        String marketPrettySymbol = "";
        if (infoItem != null && infoItem.getMarketPrettySymbol() != null) marketPrettySymbol = infoItem.getMarketPrettySymbol();
        String tradingMarketPrettySymbol = "";
        if (infoItem != null && infoItem.getTradingMarketPrettySymbol() != null) tradingMarketPrettySymbol = infoItem.getTradingMarketPrettySymbol();
        // A non-empty symbol gets a leading space so it reads as a suffix after the number; an
        // empty one stays empty.
        if (tradingMarketPrettySymbol != null && !tradingMarketPrettySymbol.isEmpty()) {
            tradingMarketPrettySymbol = " " + tradingMarketPrettySymbol;
        }

        // Fiat figures convert from USDT by default, or from BTC when coin-margined, and the main
        // symbol changes from "$" to "₿" to match.
        double conversionRate = CurrenciesRepository.getInstance(context).getRate("USDT", prefCurrency);
        String mainCurrencySymbol = "$";
        if (isCoinMargined) {
            mainCurrencySymbol = "₿";
            conversionRate = CurrenciesRepository.getInstance(context).getRate("BTC", prefCurrency);
        }

        // Price decimals come from the info item; without one, prices are shown with 8 decimals.
        int decimals = 8;
        if (infoItem != null) decimals = infoItem.getAllowedPriceDecimals();

        //Unrealized pnl
        double quoteAmount = 123.0;
        double gainQuote = 0.0;
        double upnl = 0.0;

        //Calculate upnl
        //In usd
        if (isCoinMargined) {
            //In coins
            upnl = item.getUnrealisedPnl();
        } else if (isLong) {
            // Long PnL is quantity times the price rise: quantity 2, entry 100, current 110 gives
            // 220 minus 200, which is 20.
            quoteAmount = quantity * markPrice;
            gainQuote = quoteAmount - (quantity * item.getLimit());
            upnl = gainQuote;
        } else {
            // Short PnL is quantity times the price fall: quantity 2, entry 100, current 110 gives
            // 200 minus 220, which is -20.
            quoteAmount = quantity * markPrice;
            gainQuote = (item.getLimit() * quantity) - (quantity * markPrice);
            upnl = gainQuote;
        }

        // PnL is shown with precision 4 followed by the main currency symbol.
        String uupnlString = FormatUtils.formatDecimalWithPrecision(upnl, 4) + " " + mainCurrencySymbol;

        // The sign picks the colour: green above zero, red below, primary text colour at exactly
        // zero.
        if (upnl > 0) {
            hold.upnlValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.positiveGreen));
        } else if (upnl < 0) {
            hold.upnlValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.negativeRed));
        } else {
            hold.upnlValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.textPrimaryColor));
        }
        hold.upnlValue.setText(uupnlString);

        // A rate of zero or below blanks the fiat line rather than showing a converted zero.
        if (conversionRate > 0) {
            uupnlString = FormatUtils.formatDecimal((upnl * conversionRate), true, false, 2) + " " + prefCurrency;
            hold.roeFiat.setText(uupnlString);
        } else {
            hold.roeFiat.setText("");
        }

        //Calculate roe
        double roe = 0.0;
        //In usd
        if (isCoinMargined) {
            //In coins
            roe = item.getUnrealisedRoePcnt();
        } else {
            roe = item.getUnrealisedRoePcnt();
        }

        // ROE uses two decimals in the app locale, for example 3.5 prints "3.50%", and is coloured
        // by sign like the PnL.
        String roeString = String.format(AppConstants.LocaleHolder.locale,"%.2f", roe) + "%";

        if (roe > 0) {
            hold.roeValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.positiveGreen));
        } else if (roe < 0) {
            hold.roeValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.negativeRed));
        } else {
            hold.roeValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.textPrimaryColor));
        }
        hold.roeValue.setText(roeString);

        // The value keeps four decimals and the trading-market symbol, and its fiat line follows
        // the same rate rule as the PnL.
        double positionValue = item.getValue();
        String positionValueString = FormatUtils.formatDecimalWithRounding(positionValue, true, false, 4, 4) + tradingMarketPrettySymbol;
        hold.positionValueValue.setText(positionValueString);

        if (conversionRate > 0) {
            roeString = FormatUtils.formatDecimal((positionValue * conversionRate), true, false, 2) + " " + prefCurrency;
            hold.positionValueFiat.setText(roeString);
        } else {
            hold.positionValueFiat.setText("");
        }

        //Position margin
        double positionMargin = item.getPosMargin();
        // The margin carries the main currency symbol rather than the market symbol.
        String positionMarginString = FormatUtils.formatDecimalWithRounding(positionMargin, true, false, 4, 4) + " " + mainCurrencySymbol;
        hold.positionMarginValue.setText(positionMarginString);

        if (conversionRate > 0) {
            roeString = FormatUtils.formatDecimal((positionMargin * conversionRate), true, false, 2) + " " + prefCurrency;
            hold.positionMarginFiat.setText(roeString);
        } else {
            hold.positionMarginFiat.setText("");
        }

        //Position margin ratio
        double marginBalance = item.getMarginBalance();
        double maintenanceMargin = item.getMaintMargin();
        double marginRatio = 0;
        // The ratio is maintenance margin over margin balance in percent: 5 over 50 gives 10. A
        // balance of zero or less leaves it at 0, which avoids dividing by zero.
        if (marginBalance > 0) marginRatio = (maintenanceMargin / marginBalance) * 100;

        // Colour thresholds: 75 and up is red, 50 up to 75 is yellow, and anything lower,
        // including 0, is green.
        if (marginRatio >= 75) {
            hold.marginRatioValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.negativeRed));
        } else if (marginRatio >= 50) {
            hold.marginRatioValue.setTextColor(ContextCompat.getColor(context, R.color.paused_yellow));
        } else {
            hold.marginRatioValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.positiveGreen));
        }

        // The ratio is rounded HALF_DOWN to two places (a percentage, not a price), which
        // percentFormat then shows: 4.47 reads "4.47%".
        String formattedValue = percentFormat.format(new BigDecimal(marginRatio).setScale(2, RoundingMode.HALF_DOWN)) + "%";
        hold.marginRatioValue.setText(formattedValue);

        //Position mark
        if (!reducedLayout) {
            // Only written for the full layout; the compact row leaves this view untouched.
            String positionMarkString = FormatUtils.formatDecimalWithRounding(item.getMarkPrice(), true, false, decimals, decimals) + tradingMarketPrettySymbol;
            hold.positionMarkValue.setText(positionMarkString);
        }

        //Progress bar
        double liqPrice = item.getLiquidationPrice();
        // The item's limit is treated as the entry price, in the bar here and in the entry chart
        // line.
        double entryPrice = item.getLimit();

        String startText = "";
        String startTitle = "";
        String floatingText = "";
        String floatingTitle = "";
        String endText = "";
        String endTitle = "";
        double leftPrice = 0;
        double rightPrice = 0;
        double rangeStartPrice = 0;
        int startColorId;
        int floatingColorId;
        int endColorId;
        int startIcon = R.drawable.position_progress_entry;
        int floatingIcon = R.drawable.position_progress_mark;
        int endIcon = R.drawable.position_progress_liquidation;
        // Long bar: liquidation is always the start marker, and entry and mark fill the floating
        // and end slots in price order. Liq 80, entry 100, mark 110 gives start 80, floating entry
        // 100, end mark 110.
        if (isLong) {
            rightPrice = Math.max(markPrice, entryPrice);
            leftPrice = Math.min(markPrice, entryPrice);
            rangeStartPrice = liqPrice;
            startTitle = context.getString(R.string.liq_minified_colon);
            startText = FormatUtils.formatDecimalWithRounding(liqPrice, true, false, decimals, decimals) + tradingMarketPrettySymbol;
            startColorId = R.attr.textPrimaryColor;
            startIcon = R.drawable.position_progress_liquidation;
            // A long gains when mark is above entry, so entry floats green; otherwise mark floats
            // and entry sits at the end in red.
            if (markPrice > entryPrice) {
                //Is gain
                floatingTitle = context.getString(R.string.entry_minified_colon);
                floatingText = FormatUtils.formatDecimalWithRounding(entryPrice, true, false, decimals, decimals) + tradingMarketPrettySymbol;
                endTitle = isBidAsk ? context.getString(R.string.bid) : context.getString(R.string.mark_minified_colon);
                endText = FormatUtils.formatDecimalWithRounding(markPrice, true, false, decimals, decimals) + tradingMarketPrettySymbol;
                floatingColorId = R.attr.positiveGreen;
                endColorId = R.attr.textPrimaryColor;
                floatingIcon = R.drawable.position_progress_entry;
                endIcon = R.drawable.position_progress_mark;
            }
            else {
                floatingTitle = isBidAsk ? context.getString(R.string.bid) : context.getString(R.string.mark_minified_colon);
                floatingText = FormatUtils.formatDecimalWithRounding(markPrice, true, false, decimals, decimals) + tradingMarketPrettySymbol;
                endTitle = context.getString(R.string.entry_minified_colon);
                endText = FormatUtils.formatDecimalWithRounding(entryPrice, true, false, decimals, decimals) + tradingMarketPrettySymbol;
                floatingColorId = R.attr.textPrimaryColor;
                endColorId = R.attr.negativeRed;
                floatingIcon = R.drawable.position_progress_mark;
                endIcon = R.drawable.position_progress_entry;
                // Mark is already the lower of the two here, so leftPrice keeps the value set by
                // Math.min above.
                leftPrice = markPrice;
            }
        }
        else {
            // Short bar: liquidation is always the end marker, and mark and entry fill the start
            // and floating slots. The floating point is measured from the lower of the two up to
            // liquidation.
            leftPrice = Math.max(markPrice, entryPrice);
            rightPrice = liqPrice;
            rangeStartPrice = Math.min(markPrice, entryPrice);
            // Mark above entry is a loss for a short: entry starts in red and mark floats.
            // Otherwise mark starts and entry floats in green.
            if (markPrice > entryPrice) {
                startTitle = context.getString(R.string.entry_minified_colon);
                startText = FormatUtils.formatDecimalWithRounding(entryPrice, true, false, decimals, decimals) + tradingMarketPrettySymbol;
                floatingTitle = isBidAsk ? context.getString(R.string.ask) : context.getString(R.string.mark_minified_colon);
                floatingText = FormatUtils.formatDecimalWithRounding(markPrice, true, false, decimals, decimals) + tradingMarketPrettySymbol;
                startColorId = R.attr.negativeRed;
                floatingColorId = R.attr.textPrimaryColor;
                startIcon = R.drawable.position_progress_entry;
                floatingIcon = R.drawable.position_progress_mark;
            }
            else {
                //Is gain
                startTitle = isBidAsk ? context.getString(R.string.ask) : context.getString(R.string.mark_minified_colon);
                startText = FormatUtils.formatDecimalWithRounding(markPrice, true, false, decimals, decimals) + tradingMarketPrettySymbol;
                floatingTitle = context.getString(R.string.entry_minified_colon);
                floatingText = FormatUtils.formatDecimalWithRounding(entryPrice, true, false, decimals, decimals) + tradingMarketPrettySymbol;
                startColorId = R.attr.textPrimaryColor;
                floatingColorId = R.attr.positiveGreen;
                startIcon = R.drawable.position_progress_mark;
                floatingIcon = R.drawable.position_progress_entry;
            }
            endTitle = context.getString(R.string.liq_minified_colon);
            endText = FormatUtils.formatDecimalWithRounding(liqPrice, true, false, decimals, decimals) + tradingMarketPrettySymbol;
            endColorId = R.attr.textPrimaryColor;
            endIcon = R.drawable.position_progress_liquidation;
        }

        // Each marker gets the same icon twice, once beside its label and once as its point on the
        // bar.
        hold.progressStartTitle.setText(startTitle);
        hold.progressStartValue.setText(startText);
        hold.progressStartValue.setTextColor(FormatUtils.resolveThemeColor(context, startColorId));
        hold.progressStartColor.setImageDrawable(ContextCompat.getDrawable(context, startIcon));
        hold.progressStartPoint.setImageDrawable(ContextCompat.getDrawable(context, startIcon));
        hold.progressFloatTitle.setText(floatingTitle);
        hold.progressFloatValue.setText(floatingText);
        hold.progressFloatValue.setTextColor(FormatUtils.resolveThemeColor(context, floatingColorId));
        hold.progressFloatColor.setImageDrawable(ContextCompat.getDrawable(context, floatingIcon));
        hold.progressFloatPoint.setImageDrawable(ContextCompat.getDrawable(context, floatingIcon));
        hold.progressEndTitle.setText(endTitle);
        hold.progressEndValue.setText(endText);
        hold.progressEndValue.setTextColor(FormatUtils.resolveThemeColor(context, endColorId));
        hold.progressEndColor.setImageDrawable(ContextCompat.getDrawable(context, endIcon));
        hold.progressEndPoint.setImageDrawable(ContextCompat.getDrawable(context, endIcon));

        int floatingLeftColorId;
        int floatingRightColorId;

        //Floating bar colors
        if (isLong) {
            // Longs colour only the right part of the bar, green when mark is above entry and red
            // otherwise; the left part stays in the neutral background.
            if (markPrice > entryPrice) {
                //Is gain
                floatingLeftColorId = R.attr.customBackground3;
                floatingRightColorId = R.attr.positiveGreen;
            }
            else {
                floatingLeftColorId = R.attr.customBackground3;
                floatingRightColorId = R.attr.negativeRed;
            }
        }
        else {
            // Shorts colour only the left part of the bar and keep the right part neutral.
            if (markPrice > entryPrice) {
                floatingLeftColorId = R.attr.positiveGreen;
                floatingRightColorId = R.attr.customBackground3;
            }
            else {
                floatingLeftColorId = R.attr.negativeRed;
                floatingRightColorId = R.attr.customBackground3;
            }
        }

        // Both left-side views share one colour, so the two pieces read as a single left segment.
        hold.floatingBackgroundLeft.setBackgroundColor(FormatUtils.resolveThemeColor(context, floatingLeftColorId));
        hold.floatingBackgroundAuxLeft.setBackgroundColor(FormatUtils.resolveThemeColor(context, floatingLeftColorId));
        hold.floatingBackgroundAuxRight.setBackgroundColor(FormatUtils.resolveThemeColor(context, floatingRightColorId));

        //Position of the floating point within the bar range
        double rangeSize = rightPrice - rangeStartPrice;
        // Both distances are taken from rangeStartPrice: liquidation for longs, the lower of mark
        // and entry for shorts.
        double priceFromLeft = leftPrice - rangeStartPrice;

        // Long example with liq 80, entry 100, mark 110: range 30 and offset 20 give 66.67
        // percent, which becomes 73 after the 1.1 scaling and truncation.
        double pricePercentage = (priceFromLeft / rangeSize) * 100;
        // The 1.1 factor stretches 0 to 100 percent onto the 110 total weight shared by the two
        // views below.
        int percentage = (int)(pricePercentage * 1.1F);
        // The result is clamped to between 1 and 104. A zero range with a zero offset gives NaN,
        // which casts to 0 and becomes 1.
        if (percentage == 0) percentage = 1;
        if (percentage > 104) percentage = 104;

        // The floating point's weight is the percentage and its partner gets the rest of 110. In
        // the example that is 73 and 37; the upper clamp always leaves the partner at least 6.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) hold.floatingPointView.getLayoutParams();
        params.weight = percentage;
        hold.floatingPointView.setLayoutParams(params);

        LinearLayout.LayoutParams paramsAux = (LinearLayout.LayoutParams) hold.floatingPointAuxView.getLayoutParams();
        paramsAux.weight = 110 - percentage;
        hold.floatingPointAuxView.setLayoutParams(paramsAux);


    }

    @Override
    public void setItems(ArrayList items) {
        if (this.items != null) {
            this.items.clear();
            if (items != null) this.items.addAll(items);
            notifyDataSetChanged();
        }
    }


    @Override
    public int getItemCount() {
        return (items != null) ? items.size() : 0;
    }

    @Override
    public OpenPositionAdapter.OpenPositionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = null;
        if (reducedLayout) v = LayoutInflater.from(parent.getContext()).inflate(R.layout.open_position_reduced_rd_v6_row, null);
        else v = LayoutInflater.from(parent.getContext()).inflate(R.layout.open_position_rd_v6_row, null);

        OpenPositionAdapter.OpenPositionViewHolder holder = new OpenPositionAdapter.OpenPositionViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        OpenPositionViewHolder hold = (OpenPositionViewHolder)holder;


        // Assumes every list element is an OpenPositionResponse and that position is within the
        // list.
        final OpenPositionResponse item = (OpenPositionResponse) items.get(position);

        //Exchange info item
        ExchangeInfoItem infoItem = item.getInfoItem();

        //Preffered currency
        String prefCurrency = AppSettings.getInstance(context).getBaseCurrency();

        //Mark / entry position
        double markPrice = item.getCurrentPrice();
        boolean isBidAsk = item.hasBestPrices();
        String contractType = item.getTradingMode();
        boolean isCoinMargined = false;
        if (contractType != null && contractType.equalsIgnoreCase("FUT_COIN_M")) isCoinMargined = true;

        //Quantity
        double quantity = Math.abs(item.getQuantity());
        // Size shows up to ten decimals with no trailing zeros, so 1.25 prints "1.25" and 3.0
        // prints "3". The sign prefix comes from the side, not from the raw quantity.
        DecimalFormat df = new DecimalFormat("#.##########");
        String quantityString = df.format(quantity);

        //Side
        boolean isLong = item.isBuy();
        // Longs get an upper-case long label on the positive background and a "+" size in green;
        // shorts get the negative counterparts and a "-".
        if (isLong) {
            hold.typeLabel.setText(context.getString(R.string.long_title).toUpperCase());
            hold.typeLabel.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_positive_button));
            quantityString = "+" + quantityString;
            hold.sizeValue.setText(quantityString);
            hold.sizeValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.positiveGreen));
        } else {
            hold.typeLabel.setText(context.getString(R.string.short_title).toUpperCase());
            hold.typeLabel.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_negative_button));
            hold.sizeValue.setText("-" + quantityString);
            hold.sizeValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.negativeRed));
        }

        //Leverage
        String leverage = "";
        // Cross-margin positions show the localised cross label instead of a number.
        if (item.isCrossMargin()) {
            leverage = context.getString(R.string.cross);
        }
        else {
            // Leverage is first rounded HALF_DOWN to two places and then printed by
            // leverageFormat: 20 prints "20x", 12.5 prints "12.5x".
            leverage = leverageFormat.format(new BigDecimal(item.getLeverage()).setScale(2, RoundingMode.HALF_DOWN)) + "x";
        }
        hold.leverageButton.setText(leverage);
        // Every bind replaces this handler, so a recycled holder always reports the item bound
        // last.
        hold.leverageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (listener != null) listener.onLeverageClicked(item);
            }
        });

        // The leverage view is hidden only for compact rows shown inside MainRDActivity;
        // everywhere else it is visible.
        if (context instanceof MainRDActivity){
            if (reducedLayout) hold.leverageView.setVisibility(View.GONE);
            else hold.leverageView.setVisibility(View.VISIBLE);
        }
        else {
            hold.leverageView.setVisibility(View.VISIBLE);
        }

        String logoUrl = "";
        // The icon key starts from the info item's coin icon and stays empty when there is none.
        if (infoItem != null && infoItem.getCoinIcon() != null) {
            logoUrl = infoItem.getCoinIcon();
        }
        // On demo accounts the EUR and USD keys, in any case, are swapped for the "_w" icon keys;
        // other keys pass through unchanged.
        if (logoUrl.equalsIgnoreCase("EUR") && AccountManager.getInstance(context).isDemo()) logoUrl = "eur_w";
        else {
            if (logoUrl.equalsIgnoreCase("USD") && AccountManager.getInstance(context).isDemo()) logoUrl = "usd_w";
        }

        // An empty or null path hides the icon view, so a recycled holder never keeps the previous
        // row's logo.
        String iconUrl = FormatUtils.getCoinIconPath(logoUrl, context);

        if (iconUrl != null && !iconUrl.isEmpty()) {
            // Glide loads the icon into the view asynchronously, and the view is shown at once.
            Glide.with(context).load(iconUrl).into(hold.marketIcon);
            hold.marketIcon.setVisibility(View.VISIBLE);
        }
        else {
            hold.marketIcon.setVisibility(View.GONE);
        }

        //Trading market
        String marketTitle = "";
        String tradingMarketTitle = "";
        String tagTitle = "";
        item.getSymbol();

        // With an info item the pretty market names and tag are used. Without one the raw trading
        // market and the upper-cased exchange are used, and the tag stays empty.
        if (infoItem != null) {
            tradingMarketTitle = infoItem.getPrettyTradingMarket();
            marketTitle = infoItem.getPrettyMarket();
            tagTitle = infoItem.getMarketTag();
        }
        else {
            tradingMarketTitle = item.getTradingMarket();
            marketTitle = item.getExchange().toUpperCase();
        }

        // The trading market is shown after a slash next to the market title; an empty one shows
        // nothing.
        if (tradingMarketTitle != null && !tradingMarketTitle.isEmpty()) tradingMarketTitle = "/" + tradingMarketTitle;
        hold.marketTitle.setText(marketTitle);
        hold.tradingMarketTitle.setText(tradingMarketTitle);

        // The tag is never shown in the compact layout, and in the full layout only when
        // non-empty.
        if (reducedLayout) {
            hold.marketTag.setVisibility(View.GONE);
        }
        else {
            if (tagTitle == null || tagTitle.isEmpty()) {
                hold.marketTag.setVisibility(View.GONE);
            } else {
                hold.marketTag.setText(tagTitle);
                hold.marketTag.setVisibility(View.VISIBLE);
            }
        }

        //Exchange info item
        String marketPrettySymbol = "";
        if (infoItem != null && infoItem.getMarketPrettySymbol() != null) marketPrettySymbol = infoItem.getMarketPrettySymbol();
        String tradingMarketPrettySymbol = "";
        if (infoItem != null && infoItem.getTradingMarketPrettySymbol() != null) tradingMarketPrettySymbol = infoItem.getTradingMarketPrettySymbol();
        if (tradingMarketPrettySymbol != null && !tradingMarketPrettySymbol.isEmpty()) {
            tradingMarketPrettySymbol = " " + tradingMarketPrettySymbol;
        }

        double conversionRate = CurrenciesRepository.getInstance(context).getRate("USDT", prefCurrency);
        String mainCurrencySymbol = "$";
        if (isCoinMargined) {
            mainCurrencySymbol = "₿";
            conversionRate = CurrenciesRepository.getInstance(context).getRate("BTC", prefCurrency);
        }

        int decimals = 8;
        if (infoItem != null) decimals = infoItem.getAllowedPriceDecimals();

        //Unrealized pnl
        double quoteAmount = 123.0;
        double gainQuote = 0.0;
        double upnl = 0.0;

        //Calculate upnl
        //In usd
        if (isCoinMargined) {
            //In coins
            upnl = item.getUnrealisedPnl();
        } else if (isLong) {
            quoteAmount = quantity * markPrice;
            gainQuote = quoteAmount - (quantity * item.getLimit());
            upnl = gainQuote;
        } else {
            quoteAmount = quantity * markPrice;
            gainQuote = (item.getLimit() * quantity) - (quantity * markPrice);
            upnl = gainQuote;
        }

        String uupnlString = FormatUtils.formatDecimalWithPrecision(upnl, 4) + " " + mainCurrencySymbol;

        if (upnl > 0) {
            hold.upnlValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.positiveGreen));
        } else if (upnl < 0) {
            hold.upnlValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.negativeRed));
        } else {
            hold.upnlValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.textPrimaryColor));
        }
        hold.upnlValue.setText(uupnlString);

        if (conversionRate > 0) {
            uupnlString = FormatUtils.formatDecimal((upnl * conversionRate), true, false, 2) + " " + prefCurrency;
            hold.roeFiat.setText(uupnlString);
        } else {
            hold.roeFiat.setText("");
        }

        //Calculate roe
        double roe = 0.0;
        //In usd
        if (isCoinMargined) {
            //In coins
            roe = item.getUnrealisedRoePcnt();
        } else {
            roe = item.getUnrealisedRoePcnt();
        }

        String roeString = String.format(AppConstants.LocaleHolder.locale,"%.2f", roe) + "%";

        if (roe > 0) {
            hold.roeValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.positiveGreen));
        } else if (roe < 0) {
            hold.roeValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.negativeRed));
        } else {
            hold.roeValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.textPrimaryColor));
        }
        hold.roeValue.setText(roeString);



        double positionValue = item.getValue();
        String positionValueString = FormatUtils.formatDecimalWithRounding(positionValue, true, false, 4, 4) + tradingMarketPrettySymbol;
        hold.positionValueValue.setText(positionValueString);

        if (conversionRate > 0) {
            roeString = FormatUtils.formatDecimal((positionValue * conversionRate), true, false, 2) + " " + prefCurrency;
            hold.positionValueFiat.setText(roeString);
        } else {
            hold.positionValueFiat.setText("");
        }

        //Position margin
        double positionMargin = item.getPosMargin();
        String positionMarginString = FormatUtils.formatDecimalWithRounding(positionMargin, true, false, 4, 4) + " " + mainCurrencySymbol;
        hold.positionMarginValue.setText(positionMarginString);

        if (conversionRate > 0) {
            roeString = FormatUtils.formatDecimal((positionMargin * conversionRate), true, false, 2) + " " + prefCurrency;
            hold.positionMarginFiat.setText(roeString);
        } else {
            hold.positionMarginFiat.setText("");
        }

        //Position margin ratio
        double marginBalance = item.getMarginBalance();
        double maintenanceMargin = item.getMaintMargin();
        double marginRatio = 0;
        if (marginBalance > 0) marginRatio = (maintenanceMargin / marginBalance) * 100;

        if (marginRatio >= 75) {
            hold.marginRatioValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.negativeRed));
        } else if (marginRatio >= 50) {
            hold.marginRatioValue.setTextColor(ContextCompat.getColor(context, R.color.paused_yellow));
        } else {
            hold.marginRatioValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.positiveGreen));
        }

        String formattedValue = percentFormat.format(new BigDecimal(marginRatio).setScale(2, RoundingMode.HALF_DOWN)) + "%";
        hold.marginRatioValue.setText(formattedValue);

        //Position mark
        if (!reducedLayout) {
            String positionMarkString = FormatUtils.formatDecimalWithRounding(item.getMarkPrice(), true, false, decimals, decimals) + tradingMarketPrettySymbol;
            hold.positionMarkValue.setText(positionMarkString);
        }

        //Add margin option
        if (item.isIsolated()) {
            hold.showAddMarginButton.setVisibility(View.VISIBLE);
            hold.showAddMarginButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (listener != null) listener.onAddMarginClicked(item);
                }
            });
        } else {
            hold.showAddMarginButton.setVisibility(View.GONE);
        }

        //Progress bar
        double liqPrice = item.getLiquidationPrice();
        double entryPrice = item.getLimit();

        String startText = "";
        String startTitle = "";
        String floatingText = "";
        String floatingTitle = "";
        String endText = "";
        String endTitle = "";
        double leftPrice = 0;
        double rightPrice = 0;
        double rangeStartPrice = 0;
        int startColorId;
        int floatingColorId;
        int endColorId;
        int startIcon = R.drawable.position_progress_entry;
        int floatingIcon = R.drawable.position_progress_mark;
        int endIcon = R.drawable.position_progress_liquidation;
        if (isLong) {
            rightPrice = Math.max(markPrice, entryPrice);
            leftPrice = Math.min(markPrice, entryPrice);
            rangeStartPrice = liqPrice;
            startTitle = context.getString(R.string.liq_minified_colon);
            startText = FormatUtils.formatDecimalWithRounding(liqPrice, true, false, decimals, decimals) + tradingMarketPrettySymbol;
            startColorId = R.attr.textPrimaryColor;
            startIcon = R.drawable.position_progress_liquidation;
            if (markPrice > entryPrice) {
                //Is gain
                floatingTitle = context.getString(R.string.entry_minified_colon);
                floatingText = FormatUtils.formatDecimalWithRounding(entryPrice, true, false, decimals, decimals) + tradingMarketPrettySymbol;
                endTitle = isBidAsk ? context.getString(R.string.bid) : context.getString(R.string.mark_minified_colon);
                endText = FormatUtils.formatDecimalWithRounding(markPrice, true, false, decimals, decimals) + tradingMarketPrettySymbol;
                floatingColorId = R.attr.positiveGreen;
                endColorId = R.attr.textPrimaryColor;
                floatingIcon = R.drawable.position_progress_entry;
                endIcon = R.drawable.position_progress_mark;
            }
            else {
                floatingTitle = isBidAsk ? context.getString(R.string.bid) : context.getString(R.string.mark_minified_colon);
                floatingText = FormatUtils.formatDecimalWithRounding(markPrice, true, false, decimals, decimals) + tradingMarketPrettySymbol;
                endTitle = context.getString(R.string.entry_minified_colon);
                endText = FormatUtils.formatDecimalWithRounding(entryPrice, true, false, decimals, decimals) + tradingMarketPrettySymbol;
                floatingColorId = R.attr.textPrimaryColor;
                endColorId = R.attr.negativeRed;
                floatingIcon = R.drawable.position_progress_mark;
                endIcon = R.drawable.position_progress_entry;
                leftPrice = markPrice;
            }
        }
        else {
            leftPrice = Math.max(markPrice, entryPrice);
            rightPrice = liqPrice;
            rangeStartPrice = Math.min(markPrice, entryPrice);
            if (markPrice > entryPrice) {
                startTitle = context.getString(R.string.entry_minified_colon);
                startText = FormatUtils.formatDecimalWithRounding(entryPrice, true, false, decimals, decimals) + tradingMarketPrettySymbol;
                floatingTitle = isBidAsk ? context.getString(R.string.ask) : context.getString(R.string.mark_minified_colon);
                floatingText = FormatUtils.formatDecimalWithRounding(markPrice, true, false, decimals, decimals) + tradingMarketPrettySymbol;
                startColorId = R.attr.negativeRed;
                floatingColorId = R.attr.textPrimaryColor;
                startIcon = R.drawable.position_progress_entry;
                floatingIcon = R.drawable.position_progress_mark;
            }
            else {
                //Is gain
                startTitle = isBidAsk ? context.getString(R.string.ask) : context.getString(R.string.mark_minified_colon);
                startText = FormatUtils.formatDecimalWithRounding(markPrice, true, false, decimals, decimals) + tradingMarketPrettySymbol;
                floatingTitle = context.getString(R.string.entry_minified_colon);
                floatingText = FormatUtils.formatDecimalWithRounding(entryPrice, true, false, decimals, decimals) + tradingMarketPrettySymbol;
                startColorId = R.attr.textPrimaryColor;
                floatingColorId = R.attr.positiveGreen;
                startIcon = R.drawable.position_progress_mark;
                floatingIcon = R.drawable.position_progress_entry;
            }
            endTitle = context.getString(R.string.liq_minified_colon);
            endText = FormatUtils.formatDecimalWithRounding(liqPrice, true, false, decimals, decimals) + tradingMarketPrettySymbol;
            endColorId = R.attr.textPrimaryColor;
            endIcon = R.drawable.position_progress_liquidation;
        }

        hold.progressStartTitle.setText(startTitle);
        hold.progressStartValue.setText(startText);
        hold.progressStartValue.setTextColor(FormatUtils.resolveThemeColor(context, startColorId));
        hold.progressStartColor.setImageDrawable(ContextCompat.getDrawable(context, startIcon));
        hold.progressStartPoint.setImageDrawable(ContextCompat.getDrawable(context, startIcon));
        hold.progressFloatTitle.setText(floatingTitle);
        hold.progressFloatValue.setText(floatingText);
        hold.progressFloatValue.setTextColor(FormatUtils.resolveThemeColor(context, floatingColorId));
        hold.progressFloatColor.setImageDrawable(ContextCompat.getDrawable(context, floatingIcon));
        hold.progressFloatPoint.setImageDrawable(ContextCompat.getDrawable(context, floatingIcon));
        hold.progressEndTitle.setText(endTitle);
        hold.progressEndValue.setText(endText);
        hold.progressEndValue.setTextColor(FormatUtils.resolveThemeColor(context, endColorId));
        hold.progressEndColor.setImageDrawable(ContextCompat.getDrawable(context, endIcon));
        hold.progressEndPoint.setImageDrawable(ContextCompat.getDrawable(context, endIcon));

        int floatingLeftColorId;
        int floatingRightColorId;

        //Floating bar colors
        if (isLong) {
            if (markPrice > entryPrice) {
                //Is gain
                floatingLeftColorId = R.attr.customBackground3;
                floatingRightColorId = R.attr.positiveGreen;
            }
            else {
                floatingLeftColorId = R.attr.customBackground3;
                floatingRightColorId = R.attr.negativeRed;
            }
        }
        else {
            if (markPrice > entryPrice) {
                floatingLeftColorId = R.attr.positiveGreen;
                floatingRightColorId = R.attr.customBackground3;
            }
            else {
                floatingLeftColorId = R.attr.negativeRed;
                floatingRightColorId = R.attr.customBackground3;
            }
        }

        hold.floatingBackgroundLeft.setBackgroundColor(FormatUtils.resolveThemeColor(context, floatingLeftColorId));
        hold.floatingBackgroundAuxLeft.setBackgroundColor(FormatUtils.resolveThemeColor(context, floatingLeftColorId));
        hold.floatingBackgroundAuxRight.setBackgroundColor(FormatUtils.resolveThemeColor(context, floatingRightColorId));

        //Position of the floating point within the bar range
        double rangeSize = rightPrice - rangeStartPrice;
        double priceFromLeft = leftPrice - rangeStartPrice;

        double pricePercentage = (priceFromLeft / rangeSize) * 100;
        int percentage = (int)(pricePercentage * 1.1F);
        if (percentage == 0) percentage = 1;
        if (percentage > 104) percentage = 104;

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) hold.floatingPointView.getLayoutParams();
        params.weight = percentage;
        hold.floatingPointView.setLayoutParams(params);

        LinearLayout.LayoutParams paramsAux = (LinearLayout.LayoutParams) hold.floatingPointAuxView.getLayoutParams();
        paramsAux.weight = 110 - percentage;
        hold.floatingPointAuxView.setLayoutParams(paramsAux);

        // Compact rows never show the orders area, whatever the item holds.
        if (reducedLayout) {
            hold.showOrdersButton.setVisibility(View.GONE);
            hold.noOrdersText.setVisibility(View.GONE);
        }
        else {
            //Orders
            final OpenPositionResponse caller = item;
            ArrayList orders = item.getOpenOrders();
            if (orders == null) {
                hold.showOrdersButton.setVisibility(View.GONE);
                hold.noOrdersText.setVisibility(View.GONE);
            }
            else if (!orders.isEmpty()) {
                // bindOrders also redraws the price lines, and bindChart redraws them again below,
                // so the order of these calls does not change the final lines.
                bindOrders(item, holder);
                hold.noOrdersText.setVisibility(View.GONE);
                hold.showOrdersButton.setVisibility(View.VISIBLE);
                String ordersString = context.getString(R.string.see_orders) + " (" + orders.size() + ")";
                hold.showOrdersButton.setText(ordersString);
            }
            else {
                hold.noOrdersText.setVisibility(View.VISIBLE);
                hold.showOrdersButton.setVisibility(View.GONE);
            }
            // The handler is attached even when the button is hidden, and it passes the item and
            // this bind's position.
            hold.showOrdersButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (listener != null) listener.onShowOrdersClicked(caller, position);
                }
            });
        }


        //Chart
        bindChart(item, holder);

        // Taps on the chart and on the whole row both report the same position-clicked event.
        final OpenPositionResponse caller2 = item;
        hold.priceChartContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (listener != null) listener.onPositionClicked(caller2);
            }
        });

        final OpenPositionResponse caller3 = item;
        hold.containerView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (listener != null) listener.onPositionClicked(caller3);
            }
        });

        // Layouts without a close-now button leave this field null, so the handler is only set
        // when the view exists.
        if (hold.closeNowButton != null) hold.closeNowButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (listener != null) listener.onCloseNowClicked(item, position);
            }
        });

        if (hold.closeOptionsButton != null) {
            // actionsEnabled never changes after construction, so a holder from this adapter is
            // either always wired here or always hidden.
            if (actionsEnabled) {
                hold.closeOptionsButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (listener != null) listener.onCloseOptionsClicked(item, position);
                    }
                });
            } else hold.closeOptionsButton.setVisibility(View.GONE);
        }

        if (hold.closeOptionsDetailButton != null) {
            if (actionsEnabled) {
                hold.closeOptionsDetailButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (listener != null) listener.onCloseOptionsDetailClicked(item, position);
                    }
                });
            }
            else hold.closeOptionsDetailButton.setVisibility(View.GONE);
        }


    }

    //--------------------------------------------------------view holder------------------------------------------
    public static class OpenPositionViewHolder extends RecyclerView.ViewHolder {
        public View containerView;
        public TextView typeLabel;
        public TextView marketTitle;
        public TextView tradingMarketTitle;
        public ImageView marketIcon;
        public TextView marketTag;

        public View priceChartContainer;
        /**
         * Package-private unlike its siblings; the adapter reads it directly in bindChart and
         * updateLimitLines.
         */
        LineChart priceChart;
        public TextView chartLoadingText;

        public TextView sizeValue;
        public ViewGroup leverageView;
        public TextView leverageButton;

        public TextView roeValue;
        public TextView roeFiat;

        public TextView upnlValue;

        public TextView positionMarginValue;
        public TextView positionMarginFiat;
        public TextView positionValueValue;
        public TextView positionValueFiat;

        public TextView marginRatioValue;
        public TextView positionMarkValue;

        public TextView showAddMarginButton;

        public TextView progressStartTitle;
        public TextView progressStartValue;
        public ImageView progressStartColor;
        public ImageView progressStartPoint;
        public TextView progressFloatTitle;
        public TextView progressFloatValue;
        public ImageView progressFloatColor;
        public ImageView progressFloatPoint;
        public TextView progressEndTitle;
        public TextView progressEndValue;
        public ImageView progressEndColor;
        public ImageView progressEndPoint;

        public View floatingBackgroundLeft;
        public View floatingBackgroundAuxLeft;
        public View floatingBackgroundAuxRight;

        public RelativeLayout floatingPointView;
        public RelativeLayout floatingPointAuxView;

        public TextView showOrdersButton;
        public TextView noOrdersText;

        public TextView closeNowButton;
        public TextView closeOptionsButton;
        public TextView hideCloseOptionsButton;
        public TextView closeButton;
        public TextView closeOptionsDetailButton;

        /**
         * Looks up every child view by id once. Ids absent from the inflated layout leave their
         * fields null, which the close buttons and the chart lines check for.
         */
        public OpenPositionViewHolder(View view) {
            super(view);
            containerView = view.findViewById(R.id.containerView);
            typeLabel = (TextView) view.findViewById(R.id.typeLabel);
            marketTitle = (TextView) view.findViewById(R.id.marketTitle);
            tradingMarketTitle = (TextView) view.findViewById(R.id.tradingMarketTitle);
            marketIcon = (ImageView) view.findViewById(R.id.marketIcon);
            marketTag = (TextView) view.findViewById(R.id.marketTag);

            //Chart
            priceChartContainer = view.findViewById(R.id.priceChartContainer);
            priceChart = (LineChart) view.findViewById(R.id.priceChart);
            chartLoadingText = (TextView) view.findViewById(R.id.chartLoadingText);

            //Leverage
            sizeValue = (TextView) view.findViewById(R.id.sizeValue);
            leverageView = (ViewGroup) view.findViewById(R.id.leverageView);
            leverageButton = (TextView) view.findViewById(R.id.leverageButton);

            //Info
            roeValue = (TextView) view.findViewById(R.id.roeValue);
            roeFiat = (TextView) view.findViewById(R.id.roeFiat);
            upnlValue = (TextView) view.findViewById(R.id.upnlValue);
            positionMarginValue = (TextView) view.findViewById(R.id.positionMarginValue);
            positionMarginFiat = (TextView) view.findViewById(R.id.positionMarginFiat);
            positionValueValue = (TextView) view.findViewById(R.id.positionValueValue);
            positionValueFiat = (TextView) view.findViewById(R.id.positionValueFiat);

            marginRatioValue = (TextView) view.findViewById(R.id.marginRatioValue);
            positionMarkValue = (TextView) view.findViewById(R.id.positionMarkValue);

            showAddMarginButton = (TextView) view.findViewById(R.id.showAddMarginButton);

            //Progress bar
            progressStartTitle = (TextView) view.findViewById(R.id.progressStartTitle);
            progressStartValue = (TextView) view.findViewById(R.id.progressStartValue);
            progressStartColor = (ImageView) view.findViewById(R.id.progressStartColor);
            progressStartPoint = (ImageView) view.findViewById(R.id.progressStartPoint);
            progressFloatTitle = (TextView) view.findViewById(R.id.progressFloatTitle);
            progressFloatValue = (TextView) view.findViewById(R.id.progressFloatValue);
            progressFloatColor = (ImageView) view.findViewById(R.id.progressFloatColor);
            progressFloatPoint = (ImageView) view.findViewById(R.id.progressFloatPoint);
            progressEndTitle = (TextView) view.findViewById(R.id.progressEndTitle);
            progressEndValue = (TextView) view.findViewById(R.id.progressEndValue);
            progressEndColor = (ImageView) view.findViewById(R.id.progressEndColor);
            progressEndPoint = (ImageView) view.findViewById(R.id.progressEndPoint);

            floatingBackgroundLeft = view.findViewById(R.id.floatingBackgroundLeft);
            floatingBackgroundAuxLeft = view.findViewById(R.id.floatingBackgroundAuxLeft);
            floatingBackgroundAuxRight = view.findViewById(R.id.floatingBackgroundAuxRight);

            floatingPointView = (RelativeLayout) view.findViewById(R.id.floatingPointView);
            floatingPointAuxView = (RelativeLayout) view.findViewById(R.id.floatingPointAuxView);

            showOrdersButton = view.findViewById(R.id.showOrdersButton);
            noOrdersText = view.findViewById(R.id.noOrdersText);

            //Bottom part
            closeNowButton = view.findViewById(R.id.closeNowButton);
            closeOptionsButton = view.findViewById(R.id.closeOptionsButton);
            hideCloseOptionsButton = view.findViewById(R.id.hideCloseOptionsButton);
            closeButton = view.findViewById(R.id.closeButton);
            closeOptionsDetailButton = view.findViewById(R.id.closeOptionsDetailButton);
        }
    }
}
