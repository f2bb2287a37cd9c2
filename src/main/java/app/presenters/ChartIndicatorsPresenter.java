/*
 * Keeps a chart's indicator list and its period and type choices in step between CandleRepository,
 * UserSettings and a MarketCallback view. onStart copies the stored indicators into the shared
 * indicators list and reads the saved period and type indexes. It maps those indexes to
 * ChartOptions values and sends everything to the view through onTickerReceived. Later add, update
 * and remove calls edit that same list, save it back with saveIndicators, and resend the chart
 * state through updateChart. periodValue and typeValue are set only in loadData, setPeriod and
 * setType, so an updateChart before onStart passes them as null.
 */
package app.presenters;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvelio.forbittrex.modules.newcharts.domain.model.ChartIndicatorItem;

import java.util.ArrayList;

import base.BaseRxPresenter;
import billing.UserSettings;
import app.trading.callbacks.MarketCallback;
import candles.CandleRepository;
import navigation.NavigationHelper;
import util.chart.ChartOptions;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ChartIndicatorsPresenter extends BaseRxPresenter {

    protected Context context;
    protected AppCompatActivity activity;
    private UserSettings helper;

    private MarketCallback view;

    private CandleRepository indicatorStore;
    /**
     * Working copy of the indicators. loadData and loadListData replace its contents from the
     * store; add, update and remove edit it in place before saving it.
     */
    ArrayList<ChartIndicatorItem> indicators;

    private String market;
    private String baseCurrency;
    private String quoteCurrency;

    /**
     * Read from UserSettings.isEnabled in loadData and passed unchanged in every onTickerReceived
     * call.
     */
    private boolean enabled = false;

    /**
     * The period fields and the type fields follow one pattern: a label list for the view, the
     * selected index kept in UserSettings, and the ChartOptions value at that index.
     */
    private ArrayList periodLabels;
    private int periodIndex;
    private String periodValue;

    private ArrayList typeLabels;
    private int typeIndex;
    private String typeValue;


    public ChartIndicatorsPresenter(MarketCallback callback, Context context, AppCompatActivity activity, String market, String baseCurrency, String quoteCurrency) {
        super(AndroidSchedulers.mainThread(), Schedulers.io());

        this.view = callback;
        this.context = context;
        this.activity = activity;

        this.market = market;
        this.baseCurrency = baseCurrency;
        this.quoteCurrency = quoteCurrency;
        helper = new UserSettings(AndroidSchedulers.mainThread(), Schedulers.io(), context);

        indicatorStore = new CandleRepository(AndroidSchedulers.mainThread(), Schedulers.io(), context);

        indicators = new ArrayList<ChartIndicatorItem>();
    }



    private void loadData() {
        view.onBegin();
        ArrayList indicatorItems = indicatorStore.getIndicators();
        indicators.clear();
        indicators.addAll(indicatorItems);

        enabled = helper.isEnabled();

        periodIndex = helper.getPeriodIndex();
        periodLabels = new ArrayList();
        for (String label : ChartOptions.periodLabels) {
            periodLabels.add(label);
        }
        // The saved periodIndex must be a valid index of ChartOptions.periodValues; an
        // out-of-range value throws ArrayIndexOutOfBoundsException here, and typeIndex works the
        // same way below.
        periodValue = ChartOptions.periodValues[periodIndex];
        view.onOrdersAdded(periodLabels, periodIndex);

        typeIndex = helper.getTypeIndex();
        typeLabels = new ArrayList();
        for (String label : ChartOptions.typeLabels) {
            typeLabels.add(label);
        }
        typeValue = ChartOptions.typeValues[typeIndex];
        view.onTradesAdded(typeLabels, typeIndex);

        // The pair string comes from the repository, built from the market, base and quote given
        // to the constructor.
        String pair = indicatorStore.buildSymbol(market, baseCurrency, quoteCurrency);

        view.onTickerReceived(market, baseCurrency, pair, indicators, periodValue, typeValue, enabled);
    }

    public void onStart() {
        loadData();
    }

    public void onStop() {

    }

    /**
     * Reloads only the indicator list section, not the chart settings that onStart sends.
     */
    public void onResume() {

        onAdd();

    }

    public void onPause() {

    }

    public void onDestroy() {

    }

    /**
     * Reads getSavedIndicators rather than getIndicators and passes that list to onBidsLoaded.
     */
    private void loadItemDetails() {
        ArrayList indicatorItems = indicatorStore.getSavedIndicators();

        view.onBidsLoaded(indicatorItems);
    }

    private void loadListData() {
        ArrayList indicatorItems = indicatorStore.getIndicators();
        indicators.clear();
        indicators.addAll(indicatorItems);

        // The view receives a copy, so later edits to indicators do not change the list it already
        // holds.
        ArrayList itemDetails = new ArrayList(indicators);
        view.onAsksLoaded(itemDetails);

        // An empty list triggers onLoginRequired and a non-empty one triggers onRefreshed;
        // removeIndicator uses the same split.
        if (itemDetails.isEmpty()) {
            view.onLoginRequired();
        } else {
            view.onRefreshed();
        }
    }

    private void onDataLoaded() {
        view.onReady();
        loadItemDetails();
    }

    private void onAdd() {
        view.onPaused();
        loadListData();
    }

    private void updateChart() {

        String pair = indicatorStore.buildSymbol(market, baseCurrency, quoteCurrency);

        view.onTickerReceived(market, baseCurrency, pair, indicators, periodValue, typeValue, enabled);
    }

    private void publishOnEmpty() {
        view.onEmpty();
    }

    private void publishOnStopLoading() {
        view.onStopLoading();
    }

    /**
     * INDICATORS
     */

    public void onRemoveAll() {
        // Removes nothing itself: it signals onReady and then sends the saved indicator list
        // through loadItemDetails.
        onDataLoaded();
    }

    /**
     * A null item does nothing. Otherwise the steps run in order: enable and append the item, save
     * the whole list, reread it from the store with loadListData, resend the chart, and publish
     * onEmpty last. Names are not compared, so adding the same name twice stores two entries.
     */
    public void addIndicator(ChartIndicatorItem indicatorItem) {
        if (indicatorItem != null) {

            indicatorItem.setEnabled(true);

            indicators.add(indicatorItem);

            indicatorStore.saveIndicators(indicators);

            loadListData();

            updateChart();

            publishOnEmpty();
        }
    }

    public void onSaved() {
        publishOnEmpty();
    }

    public void onCancel() {
        publishOnStopLoading();
    }

    /**
     * Finds the first item whose name matches the argument's name ignoring case, copies only its
     * enabled flag and redraws. With no match nothing changes, but the list is still saved.
     */
    public void updateIndicator(ChartIndicatorItem indicatorItem) {
        if (indicatorItem != null) {

            for (ChartIndicatorItem item : indicators) {

                if (item.getName().equalsIgnoreCase(indicatorItem.getName())) {
                    item.setEnabled(indicatorItem.isEnabled());
                    updateChart();
                    break;
                }
            }

            indicatorStore.saveIndicators(indicators);
        }
    }

    /**
     * Removing inside the for-each works only because break leaves the loop at once; iterating on
     * after remove would throw ConcurrentModificationException.
     */
    public void removeIndicator(ChartIndicatorItem indicatorItem) {
        if (indicatorItem != null) {

            for (ChartIndicatorItem item : indicators) {

                if (item.getName().equalsIgnoreCase(indicatorItem.getName())) {
                    indicators.remove(item);
                    indicatorStore.saveIndicators(indicators);
                    break;
                }
            }

            // The redraw depends on the argument's enabled flag, not on the removed item's, so
            // passing a disabled item skips updateChart.
            if (indicatorItem.isEnabled()) {
                updateChart();
            }

            // Same empty and non-empty split as loadListData, but the list itself is not resent to
            // the view.
            if (indicators != null && !indicators.isEmpty()) {
                view.onRefreshed();
            } else {
                view.onLoginRequired();
            }
        }
    }

    public void openInBrowser() {
        String line1 = "https://www.tradingview.com/symbols/Bitget-";

        // Base and quote are joined with no separator, so base "BTC" and quote "USDT" append
        // "BTCUSDT" to the fixed prefix.
        String pair = baseCurrency + quoteCurrency;

        line1 += pair;

        NavigationHelper.openUrl(activity, line1);
    }


    /**
     * A call with the current index is ignored. A new index is saved, mapped to its ChartOptions
     * value and redrawn. The index is not range-checked, so it must lie within periodValues.
     */
    public void setPeriod(int selected) {
        if (selected != periodIndex) {

            periodIndex = selected;
            helper.setPeriodIndex(selected);
            periodValue = ChartOptions.periodValues[selected];
            updateChart();
        }
    }

    /**
     * Mirrors setPeriod for the chart type, using ChartOptions.typeValues.
     */
    public void setType(int selected) {
        if (selected != typeIndex) {

            typeIndex = selected;
            helper.setTypeIndex(selected);
            typeValue = ChartOptions.typeValues[selected];
            updateChart();
        }
    }
}
