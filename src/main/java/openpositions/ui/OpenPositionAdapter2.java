/*
 * Binds a list of open trading positions to RecyclerView rows, each showing side, size, leverage,
 * prices, profit and loss, margin, an icon, a small price chart and buttons that report clicks to
 * a listener. onBindViewHolder fills a whole row, then calls bindOrders and bindChart, which in
 * turn call drawLimitLines to put order, entry, current and liquidation prices on the chart's
 * right axis. bindOrders, bindChart and bindPositionValues can also be called alone with an
 * existing holder, to refresh only the orders row, the chart, or the price-dependent numbers. All
 * bind methods share the adapter's context, listener, copied item list and the DecimalFormat
 * fields set up in the constructor. Each bind method wraps its body in a catch-all, so an
 * exception stops that method quietly and leaves the remaining views of that row as they were.
 */
package openpositions.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.andrognito.patternlockview.utils.ResourceUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;
import com.zalvelio.forbittrex.R;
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
import java.util.Iterator;

import app.util.AppConstants;
import app.util.MarketStatsStore;
import app.util.FormatUtils;
import settings.AppSettings;

/**
 * Rows are always PositionViewHolder instances from onCreateViewHolder, and every bind method
 * casts the holder it is given back to that type.
 */
public class OpenPositionAdapter2 extends BaseOpenPositionAdapter {
    /**
     * Holds OpenPositionResponse objects that onBindViewHolder casts by index. The constructor and
     * setItems copy the element references into this list, so later changes to the caller's list
     * have no effect until setItems runs again.
     */
    private ArrayList items;
    /**
     * Used for strings, colours, theme attributes, drawables, settings and Glide loads in every
     * bind method.
     */
    private Context context;
    /**
     * Stays null until setListener is called. Every click handler reads it at click time and
     * checks it for null, so a listener set after binding still receives clicks.
     */
    private OpenPositionListener listener;
    /**
     * Only the constructor assigns this, so every row in one adapter handles the close-option
     * buttons the same way.
     */
    private boolean closeActionsEnabled;
    /**
     * NumberFormat.getNumberInstance returns a DecimalFormat for standard locales, which the cast
     * relies on. Separators follow AppConstants.LocaleHolder.locale, not the device locale.
     */
    DecimalFormat priceFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
    /**
     * Used only for the margin ratio percentage, after the constructor applies its pattern and
     * rounding mode.
     */
    DecimalFormat percentFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
    /**
     * Used for the leverage number in the isolated or cross label, after the constructor applies
     * its pattern and rounding mode.
     */
    DecimalFormat quantityFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
    private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    private SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd-MM-yy HH:mm:ss");
    /**
     * A null list gives an empty adapter. The listener stays null until setListener, so clicks do
     * nothing until then.
     */
    public OpenPositionAdapter2(Context ctx, ArrayList items, boolean closeActionsEnabled) {
        context = ctx;
        // A fresh list means the adapter never holds the caller's list object, and clear or
        // setItems never change it.
        this.items = new ArrayList();
        if (items != null) {
            this.items.addAll(items);
        }
        this.closeActionsEnabled = closeActionsEnabled;
        priceFormat.setRoundingMode(RoundingMode.HALF_DOWN);
        priceFormat.applyPattern("########.##########");
        // DOWN truncates instead of rounding, so 66.669 formats as "66.66" with this pattern.
        percentFormat.setRoundingMode(RoundingMode.DOWN);
        // The two zeros force exactly two decimals, so 5 becomes "5.00" and 0 becomes "0.00".
        percentFormat.applyPattern("0.00");
        // Truncation applies again here, so 12.349 would show as "12.34".
        quantityFormat.setRoundingMode(RoundingMode.DOWN);
        // The optional digits drop trailing zeros: 20 shows as "20", 12.5 as "12.5", 12.25 as
        // "12.25".
        quantityFormat.applyPattern("0.##");
    }

    @Override
    public void clear() {
        // This call does not notify the RecyclerView, unlike setItems. The rows on screen stay
        // until something calls a notify method.
        items.clear();
    }

    @Override
    public void setListener(OpenPositionListener listener) {
        // The new listener applies to every row, bound or not, because the click handlers read the
        // field when clicked.
        this.listener = listener;
    }

    @Override
    public void bindOrders(OpenPositionResponse item, RecyclerView.ViewHolder viewHolder) {
        if (item == null || viewHolder == null)
            return;
        try {
            // A holder of another type throws here, and the catch below ends the method with
            // nothing changed.
            PositionViewHolder holder = (PositionViewHolder) viewHolder;
            ArrayList openOrders = item.getOpenOrders();
            if (openOrders != null) {
                // An empty list shows the "no orders" text and hides the button. A non-empty list
                // does the reverse.
                if (openOrders.isEmpty()) {
                    holder.noOrdersText.setVisibility(View.VISIBLE);
                    holder.showOrdersButton.setVisibility(View.GONE);
                }
                else {
                    holder.noOrdersText.setVisibility(View.GONE);
                    holder.showOrdersButton.setVisibility(View.VISIBLE);
                    // With three open orders the button reads the see_orders string followed by "
                    // (3)".
                    String showOrdersButtonText = context.getString(R.string.see_orders) + " (" + openOrders.size() + ")";
                    holder.showOrdersButton.setText(showOrdersButtonText);
                }
            }
            else {
                // A null list hides both views, which differs from an empty list, where the "no
                // orders" text appears.
                holder.showOrdersButton.setVisibility(View.GONE);
                holder.noOrdersText.setVisibility(View.GONE);
            }
            // The order lines on the chart come from the same list, so they are redrawn whenever
            // the orders row changes.
            drawLimitLines(item, holder);
        }
        catch (Exception ex) {}
    }

    @Override
    public void bindChart(OpenPositionResponse item, RecyclerView.ViewHolder viewHolder) {
        if (viewHolder == null || item == null)
            return;
        try {
            PositionViewHolder holder = (PositionViewHolder) viewHolder;
            // Null and empty histories differ: null hides the chart, while an empty list still
            // goes through the plotting path with no points.
            ArrayList priceHistory = item.getHistoryTicker();
            if (priceHistory != null) {
                LineChart chart = holder.priceChart;
                LineDataSet dataSet;
                ArrayList<Entry> values = new ArrayList<>();
                float lowValue = 999999;
                float highValue = 0;
                int i = 0;
                // The x value is the running index from 0, so points are evenly spaced whatever
                // their timestamps. Each close is cast to float.
                for (Iterator it = priceHistory.iterator(); it.hasNext();) {
                    ChartHistoryTickerItem entry = (ChartHistoryTickerItem)it.next();
                    float value = (float)entry.getClose();
                    values.add(new Entry(i++, value));
                    if (value < lowValue)
                        lowValue = value;
                    if (value > highValue)
                        highValue = value;
                }
                // The loading text is hidden as soon as a history list exists, even an empty one.
                holder.chartLoadingText.setVisibility(View.GONE);
                // An empty no-data text makes a chart with no points draw blank instead of showing
                // the library's default message.
                holder.priceChart.setNoDataText("");
                // A recycled holder whose chart already has data keeps its styling. Only the
                // points are replaced, and both the data object and the chart are notified so axis
                // ranges are recomputed.
                if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
                    // Index 0 is the data set that the else branch created earlier for this same
                    // chart, which is why the cast to LineDataSet holds.
                    dataSet = (LineDataSet)chart.getData().getDataSetByIndex(0);
                    dataSet.setValues(values);
                    chart.getData().notifyDataChanged();
                    chart.notifyDataSetChanged();
                } else {
                    // The first fill of a chart creates the data set and sets all styling once.
                    // Later binds of the same holder skip this branch.
                    dataSet = new LineDataSet(values, "");
                    dataSet.setDrawIcons(false);
                    dataSet.setLineWidth(1f);
                    dataSet.setDrawCircleHole(false);
                    dataSet.setDrawCircles(false);
                    dataSet.setDrawValues(false);
                    dataSet.setDrawFilled(true);
                    // Zero offsets let the line fill the whole view, which fits with all axis
                    // labels being turned off below.
                    chart.setViewPortOffsets(0f, 0f, 0f, 0f);
                    chart.setDescription(null);
                    chart.getAxisLeft().setDrawLabels(false);
                    chart.getAxisRight().setDrawLabels(false);
                    chart.getXAxis().setDrawLabels(false);
                    chart.getLegend().setEnabled(false);
                    chart.setDrawGridBackground(false);
                    // Touch, drag, scale, pinch and double-tap are all disabled, so the chart only
                    // displays. Taps reach the container listener set in onBindViewHolder.
                    chart.setTouchEnabled(false);
                    chart.getAxisLeft().setEnabled(true);
                    chart.getAxisLeft().setAxisLineColor(Color.TRANSPARENT);
                    chart.getXAxis().setDrawAxisLine(false);
                    chart.getAxisLeft().setDrawGridLines(false);
                    chart.getXAxis().setDrawGridLines(false);
                    chart.getAxisRight().setDrawGridLines(false);
                    // MPAndroidChart reads space values as a percentage of the axis range. For
                    // closes from 100 to 110, 30% adds 3 above and 3 below the line.
                    chart.getAxisLeft().setSpaceTop(30f);
                    chart.getAxisLeft().setSpaceBottom(30f);
                    chart.getAxisRight().setSpaceTop(30f);
                    chart.getAxisRight().setSpaceBottom(30f);
                    chart.setDragEnabled(false);
                    chart.setScaleEnabled(false);
                    chart.setPinchZoom(false);
                    chart.setDoubleTapToZoomEnabled(false);
                    // The chart gets a single data set. The reuse branch above depends on finding
                    // it at index 0.
                    ArrayList<ILineDataSet> dataSets = new ArrayList<>();
                    dataSets.add(dataSet);
                    LineData data = new LineData(dataSets);
                    chart.setData(data);
                }
                // With zero or one point there is no trend to measure, so the chart stays in the
                // rising colours.
                boolean isUptrend = true;
                if (priceHistory.size() > 1) {
                    double startValue = ((ChartHistoryTickerItem) priceHistory.get(0)).getClose();
                    double endValue = ((ChartHistoryTickerItem) priceHistory.get(priceHistory.size()-1)).getClose();
                    // Closes starting at 100 and ending at 95 give a falling trend and the ask
                    // colours. Equal first and last closes count as rising.
                    if (endValue >= startValue)
                        isUptrend = true;
                    else
                        isUptrend = false;
                }
                if (isUptrend) {
                    dataSet.setColor(ContextCompat.getColor(context, R.color.orderbook_bid_line));
                    // The gradient fill drawable is used only on API level 18 and above. Older
                    // devices get a flat fill in the line colour.
                    if (Utils.getSDKInt() >= 18)
                        dataSet.setFillDrawable(ContextCompat.getDrawable(context, R.drawable.fade_orderbook_bids));
                    else
                        dataSet.setFillColor(ContextCompat.getColor(context, R.color.orderbook_bid_line));
                } else {
                    dataSet.setColor(ContextCompat.getColor(context, R.color.orderbook_ask_line));
                    if (Utils.getSDKInt() >= 18) {
                        dataSet.setFillDrawable(ContextCompat.getDrawable(context, R.drawable.fade_orderbook_asks));
                    }
                    else {
                        dataSet.setFillColor(ContextCompat.getColor(context, R.color.orderbook_ask_line));
                    }
                }
                // This runs after the points are set, and the invalidate() at the end of
                // drawLimitLines repaints the chart with both the new points and the lines.
                drawLimitLines(item, holder);
                // The chart becomes visible again here, undoing an INVISIBLE state left by an
                // earlier bind of a null history.
                holder.priceChart.setVisibility(View.VISIBLE);
            }
            else {
                // INVISIBLE keeps the chart's layout space, so the row height stays the same
                // whether history exists or not.
                holder.priceChart.setVisibility(View.INVISIBLE);
            }
        }
        catch (Exception ex) {}
    }

    @Override
    public void bindPositionValues(OpenPositionResponse item, RecyclerView.ViewHolder viewHolder) {
        if (viewHolder == null || item == null)
            return;
        try {
            PositionViewHolder holder = (PositionViewHolder) viewHolder;
            String marketType = item.getTradingMode();
            boolean isCoinMarginedMarket = false;
            // The comparison ignores case, and a null trading mode counts as not coin-margined.
            if (marketType != null && marketType.equalsIgnoreCase("FUT_COIN_M")) {
                isCoinMarginedMarket = true;
            }
            // A null info item makes the first formatting call throw, and the catch then leaves
            // every field unchanged.
            ExchangeInfoItem exchangeInfoItem = item.getInfoItem();

            // The fiat symbol is read from settings on every refresh, so a changed preference
            // appears on the next refresh.
            AppSettings prefs = AppSettings.getInstance(context);
            String fiatCurrencySymbol = prefs.getFiatSymbol();

            double lastValueDouble = item.getCurrentPrice();
            double positionValueValueDouble = item.getValue();
            double positionSizeDouble = item.getQuantity();
            // Only the magnitude is kept, because the side comes from isBuy(), not from the sign
            // of the quantity.
            positionSizeDouble = Math.abs(positionSizeDouble);
            boolean isLong = item.isBuy();

            // Last value
            String lastValueString = FormatUtils.formatWithPrecision(item.getCurrentPrice(), exchangeInfoItem.getAllowedPriceDecimals());
            holder.lastValue.setText(lastValueString);
            // This refresh makes the arrow visible and swaps its image and colour.
            // Equal values take the down branch here, whereas onBindViewHolder hides the arrow
            // when the values are equal.
            holder.lastValueIncrInd.setVisibility(View.VISIBLE);
            if (item.getCurrentPrice() > item.getLimit()) {
                holder.lastValueIncrInd.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.arrow_up_2));
                if (item.isBuy()) {
                    holder.lastValueIncrInd.setColorFilter(FormatUtils.resolveThemeColor(context, R.attr.positiveGreen), PorterDuff.Mode.SRC_IN);
                    holder.lastValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.positiveGreen));
                }
                else {
                    holder.lastValueIncrInd.setColorFilter(FormatUtils.resolveThemeColor(context, R.attr.negativeRed), PorterDuff.Mode.SRC_IN);
                    holder.lastValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.negativeRed));
                }
            }
            else {
                holder.lastValueIncrInd.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.arrow_down_2));
                if (item.isBuy()) {
                    holder.lastValueIncrInd.setColorFilter(FormatUtils.resolveThemeColor(context, R.attr.negativeRed), PorterDuff.Mode.SRC_IN);
                    holder.lastValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.negativeRed));
                }
                else {
                    holder.lastValueIncrInd.setColorFilter(FormatUtils.resolveThemeColor(context, R.attr.positiveGreen), PorterDuff.Mode.SRC_IN);
                    holder.lastValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.positiveGreen));
                }
            }

            // Only the mark arrow's image and tint change here. Its visibility and the mark text
            // colour stay as onBindViewHolder last set them.
            double positionMarkDouble = item.getMarkPrice();
            String positionMarkString = FormatUtils.formatWithPrecision(positionMarkDouble, exchangeInfoItem.getAllowedPriceDecimals());
            holder.positionMarkValue.setText(positionMarkString);
            // A mark equal to the entry price falls into the down branch here, the same as the
            // last-price rule above.
            if (item.getMarkPrice() > item.getLimit()) {
                holder.positionMarkIncrInd.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.arrow_up_2));
                if (item.isBuy()) {
                    holder.positionMarkIncrInd.setColorFilter(FormatUtils.resolveThemeColor(context, R.attr.positiveGreen), PorterDuff.Mode.SRC_IN);
                }
                else {
                    holder.positionMarkIncrInd.setColorFilter(FormatUtils.resolveThemeColor(context, R.attr.negativeRed), PorterDuff.Mode.SRC_IN);
                }
            }
            else {
                holder.positionMarkIncrInd.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.arrow_down_2));
                if (item.isBuy()) {
                    holder.positionMarkIncrInd.setColorFilter(FormatUtils.resolveThemeColor(context, R.attr.negativeRed), PorterDuff.Mode.SRC_IN);
                }
                else {
                    holder.positionMarkIncrInd.setColorFilter(FormatUtils.resolveThemeColor(context, R.attr.positiveGreen), PorterDuff.Mode.SRC_IN);
                }
            }

            double liquidationPriceDouble = item.getLiquidationPrice();
            String liquidationPriceString = FormatUtils.formatWithPrecision(liquidationPriceDouble, exchangeInfoItem.getAllowedPriceDecimals());
            // The liquidation price is formatted with the market's allowed price decimals, the
            // same as the last and mark prices.
            holder.liquidationValue.setText(liquidationPriceString);

            // UPNL
            int exchangePrecisionNumeric = exchangeInfoItem.getAllowedPriceDecimals();
            double upnl = item.getUnrealisedPnl();
            String vs = "";
            // Only a positive UPNL gets a "+" prefix. Zero and negative values are shown exactly
            // as formatAmount returns them.
            if (upnl > 0) {
                vs = "+";
            }
            // The third argument is 0.0 for UPNL, while the margin call below may pass the mark
            // price instead.
            String upnlAmountString = FormatUtils.formatAmount(exchangeInfoItem.getEffectiveSettleCurrency(), upnl, 0.0);
            upnlAmountString = vs + upnlAmountString;
            // Positive is green, negative is red, and exactly zero uses the primary text colour.
            if (upnl > 0) {
                holder.upnlValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.positiveGreen));
            } else if (upnl < 0) {
                holder.upnlValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.negativeRed));
            } else {
                holder.upnlValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.textPrimaryColor));
            }
            holder.upnlValue.setText(upnlAmountString);

            // Roe
            double roeAmount = 0.0;
            // Only the colour follows getUnrealisedRoePcnt() or getUnrealisedRoePcntCalc(), depending on the market type. The displayed text
            // is always getFormattedRoePcntCalc().
            if (isCoinMarginedMarket) {
                // Coin-margined markets colour the ROE from getUnrealisedRoePcnt(). Other markets
                // use the calculated value.
                roeAmount = item.getUnrealisedRoePcnt();
            } else {
                roeAmount = item.getUnrealisedRoePcntCalc();
            }
            String roePcntString = item.getFormattedRoePcntCalc();
            if (roeAmount > 0) {
                holder.roeValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.positiveGreen));
            } else if (roeAmount < 0) {
                holder.roeValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.negativeRed));
            } else {
                holder.roeValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.textPrimaryColor));
            }
            holder.roeValue.setText(roePcntString);
            // The fiat line is derived from the same UPNL value, in the settle currency, with the
            // "FUTURES" mode string.
            String fiatAmountValueString = MarketStatsStore.formatFuturesValue(exchangeInfoItem.getEffectiveSettleCurrency(), upnl, "FUTURES");
            holder.fiatRateValue.setText(fiatAmountValueString);
            holder.fiatRateSymbol.setText(fiatCurrencySymbol);

            // Position value is formatted in the quote currency, whereas UPNL and margin use the
            // effective settle currency.
            String positionValueValueString = FormatUtils.formatAmount(exchangeInfoItem.getQuoteCurrency(), item.getValue(), 0.0);
            holder.positionValueValue.setText(positionValueValueString);
            double positionMargin = item.getPosMargin();
            // When isUSDTPerpetual() is true, 0.0 is passed as formatAmount's third argument. Otherwise getMarkPrice() is
            // passed.
            double posMarkInQtyCurr = (exchangeInfoItem.isUSDTPerpetual() ? 0.0 : item.getMarkPrice());
            // The margin uses the effective settle currency, with the same choice of third
            // argument as in onBindViewHolder.
            String positionMarginString = FormatUtils.formatAmount(exchangeInfoItem.getEffectiveSettleCurrency(), positionMargin, posMarkInQtyCurr);
            holder.positionMarginValue.setText(positionMarginString);
            double maintenanceMargin = item.getMaintMargin();
            double maintenanceBalance = item.getMarginBalance();
            double marginRatio = 0.0;
            // Maintenance margin over margin balance, as in OpenPositionAdapter. When the balance is
            // zero or negative, the ratio stays 0.0: a green "0.00%" and no division by zero.
            if (maintenanceBalance > 0) {
                marginRatio = maintenanceMargin / maintenanceBalance;
                // The float literal 100.0f widens to double exactly, so the result is the plain
                // percentage.
                marginRatio = marginRatio * 100.0f;
            }
            // The bands are 75 and above red, 50 up to 75 yellow, and below 50 green. For example,
            // 20 over 40 gives 50 and yellow, and 10 over 40 gives 25 and green.
            if (marginRatio >= 75) {
                holder.marginRatioValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.negativeRed));
            } else if (marginRatio >= 50) {
                holder.marginRatioValue.setTextColor(ContextCompat.getColor(context, R.color.paused_yellow));
            } else {
                holder.marginRatioValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.positiveGreen));
            }
            // new BigDecimal(double) keeps the exact binary value of the ratio. setScale then
            // rounds it HALF_DOWN to the exchange precision getAllowedPriceDecimals(). percentFormat then cuts it to two
            // decimals with DOWN. For example, getMaintMargin()=30 and getMarginBalance()=40 give 75.0, which shows as
            // "75.00%" in red.
            BigDecimal bdClosePointDecimal = new BigDecimal(marginRatio);
            bdClosePointDecimal = bdClosePointDecimal.setScale(exchangePrecisionNumeric, RoundingMode.HALF_DOWN);
            // The percent sign is appended after formatting, so it never depends on the locale's
            // percent symbol.
            String marginRatioString = percentFormat.format(bdClosePointDecimal) + "%";
            holder.marginRatioValue.setText(marginRatioString);
        }
        catch (Exception ex) {}
    }

    @Override
    public void setItems(ArrayList items) {
        // The constructor always assigns a list, and the shown code never sets it to null, so this
        // branch always runs.
        if (this.items != null) {
            this.items.clear();
            if (items != null) {
                this.items.addAll(items);
            }
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        // Reports 0 for a null list, though the shown code never leaves it null.
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public PositionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.open_position_rd_v6_tr_row, null);
        PositionViewHolder viewHolder = new PositionViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            PositionViewHolder viewHolder = (PositionViewHolder) holder;
            // An index outside the list throws, and the catch leaves the recycled row showing its
            // previous position.
            OpenPositionResponse item = (OpenPositionResponse) items.get(position);

            ExchangeInfoItem exchangeInfoItem = item.getInfoItem();

            AppSettings prefs = AppSettings.getInstance(context);
            String fiatCurrencySymbol = prefs.getFiatSymbol();

            double lastValueDouble = item.getCurrentPrice();
            double positionValueValueDouble = item.getValue();

            // All the formating is done below.
            String marketType = item.getTradingMode();
            boolean isCoinMarginedMarket = false;
            if (marketType != null && marketType.equalsIgnoreCase("FUT_COIN_M")) {
                isCoinMarginedMarket = true;
            }
            // Currency labels
            String baseCurrencyValueString = "(" + exchangeInfoItem.getBaseCurrency() + ")";
            String quoteCurrencyValueString = "(" + exchangeInfoItem.getQuoteCurrency() + ")";
            // The settle currency is shown under both the UPNL and the position margin values.
            String feeCurrencyValueString = "(" + exchangeInfoItem.getEffectiveSettleCurrency() + ")";
            // Size  value
            double positionSizeDouble = item.getQuantity();
            positionSizeDouble = Math.abs(positionSizeDouble);
            String positionSizeValueString;
            // This format uses the default locale, not AppConstants.LocaleHolder.locale. It shows up
            // to ten decimals with no trailing zeros, so 1.25 becomes "1.25".
            DecimalFormat sizeFormat = new DecimalFormat("#.##########");
            positionSizeValueString = sizeFormat.format(positionSizeDouble);
            // Position direction display
            if (item.isBuy()) {
                viewHolder.typeLabel.setText(context.getString(R.string.long_title));
                viewHolder.typeLabel.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.positiveGreen));
                positionSizeValueString = "+" + positionSizeValueString;
                viewHolder.sizeValue.setText(positionSizeValueString);
                viewHolder.sizeValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.positiveGreen));
            } else {
                viewHolder.typeLabel.setText(context.getString(R.string.short_title));
                viewHolder.typeLabel.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.negativeRed));
                positionSizeValueString = "-" + positionSizeValueString;
                viewHolder.sizeValue.setText(positionSizeValueString);
                viewHolder.sizeValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.negativeRed));
            }
            viewHolder.sizeCurrency.setText(baseCurrencyValueString);
            // Leverage
            String leverageString = "";
            if (item.isIsolated()) {
                // Leverage is rounded to two places, then formatted with quantityFormat. A getLeverage() of
                // 20 gives the capitalised label followed by " 20x".
                leverageString = FormatUtils.capitalize(context.getString(R.string.isolated_reduced_upper)) + " " + quantityFormat.format(new BigDecimal(item.getLeverage()).setScale(2, RoundingMode.HALF_DOWN)) + "x";
            } else {
                // Cross positions use the same number formatting as isolated ones. Only the label
                // string differs.
                leverageString = FormatUtils.capitalize(context.getString(R.string.cross_reduced_upper)) + " " + quantityFormat.format(new BigDecimal(item.getLeverage()).setScale(2, RoundingMode.HALF_DOWN)) + "x";
            }
            viewHolder.leverageButton.setText(leverageString);
            // The separate leverage type view is always hidden, because the type is already part
            // of the leverage text.
            viewHolder.leverageType.setVisibility(View.GONE);
            // Find the coin icon
            String imagePath = FormatUtils.getCoinIconPath(exchangeInfoItem.getCoinIcon(), context);
            if (imagePath != null && !imagePath.isEmpty()) {
                // Glide shows the same logo as placeholder while loading and as fallback on error,
                // and crops the image to a circle.
                Glide.with(context)
                        .load(imagePath)
                        .apply(
                                RequestOptions
                                        .placeholderOf(R.drawable.logo_transparent_120)
                                        .error(R.drawable.logo_transparent_120)
                                        .circleCrop()
                        )
                        .into(viewHolder.marketIcon);
                viewHolder.marketIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.marketIcon.setVisibility(View.GONE);
            }
            // Product short name or symbol
            String productShortName = exchangeInfoItem.getDisplaySymbol();
            viewHolder.marketTitle.setText(productShortName);
            // Trading market name
            if (!exchangeInfoItem.isTitleIsSymbol()) {
                String tradingMarketName = "";
                if (!FormatUtils.isNullOrEmpty(productShortName)) {
                    tradingMarketName += " / " + exchangeInfoItem.getPrettyTradingMarket();
                }
                viewHolder.tradingMarketTitle.setText(tradingMarketName);
            } else {
                viewHolder.tradingMarketTitle.setText("");
            }
            exchangeInfoItem.getAllowedPriceDecimals();
            // UPNL/PNL
            double upnl = item.getUnrealisedPnl();
            String vs = "";
            if (upnl > 0) {
                vs = "+";
            }
            String upnlAmountString = FormatUtils.formatAmount(exchangeInfoItem.getEffectiveSettleCurrency(), upnl, 0.0);
            upnlAmountString = vs + upnlAmountString;
            if (upnl > 0) {
                viewHolder.upnlValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.positiveGreen));
            } else if (upnl < 0) {
                viewHolder.upnlValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.negativeRed));
            } else {
                viewHolder.upnlValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.textPrimaryColor));
            }
            viewHolder.upnlValue.setText(upnlAmountString);
            // Fee currency
            viewHolder.upnlCurrency.setText(feeCurrencyValueString);
            // Roe
            double roeAmount = 0.0;
            // As in bindPositionValues, the market type decides only which ROE value drives the
            // colour.
            if (isCoinMarginedMarket) {
                roeAmount = item.getUnrealisedRoePcnt();
            } else {
                roeAmount = item.getUnrealisedRoePcntCalc();
            }
            String roePcntString = item.getFormattedRoePcntCalc();
            if (roeAmount > 0) {
                viewHolder.roeValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.positiveGreen));
            } else if (roeAmount < 0) {
                viewHolder.roeValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.negativeRed));
            } else {
                viewHolder.roeValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.textPrimaryColor));
            }
            viewHolder.roeValue.setText(roePcntString);
            // The fiat line is computed from UPNL exactly as in bindPositionValues, with the
            // symbol from settings next to it.
            String fiatAmountValueString = MarketStatsStore.formatFuturesValue(exchangeInfoItem.getEffectiveSettleCurrency(), upnl, "FUTURES");
            viewHolder.fiatRateValue.setText(fiatAmountValueString);
            viewHolder.fiatRateSymbol.setText(fiatCurrencySymbol);
            // Position value
            String positionValueValueString = FormatUtils.formatAmount(exchangeInfoItem.getQuoteCurrency(), item.getValue(), 0.0);
            viewHolder.positionValueValue.setText(positionValueValueString);
            viewHolder.positionValueCurrency.setText(quoteCurrencyValueString);
            // Entry Value
            String entryValueString = FormatUtils.formatWithPrecision(item.getLimit(), exchangeInfoItem.getAllowedPriceDecimals());
            viewHolder.entryValue.setText(entryValueString);
            viewHolder.entryCurrency.setText(quoteCurrencyValueString);
            // Last value
            viewHolder.lastView.setVisibility(View.VISIBLE);
            // The label flips between bid and ask on the same isBuy() flag that picks the long or
            // short title.
            if (item.isBuy()) {
                viewHolder.lastLabel.setText(context.getString(R.string.bid));
            }
            else {
                viewHolder.lastLabel.setText(context.getString(R.string.ask));
            }
            String lastValueString = FormatUtils.formatWithPrecision(item.getCurrentPrice(), exchangeInfoItem.getAllowedPriceDecimals());
            viewHolder.lastValue.setText(lastValueString);
            viewHolder.lastCurrency.setText(quoteCurrencyValueString);
            // The arrow direction compares getCurrentPrice() with getLimit(). For a false isBuy(), the green and red
            // meaning is reversed. Equal values hide the arrow and use the primary colour.
            if (item.getCurrentPrice() > item.getLimit()) {
                viewHolder.lastValueIncrInd.setVisibility(View.VISIBLE);
                viewHolder.lastValueIncrInd.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.arrow_up_2));
                if (item.isBuy()) {
                    viewHolder.lastValueIncrInd.setColorFilter(FormatUtils.resolveThemeColor(context, R.attr.positiveGreen), PorterDuff.Mode.SRC_IN);
                    viewHolder.lastValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.positiveGreen));
                }
                else {
                    viewHolder.lastValueIncrInd.setColorFilter(FormatUtils.resolveThemeColor(context, R.attr.negativeRed), PorterDuff.Mode.SRC_IN);
                    viewHolder.lastValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.negativeRed));
                }
            }
            else if (item.getCurrentPrice() < item.getLimit()) {
                viewHolder.lastValueIncrInd.setVisibility(View.VISIBLE);
                viewHolder.lastValueIncrInd.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.arrow_down_2));
                if (item.isBuy()) {
                    viewHolder.lastValueIncrInd.setColorFilter(FormatUtils.resolveThemeColor(context, R.attr.negativeRed), PorterDuff.Mode.SRC_IN);
                    viewHolder.lastValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.negativeRed));
                }
                else {
                    viewHolder.lastValueIncrInd.setColorFilter(FormatUtils.resolveThemeColor(context, R.attr.positiveGreen), PorterDuff.Mode.SRC_IN);
                    viewHolder.lastValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.positiveGreen));
                }
            }
            else {
                viewHolder.lastValueIncrInd.setVisibility(View.GONE);
                viewHolder.lastValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.textPrimaryColor));
            }
            // Position mark
            String posMarkString = FormatUtils.formatWithPrecision(item.getMarkPrice(), exchangeInfoItem.getAllowedPriceDecimals());
            viewHolder.positionMarkValue.setText(posMarkString);
            viewHolder.positionMarkCurrency.setText(quoteCurrencyValueString);
            // This is the same three-way rule as above, applied to getMarkPrice() against getLimit().
            if (item.getMarkPrice() > item.getLimit()) {
                viewHolder.positionMarkIncrInd.setVisibility(View.VISIBLE);
                viewHolder.positionMarkIncrInd.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.arrow_up_2));
                if (item.isBuy()) {
                    viewHolder.positionMarkIncrInd.setColorFilter(FormatUtils.resolveThemeColor(context, R.attr.positiveGreen), PorterDuff.Mode.SRC_IN);
                    viewHolder.positionMarkValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.positiveGreen));
                }
                else {
                    viewHolder.positionMarkIncrInd.setColorFilter(FormatUtils.resolveThemeColor(context, R.attr.negativeRed), PorterDuff.Mode.SRC_IN);
                    viewHolder.positionMarkValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.negativeRed));
                }
            }
            else if (item.getMarkPrice() < item.getLimit()) {
                viewHolder.positionMarkIncrInd.setVisibility(View.VISIBLE);
                viewHolder.positionMarkIncrInd.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.arrow_down_2));
                if (item.isBuy()) {
                    viewHolder.positionMarkIncrInd.setColorFilter(FormatUtils.resolveThemeColor(context, R.attr.negativeRed), PorterDuff.Mode.SRC_IN);
                    viewHolder.positionMarkValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.negativeRed));
                }
                else {
                    viewHolder.positionMarkIncrInd.setColorFilter(FormatUtils.resolveThemeColor(context, R.attr.positiveGreen), PorterDuff.Mode.SRC_IN);
                    viewHolder.positionMarkValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.positiveGreen));
                }
            }
            else {
                viewHolder.positionMarkIncrInd.setVisibility(View.GONE);
                viewHolder.positionMarkValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.textPrimaryColor));
            }
            // Liquidation price
            String liquidationPriceString = FormatUtils.formatWithPrecision(item.getLiquidationPrice(), exchangeInfoItem.getAllowedPriceDecimals());
            viewHolder.liquidationValue.setText(liquidationPriceString);
            viewHolder.liquidationCurrency.setText(quoteCurrencyValueString);
            // Position Margin
            double positionMargin = item.getPosMargin();
            double posMarkInQtyCurr2 = (exchangeInfoItem.isUSDTPerpetual() ? 0.0 : item.getMarkPrice());
            String positionMarginString = FormatUtils.formatAmount(exchangeInfoItem.getEffectiveSettleCurrency(), positionMargin, posMarkInQtyCurr2);
            viewHolder.positionMarginValue.setText(positionMarginString);
            viewHolder.positionMarginCurrency.setText(feeCurrencyValueString);
            // The margin ratio row is hidden on every full bind. bindPositionValues still writes
            // its text, which stays hidden.
            viewHolder.marginRatioView.setVisibility(View.GONE);
            // The add-margin button shows only when isIsolated() is true, the same flag that picks the
            // isolated leverage label.
            if (item.isIsolated()) {
                viewHolder.showAddMarginButton.setVisibility(View.VISIBLE);
                // Each bind installs a new listener that captures this row's item, replacing the
                // one a recycled holder had for an older item.
                viewHolder.showAddMarginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onAddMarginClicked(item);
                        }
                    }
                });
            }
            else {
                // Cross positions hide the button. Its old listener stays attached, but it cannot
                // be tapped while gone.
                viewHolder.showAddMarginButton.setVisibility(View.GONE);
            }
            // Orders
            ArrayList openOrders = item.getOpenOrders();
            if (openOrders != null) {
                if (openOrders.isEmpty()) {
                    viewHolder.noOrdersText.setVisibility(View.VISIBLE);
                    viewHolder.showOrdersButton.setVisibility(View.GONE);
                }
                else {
                    // bindOrders also redraws the limit lines. bindChart below draws
                    // them again once the chart data is set.
                    bindOrders(item, holder);
                    viewHolder.noOrdersText.setVisibility(View.GONE);
                    viewHolder.showOrdersButton.setVisibility(View.VISIBLE);
                    String showOrdersButtonText = context.getString(R.string.see_orders) + " (" + openOrders.size() + ")";
                    viewHolder.showOrdersButton.setText(showOrdersButtonText);
                }
            }
            else {
                viewHolder.showOrdersButton.setVisibility(View.GONE);
                viewHolder.noOrdersText.setVisibility(View.GONE);
            }
            // The button gets a listener even when hidden. It passes the position this bind
            // received, not a position looked up at click time.
            viewHolder.showOrdersButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onShowOrdersClicked(item, position);
                    }
                }
            });

            // Always called, so the chart and its limit lines are redrawn even for rows with no
            // open orders.
            bindChart(item, holder);

            // The chart container and the whole row both report the same position click.
            viewHolder.priceChartContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onPositionClicked(item);
                    }
                }
            });

            viewHolder.containerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onPositionClicked(item);
                    }
                }
            });

            // The close buttons may be absent from the layout, in which case findViewById left the
            // field null. The null checks skip them then.
            if (viewHolder.closeNowButton != null) {
                viewHolder.closeNowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onCloseNowClicked(item, position);
                        }
                    }
                });
            }
            if (viewHolder.closeOptionsButton != null) {
                // When enabled, the button only gets a listener and keeps the visibility set in
                // the layout. When disabled, it is hidden.
                if (closeActionsEnabled) {
                    viewHolder.closeOptionsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                listener.onCloseOptionsClicked(item, position);
                            }
                        }
                    });
                }
                else {
                    viewHolder.closeOptionsButton.setVisibility(View.GONE);
                }
            }
            if (viewHolder.closeOptionsDetailButton != null) {
                // The detail button follows the same flag and rule as the close-options button
                // above.
                if (closeActionsEnabled) {
                    viewHolder.closeOptionsDetailButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                listener.onCloseOptionsDetailClicked(item, position);
                            }
                        }
                    });
                } else {
                    viewHolder.closeOptionsDetailButton.setVisibility(View.GONE);
                }
            }
        }
        catch (Exception ex) {}
    }

    // Draws order, entry, mark and liquidation prices as limit lines on the right axis
    private void drawLimitLines(OpenPositionResponse item, RecyclerView.ViewHolder holder) {
        // This draws one dashed line per order, a solid line at getLimit() coloured by isBuy(), a dashed
        // line at getCurrentPrice(), and a solid line at getLiquidationPrice(), all on the right axis.
        if (item == null || holder == null)
            return;
        // Returns early without drawing when the layout has no chart view.
        try {
            PositionViewHolder viewHolder = (PositionViewHolder) holder;
            LineChart chart = viewHolder.priceChart;
            if (chart == null)
                return;
            AxisBase rightAxis = chart.getAxisRight();
            // Clear the old lines first. Holders are recycled, and this method runs from
            // bindOrders, bindChart and onBindViewHolder, so without the clear, lines
            // from earlier calls or from a previous position would pile up on the axis.
            rightAxis.removeAllLimitLines();
            // One variable is reused for every order line, the entry line and the liquidation
            // line. Each line is added to the axis before the variable is reassigned.
            LimitLine ll = null;
            ArrayList orders = item.getOpenOrders();
            if (orders != null) {
                for (Iterator it = orders.iterator(); it.hasNext();) {
                    OpenOrderResponse order = (OpenOrderResponse) it.next();
                    // Each order has its own try, so one order that fails to convert drops only
                    // its own line. The entry, getCurrentPrice() and getLiquidationPrice() lines are still drawn.
                    try {
                        // The cast to float keeps about seven significant digits, so a price such
                        // as 0.123456789 is drawn at about 0.12345679.
                        float price = (float) order.getLimit();
                        // getStopPrice() replaces getLimit() as the line's price only when it is strictly positive.
                        // A zero or negative getStopPrice() keeps the getLimit() price.
                        if (order.getStopPrice() > 0) {
                            price = (float)order.getStopPrice();
                        }
                        ll = new LimitLine(price);
                        // Order line colours come from colour resources through ResourceUtils,
                        // while the entry and price lines use theme attributes.
                        if (order.isBuy()) {
                            ll.setLineColor(ResourceUtils.getColor(context, R.color.positive_green));
                        } else {
                            ll.setLineColor(ResourceUtils.getColor(context, R.color.negative_red));
                        }
                        // Dashes are 6 units drawn and 12 units skipped, starting at phase 0. The
                        // current-price line uses the same dash pattern.
                        ll.enableDashedLine(6f, 12f, 0f);
                        ll.setLineWidth(1f);
                        rightAxis.addLimitLine(ll);
                    }
                    catch (Exception ex) {
                        // ignore
                    }
                }
            }
            // The entry line is solid, which sets it apart from the dashed order and getCurrentPrice() lines.
            float entryPrice = (float) item.getLimit();
            // The entry line is green for a long and red for a short, matching the side label.
            ll = new LimitLine(entryPrice);
            if (item.isBuy()) {
                ll.setLineColor(FormatUtils.resolveThemeColor(context, R.attr.positiveGreen));
            } else {
                ll.setLineColor(FormatUtils.resolveThemeColor(context, R.attr.negativeRed));
            }
            ll.setLineWidth(1f);
            rightAxis.addLimitLine(ll);

            float lastPriceFloat = (float) item.getCurrentPrice();
            // A separate variable holds the current-price line. It is dashed and uses the progress
            // mark theme colour.
            LimitLine ll2 = new LimitLine(lastPriceFloat);
            ll2.setLineColor(FormatUtils.resolveThemeColor(context, R.attr.progressMarkColor));
            ll2.setLineWidth(1f);
            ll2.enableDashedLine(6f, 12f, 0f);
            rightAxis.addLimitLine(ll2);

            float liquidationPrice = (float) item.getLiquidationPrice();
            // The liquidation line is solid, in the liquidation theme colour, and drawn last.
            ll = new LimitLine(liquidationPrice);
            ll.setLineColor(FormatUtils.resolveThemeColor(context, R.attr.progressLiqColor));
            ll.setLineWidth(1f);
            rightAxis.addLimitLine(ll);

            // Repaints the chart so the newly added limit lines appear without waiting for another
            // layout pass.
            chart.invalidate();
        }
        catch (Exception ex) {}
    }

    /**
     * Looks up all row views once per holder, so binds never search the layout again. Any field
     * whose id is missing from the layout stays null.
     */
    public static class PositionViewHolder extends RecyclerView.ViewHolder {
        public View containerView;
        public TextView typeLabel;
        public TextView marketTitle;
        public TextView tradingMarketTitle;
        public ImageView marketIcon;
        public TextView marketTag;
        public TextView leverageButton;
        public TextView leverageType;
        public View priceChartContainer;
        /**
         * Unlike the other fields this one is package-private, but the adapter can still reach it
         * as its enclosing class.
         */
        LineChart priceChart;
        public TextView chartLoadingText;
        public TextView sizeCurrency;
        public TextView sizeValue;
        public TextView positionValueCurrency;
        public TextView positionValueValue;
        public TextView entryCurrency;
        public TextView entryValue;
        public ViewGroup lastView;
        public TextView lastLabel;
        public TextView lastCurrency;
        public ImageView lastValueIncrInd;
        public TextView lastValue;
        public TextView positionMarkCurrency;
        public ImageView positionMarkIncrInd;
        public TextView positionMarkValue;
        public TextView liquidationCurrency;
        public TextView liquidationValue;
        public TextView upnlCurrency;
        public TextView upnlValue;
        public TextView roeValue;
        public TextView fiatRateValue;
        public TextView fiatRateSymbol;
        public TextView positionMarginCurrency;
        public TextView positionMarginValue;
        public ViewGroup marginRatioView;
        public TextView marginRatioValue;
        public TextView showAddMarginButton;
        public TextView showOrdersButton;
        public TextView noOrdersText;
        public TextView closeNowButton;
        public TextView closeOptionsButton;
        public TextView hideCloseOptionsButton;
        public TextView closeButton;
        public TextView closeOptionsDetailButton;
        public PositionViewHolder(View itemView) {
            super(itemView);
            // containerView is kept as a plain View because it only receives the row click
            // listener.
            this.containerView = itemView.findViewById(R.id.containerView);
            this.typeLabel = (TextView)itemView.findViewById(R.id.typeLabel);
            this.marketTitle = (TextView)itemView.findViewById(R.id.marketTitle);
            this.tradingMarketTitle = (TextView) itemView.findViewById(R.id.tradingMarketTitle);
            this.marketIcon = (ImageView)itemView.findViewById(R.id.marketIcon);
            this.marketTag = (TextView)itemView.findViewById(R.id.marketTag);
            this.leverageButton = (TextView)itemView.findViewById(R.id.leverageButton);
            this.leverageType = (TextView)itemView.findViewById(R.id.leverageType);
            this.priceChartContainer = itemView.findViewById(R.id.priceChartContainer);
            // The chart is cast to LineChart, so the priceChart id must refer to a LineChart in
            // the row layout.
            this.priceChart = (LineChart)itemView.findViewById(R.id.priceChart);
            this.chartLoadingText = (TextView)itemView.findViewById(R.id.chartLoadingText);
            this.sizeCurrency = (TextView)itemView.findViewById(R.id.sizeCurrency);
            this.sizeValue = (TextView)itemView.findViewById(R.id.sizeValue);
            this.positionValueCurrency = (TextView)itemView.findViewById(R.id.positionValueCurrency);
            this.positionValueValue = (TextView)itemView.findViewById(R.id.positionValueValue);
            this.entryCurrency = (TextView)itemView.findViewById(R.id.entryCurrency);
            this.entryValue = (TextView)itemView.findViewById(R.id.entryValue);
            this.lastView = (ViewGroup)itemView.findViewById(R.id.lastView);
            this.lastLabel = (TextView)itemView.findViewById(R.id.lastLabel);
            this.lastCurrency = (TextView)itemView.findViewById(R.id.lastCurrency);
            this.lastValueIncrInd = (ImageView)itemView.findViewById(R.id.lastValueIncrInd);
            this.lastValue = (TextView)itemView.findViewById(R.id.lastValue);
            this.positionMarkCurrency = (TextView)itemView.findViewById(R.id.positionMarkCurrency);
            this.positionMarkIncrInd = (ImageView)itemView.findViewById(R.id.positionMarkIncrInd);
            this.positionMarkValue = (TextView)itemView.findViewById(R.id.positionMarkValue);
            this.liquidationCurrency = (TextView)itemView.findViewById(R.id.liquidationCurrency);
            this.liquidationValue = (TextView)itemView.findViewById(R.id.liquidationValue);
            this.upnlCurrency = (TextView)itemView.findViewById(R.id.upnlCurrency);
            this.upnlValue = (TextView)itemView.findViewById(R.id.upnlValue);
            this.roeValue = (TextView)itemView.findViewById(R.id.roeValue);
            this.fiatRateValue = (TextView)itemView.findViewById(R.id.fiatRateValue);
            this.fiatRateSymbol = (TextView)itemView.findViewById(R.id.fiatRateSymbol);
            this.positionMarginCurrency = (TextView)itemView.findViewById(R.id.positionMarginCurrency);
            this.positionMarginValue = (TextView)itemView.findViewById(R.id.positionMarginValue);
            this.marginRatioView = (ViewGroup)itemView.findViewById(R.id.marginRatioView);
            this.marginRatioValue = (TextView)itemView.findViewById(R.id.marginRatioValue);
            this.showAddMarginButton = (TextView)itemView.findViewById(R.id.showAddMarginButton);
            this.showOrdersButton = (TextView)itemView.findViewById(R.id.showOrdersButton);
            this.noOrdersText = (TextView)itemView.findViewById(R.id.noOrdersText);
            this.closeNowButton = (TextView)itemView.findViewById(R.id.closeNowButton);
            this.closeOptionsButton = (TextView)itemView.findViewById(R.id.closeOptionsButton);
            this.hideCloseOptionsButton = (TextView)itemView.findViewById(R.id.hideCloseOptionsButton);
            this.closeButton = (TextView)itemView.findViewById(R.id.closeButton);
            this.closeOptionsDetailButton = (TextView)itemView.findViewById(R.id.closeOptionsDetailButton);
        }
    }
}
