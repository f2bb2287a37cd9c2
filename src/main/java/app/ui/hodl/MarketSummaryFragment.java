/*
 * Lists the market summaries of the current trading mode, each with its last price and its value
 * in the chosen base currency. A spinner picks the base currency, which SummaryPresenter stores.
 * Each change and each onStart runs load, which waits for the market rules, fetches the summaries
 * through OrdersInteractor and has the presenter value them. A generation counter lets only the
 * latest fetch fill the list.
 */
package app.ui.hodl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;

import java.util.ArrayList;
import java.util.Arrays;

import app.melsatra.SummaryPresenter;
import app.orders.OrdersInteractor;
import app.util.FormatUtils;
import base.BaseFragment;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import settings.AppSettings;

/**
 * The market summaries of the selected trading mode, each valued through the user's base currency, which the user
 * picks here. SummaryPresenter values them and keeps the base currency; OrdersInteractor loads the summaries.
 */
public class MarketSummaryFragment extends BaseFragment {
    private SummaryPresenter presenter;
    private OrdersInteractor interactor;
    private ArrayAdapter<String> adapter;
    /**
     * Counts summary fetches; a result is shown only if no later fetch has started since it began.
     */
    private int loadGeneration;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_market_summary);
        presenter = new SummaryPresenter(AndroidSchedulers.mainThread(), Schedulers.io(), requireContext());
        interactor = new OrdersInteractor(AndroidSchedulers.mainThread(), Schedulers.io(), requireContext());
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        ((ListView) view.findViewById(R.id.smList)).setAdapter(adapter);

        final ArrayList<String> currencies = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.base_currencies)));
        Spinner base = view.findViewById(R.id.smBase);
        ArrayAdapter<String> bases = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, currencies);
        bases.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        base.setAdapter(bases);
        // indexOf gives -1 when the stored base is not in the array, and Math.max then falls back
        // to the first entry.
        base.setSelection(Math.max(0, currencies.indexOf(presenter.getBaseCurrency())), false);
        base.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View item, int position, long id) {
                // Skips a reload when the selection already equals the stored base. After the -1
                // fallback the first entry differs, so it is stored and loaded.
                if (!currencies.get(position).equals(presenter.getBaseCurrency())) {
                    presenter.setBaseCurrency(currencies.get(position));
                    load();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        load();
    }

    @Override
    public void onDestroyView() {
        // Drops the interactor's pending subscriptions together with the view.
        interactor.clearSubscriptions();
        super.onDestroyView();
    }

    private void load() {
        // The summaries keep only the symbols whose market rules are loaded, so the markets come first.
        interactor.checkMarkets((markets, marketsError) -> fetchSummaries());
    }

    private void fetchSummaries() {
        // Example: a fetch for USD takes generation 1; the user picks EUR and a second fetch takes
        // 2; when the USD result arrives, 1 != 2, so it is dropped.
        final int generation = ++loadGeneration;
        // Captured now, so rows are labelled with the currency they were valued in even if the
        // user changes it while the fetch runs.
        final String currency = presenter.getBaseCurrency();
        interactor.fetchOpenOrdersDefault(AppSettings.getInstance(requireContext()).getTradingMode(), false,
                (items, error) -> presenter.applyBtcValues(currency, items, (valued, valueError) -> {
                    // isAdded guards getString and the adapter once the fragment has left its
                    // activity.
                    if (!isAdded() || generation != loadGeneration) {
                        return;
                    }
                    ArrayList<String> rows = new ArrayList<>();
                    for (MarketSummaryItem item : (ArrayList<MarketSummaryItem>) valued) {
                        rows.add(getString(R.string.market_summary_row, item.getSymbol(),
                                FormatUtils.formatDefaultDecimal(item.getLast()), FormatUtils.formatDefaultDecimal(item.getFiatValue()),
                                currency));
                    }
                    // The list is replaced, not merged.
                    adapter.clear();
                    adapter.addAll(rows);
                }));
    }
}
