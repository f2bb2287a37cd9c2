package app.ui.analysis;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.LastTradeItem;

import java.util.ArrayList;
import java.util.Locale;

import app.presenters.AutoRefreshAlertsPresenter;
import app.trading.callbacks.ListCallback;
import base.BaseFragment;
import billing.UserSettings;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The recent trades of the user's default market in the selected trading mode, refreshed every 3 seconds, prices
 * and quantities shown with the market's decimals. AutoRefreshAlertsPresenter drives it.
 */
public class RecentTradesFragment extends BaseFragment implements ListCallback {
    private AutoRefreshAlertsPresenter presenter;
    private TextView titleView;
    private TextView statusView;
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_recent_trades);
        titleView = view.findViewById(R.id.rtTitle);
        statusView = view.findViewById(R.id.rtStatus);
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        ((ListView) view.findViewById(R.id.rtList)).setAdapter(adapter);
        // The market the pair is priced in ("USDT"), its coin ("BTC") and the trading mode ("EXCHANGE").
        UserSettings settings = new UserSettings(AndroidSchedulers.mainThread(), Schedulers.io(), requireContext());
        presenter = new AutoRefreshAlertsPresenter(this, requireContext(), requireActivity(),
                settings.getDefaultQuote(), settings.getDefaultMarket(), settings.getDefaultExchange());
        view.findViewById(R.id.rtRefresh).setOnClickListener(v -> presenter.onRefreshClicked());
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        presenter.onTick();
        presenter.onStartRefresh();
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

    /** A load is about to start. */
    @Override
    public void onEmpty() {
        statusView.setText("");
    }

    @Override
    public void onLoading() {
        if (adapter.isEmpty()) {
            statusView.setText(R.string.recent_trades_loading);
        }
    }

    /** A manual refresh: the list starts over. */
    @Override
    public void onClear() {
        adapter.clear();
    }

    /** An answer came: the market's decimals are read again for the next one. */
    @Override
    public void onRefresh() {
        statusView.setText("");
        presenter.onTick();
    }

    @Override
    public void onRetry() {
        statusView.setText(R.string.recent_trades_error);
    }

    @Override
    public void onDismiss() {
        statusView.setText(R.string.recent_trades_empty);
    }

    /** The trades, with the pair and the market's quantity and price decimals. */
    @Override
    public void onItemsShown(ArrayList items, String market, String coin, int quantityDecimals, int priceDecimals) {
        titleView.setText(getString(R.string.recent_trades_title, coin, market));
        ArrayList<String> rows = new ArrayList<>();
        if (items != null) {
            for (LastTradeItem trade : (ArrayList<LastTradeItem>) items) {
                rows.add(String.format(Locale.US, "%s  %." + priceDecimals + "f  %." + quantityDecimals + "f  %s",
                        getString(trade.isBuy() ? R.string.recent_trades_buy : R.string.recent_trades_sell),
                        trade.getPrice(), trade.getAmount(), DateFormat.format("HH:mm:ss", trade.getTimestamp())));
            }
        }
        adapter.clear();
        adapter.addAll(rows);
    }
}
