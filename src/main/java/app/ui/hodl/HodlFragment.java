package app.ui.hodl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.backup.domain.model.HodlBackupItem;
import com.zalvelio.forbittrex.modules.markets.domain.model.HodlItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.melsatra.HodlPresenter;
import app.orders.OrdersInteractor;
import app.util.FormatUtils;
import base.BaseFragment;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import settings.AppSettings;

/**
 * The holdings the user tracks by hand in the selected trading mode, valued at the market's last price with their
 * profit: add, update and remove them, sync them with the online copy, restore the backup. HodlPresenter does the work.
 */
public class HodlFragment extends BaseFragment {
    private HodlPresenter presenter;
    private OrdersInteractor markets;
    private EditText coinInput;
    private EditText marketInput;
    private EditText quantityInput;
    private EditText priceInput;
    private TextView statusView;
    private LinearLayout listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_hodl);
        coinInput = view.findViewById(R.id.hdCoin);
        marketInput = view.findViewById(R.id.hdMarket);
        quantityInput = view.findViewById(R.id.hdQuantity);
        priceInput = view.findViewById(R.id.hdPrice);
        statusView = view.findViewById(R.id.hdStatus);
        listView = view.findViewById(R.id.hdList);
        presenter = new HodlPresenter(AndroidSchedulers.mainThread(), Schedulers.io(), requireContext());
        markets = new OrdersInteractor(AndroidSchedulers.mainThread(), Schedulers.io(), requireContext());
        view.findViewById(R.id.hdAdd).setOnClickListener(v -> {
            // Only a market with loaded rules makes an item.
            String coin = coinInput.getText().toString().trim().toUpperCase(Locale.ROOT);
            String market = marketInput.getText().toString().trim().toUpperCase(Locale.ROOT);
            // Margin pairs are spot markets; the item is filed under the mode the screen lists.
            String mode = mode();
            ExchangeInfoItem info = markets.getExchangeInfo(coin + market, "MARGIN".equals(mode) ? "EXCHANGE" : mode);
            if (info == null) {
                statusView.setText(getString(R.string.hodl_not_added, coin, market));
                return;
            }
            double[] amounts = typedAmounts();
            if (amounts == null) {
                return;
            }
            presenter.createItem(info.getMarket(), info.getTradingMarket(), amounts[0], amounts[1], "Bitget", new Date(), mode);
            refresh();
        });
        view.findViewById(R.id.hdSync).setOnClickListener(v -> presenter.loadItems(mode(), this::value));
        view.findViewById(R.id.hdRestore).setOnClickListener(v ->
                presenter.restoreBackup(new HodlBackupItem(mode()), error -> {
                    statusView.setText(error == null ? R.string.hodl_restored : R.string.hodl_restore_failed);
                    refresh();
                }));
        return view;
    }

    private String mode() {
        return AppSettings.getInstance(requireContext()).getTradingMode();
    }

    /** The quantity and buy price typed in the form; null, with the screen saying so, unless both are numbers above zero. */
    private double[] typedAmounts() {
        double quantity = number(quantityInput);
        double price = number(priceInput);
        if (!(quantity > 0 && price > 0)) { // number() reads unreadable text as 0
            statusView.setText(R.string.hodl_not_a_number);
            return null;
        }
        return new double[]{quantity, price};
    }

    private static double number(EditText input) {
        try {
            return Double.parseDouble(input.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The items are valued from the market summaries, which hold only the markets whose rules are loaded.
        markets.checkMarkets((loaded, error) -> {
            if (isAdded()) {
                refresh();
            }
        });
    }

    @Override
    public void onDestroyView() {
        presenter.dispose();
        super.onDestroyView();
    }

    /** The stored items, shown at once and again once valued. */
    private void refresh() {
        value(presenter.getItems(mode()));
    }

    private void value(ArrayList items) {
        show(items);
        presenter.calculateValues(items, mode(), (valued, error) -> {
            if (isAdded()) {
                show(valued);
            }
        });
    }

    private void show(ArrayList items) {
        listView.removeAllViews();
        if (items == null) {
            return;
        }
        for (final HodlItem item : (ArrayList<HodlItem>) items) {
            View row = getLayoutInflater().inflate(R.layout.hodl_item_row, listView, false);
            ((TextView) row.findViewById(R.id.hdRowText)).setText(getString(R.string.hodl_row, item.getQuoteCurrency(),
                    item.getBaseCurrency(), item.getCoinName() != null ? item.getCoinName() : item.getQuoteCurrency(),
                    FormatUtils.formatDefaultDecimal(item.getQuantity()), FormatUtils.formatDefaultDecimal(item.getBuyPrice()),
                    FormatUtils.formatDefaultDecimal(item.getCurrentPrice()), FormatUtils.formatTwoDecimalsRaw(item.getProfitPercent()),
                    FormatUtils.formatDefaultDecimal(item.getProfitAmount())));
            // Update takes the quantity and buy price typed in the form.
            row.findViewById(R.id.hdRowUpdate).setOnClickListener(v -> {
                double[] amounts = typedAmounts();
                if (amounts == null) {
                    return;
                }
                item.setQuantity(amounts[0]);
                item.setBuyPrice(amounts[1]);
                presenter.updateItem(item);
                refresh();
            });
            row.findViewById(R.id.hdRowRemove).setOnClickListener(v -> {
                presenter.removeItem(item);
                refresh();
            });
            listView.addView(row);
        }
    }
}
