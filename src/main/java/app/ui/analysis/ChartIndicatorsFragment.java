/*
 * Shows a chart summary, the indicator list and the period and type pickers, and passes every user
 * action to ChartIndicatorsPresenter, which answers through the MarketCallback methods. The
 * presenter is built in onCreateView from the user's settings and is told of each lifecycle step.
 * Its callbacks fill the two spinners, rebuild the summary text and the indicator rows, toggle the
 * empty notice and clear the name field. The screen keeps no indicator list of its own:
 * onAsksLoaded and onBidsLoaded both redraw all rows from whatever list the presenter sends.
 */
package app.ui.analysis;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.newcharts.domain.model.ChartIndicatorItem;

import java.util.ArrayList;

import app.presenters.ChartIndicatorsPresenter;
import app.trading.callbacks.MarketCallback;
import base.BaseFragment;
import billing.UserSettings;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The chart of the user's default pair as TradingView draws it: its period and type, and the indicators on it,
 * which the user adds, shows or hides, and removes. ChartIndicatorsPresenter drives it.
 */
public class ChartIndicatorsFragment extends BaseFragment implements MarketCallback {
    /**
     * Created anew in each onCreateView and released in onDestroyView, so it lives as long as this
     * view does.
     */
    private ChartIndicatorsPresenter presenter;
    private TextView chartView;
    private Spinner periodSpinner;
    private Spinner typeSpinner;
    private EditText nameInput;
    private TextView emptyView;
    private LinearLayout listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_chart_indicators);
        chartView = view.findViewById(R.id.ciChart);
        periodSpinner = view.findViewById(R.id.ciPeriod);
        typeSpinner = view.findViewById(R.id.ciType);
        nameInput = view.findViewById(R.id.ciName);
        emptyView = view.findViewById(R.id.ciEmpty);
        listView = view.findViewById(R.id.ciList);
        // The user's default pair: the market it is priced in ("USDT") and the coin ("BTC").
        UserSettings settings = new UserSettings(AndroidSchedulers.mainThread(), Schedulers.io(), requireContext());
        presenter = new ChartIndicatorsPresenter(this, requireContext(), (AppCompatActivity) requireActivity(),
                settings.getDefaultQuote(), settings.getDefaultMarket(), settings.getDefaultQuote());
        // The name is trimmed and a blank one is dropped, so typing only spaces adds nothing; a
        // new indicator always starts shown.
        view.findViewById(R.id.ciAdd).setOnClickListener(v -> {
            String name = nameInput.getText().toString().trim();
            if (!name.isEmpty()) {
                presenter.addIndicator(new ChartIndicatorItem(name, true));
            }
        });
        view.findViewById(R.id.ciCancel).setOnClickListener(v -> presenter.onCancel());
        view.findViewById(R.id.ciTradingView).setOnClickListener(v -> presenter.openInBrowser());
        // Both spinners report only a position, which indexes into the label list the presenter
        // sent through onOrdersAdded or onTradesAdded.
        periodSpinner.setOnItemSelectedListener(new Selection() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View item, int position, long id) {
                presenter.setPeriod(position);
            }
        });
        typeSpinner.setOnItemSelectedListener(new Selection() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View item, int position, long id) {
                presenter.setType(position);
            }
        });
        return view;
    }

    /**
     * Supplies a no-op onNothingSelected so that each anonymous listener only has to override
     * onItemSelected.
     */
    private abstract static class Selection implements AdapterView.OnItemSelectedListener {
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Presenter hooks run after the framework's on the way up and before them on the way down
        // (onPause, onStop, onDestroyView), so the presenter starts after the fragment and stops
        // before it.
        presenter.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.onResume();
    }

    @Override
    public void onPause() {
        presenter.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        presenter.onStop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        presenter.onDestroy();
        super.onDestroyView();
    }

    /**
     * Replaces the spinner's adapter with a new one over the labels, then selects the given index
     * without animation.
     */
    private void fill(Spinner spinner, ArrayList labels, int selected) {
        ArrayAdapter<Object> adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(selected, false);
    }

    /** Period labels and the selected one. */
    @Override
    public void onOrdersAdded(ArrayList labels, int selected) {
        fill(periodSpinner, labels, selected);
    }

    /** Chart type labels and the selected one. */
    @Override
    public void onTradesAdded(ArrayList labels, int selected) {
        fill(typeSpinner, labels, selected);
    }

    /** The chart to draw: the pair's TradingView symbol, its period and type, and the indicators shown on it. */
    @Override
    public void onTickerReceived(String market, String baseCurrency, String pair, ArrayList indicators, String period,
                                 String type, boolean enabled) {
        // Example: with RSI on, MACD off and enabled true, the second line lists only "RSI"; with
        // enabled false, the premium notice replaces the names whatever their state.
        StringBuilder text = new StringBuilder(getString(R.string.chart_summary, pair, period, type));
        ArrayList<String> shown = new ArrayList<>();
        // The raw list must hold ChartIndicatorItem objects, or the loop throws
        // ClassCastException.
        for (ChartIndicatorItem item : (ArrayList<ChartIndicatorItem>) indicators) {
            if (item.isEnabled()) {
                shown.add(item.getName());
            }
        }
        // With no indicator switched on, TextUtils.join returns "", so the indicators line carries
        // no names.
        text.append('\n').append(enabled ? getString(R.string.chart_summary_indicators, TextUtils.join(", ", shown))
                : getString(R.string.chart_indicators_premium));
        chartView.setText(text);
    }

    /** The indicators on the chart. */
    @Override
    public void onAsksLoaded(ArrayList indicators) {
        showIndicators(indicators);
    }

    /** The saved indicators. */
    @Override
    public void onBidsLoaded(ArrayList indicators) {
        showIndicators(indicators);
    }

    private void showIndicators(ArrayList indicators) {
        // Each call rebuilds every row, so the listeners on the old rows go away with them.
        listView.removeAllViews();
        for (final ChartIndicatorItem item : (ArrayList<ChartIndicatorItem>) indicators) {
            // The list is passed as parent only for layout params; addView below does the
            // attaching.
            View row = getLayoutInflater().inflate(R.layout.chart_indicator_row, listView, false);
            CheckBox shown = row.findViewById(R.id.ciRowShown);
            shown.setText(item.getName());
            shown.setChecked(item.isEnabled());
            // A toggle sends a new item with the same name and the new state; the item this row
            // was built from keeps its old flag.
            shown.setOnCheckedChangeListener((button, checked) ->
                    presenter.updateIndicator(new ChartIndicatorItem(item.getName(), checked)));
            row.findViewById(R.id.ciRowRemove).setOnClickListener(v -> {
                // The row leaves the list at once, before the presenter answers, and the presenter
                // gets the original item.
                listView.removeView(row);
                presenter.removeIndicator(item);
            });
            listView.addView(row);
        }
    }

    /** No indicators on the chart. */
    @Override
    public void onLoginRequired() {
        emptyView.setVisibility(View.VISIBLE);
    }

    /** Some indicators on the chart. */
    @Override
    public void onRefreshed() {
        emptyView.setVisibility(View.GONE);
    }

    /** An indicator was added: the name field is ready for the next one. */
    @Override
    public void onEmpty() {
        nameInput.setText("");
    }

    /** Adding was cancelled. */
    @Override
    public void onStopLoading() {
        nameInput.setText("");
    }

    // Loading marks the presenter sends around its work; this screen loads synchronously and shows none.
    @Override
    public void onBegin() {
    }

    @Override
    public void onPaused() {
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onLoaded() {
    }

    @Override
    public void onFinished() {
    }
}
