/*
 * Shows the open positions that OpenPositionPresenter loads and builds the close order for the one
 * picked. The fragment is the presenter's PositionOrderListener. The presenter pushes positions
 * into onOrdersUpdated, which refills the list behind PositionsAdapter, and pushes
 * ClosePositionRequest objects into the request field, which showRequest copies into the panel.
 * User taps go the other way, as calls on the presenter; typed fields are sent on the keyboard
 * action and again just before submitOrder. onViewCreated builds the views and the presenter
 * before any callback can use them. onResume, onPause and onDestroyView call the presenter's
 * restart, stop and onDestroy.
 */
package app.positions.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.settings.presentation.ui.fragment.SettingsRDV2Fragment;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ChartHistoryTickerItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ClosePositionRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import app.positions.presenter.OpenPositionPresenter;
import app.positions.presenter.OpenPositionPresenter.OrderMode;
import app.trading.listener.PositionOrderListener;
import app.util.AppConstants;
import host.PositionHost;
import settings.AppSettings;

/**
 * The close-position panel: the open positions (polled by {@link OpenPositionPresenter}) with a
 * mini chart of their last 24 hourly candles and their open orders, a search, close all, and for
 * the position picked the close order (market or limit, take profit or stop loss, trigger type,
 * price, amount, percent), its leverage and its margin.
 */
public class ClosePositionFragment extends Fragment implements PositionOrderListener {
    /**
     * Eight characters: sparkline uses index 0 for the lowest close and index 7 for the highest.
     */
    private static final String BARS = "\u2581\u2582\u2583\u2584\u2585\u2586\u2587\u2588";

    private OpenPositionPresenter presenter;
    /**
     * The adapter reads this list directly. It is refilled in place so the adapter keeps the same
     * list.
     */
    private final ArrayList<OpenPositionResponse> positions = new ArrayList<>();
    private PositionsAdapter adapter;
    /**
     * The presenter's latest close request. It stays null until the first one arrives, and
     * showRequest does nothing while it is null.
     */
    private ClosePositionRequest request;
    /**
     * Kept locally because showRequest uses it to decide the trigger rows and which price fills
     * the trigger field. Opening the panel resets it to CLOSE_POSITION.
     */
    private OrderMode mode = OrderMode.CLOSE_POSITION;
    private boolean refreshing;
    /**
     * Starts at -1 so that any real pick differs. Repeated selections, including the Spinner's
     * echo of a programmatic setSelection, are ignored.
     */
    private int leverageIndex = -1;
    /**
     * Formats with the app locale's separators; onViewCreated applies the pattern before any value
     * is shown.
     */
    private final DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);

    private View root;
    private TextView message;
    private EditText search;
    private View panel;
    private EditText priceInput;
    private EditText amountInput;
    private EditText triggerInput;
    private EditText leverageInput;
    private Spinner leverageOptions;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_close_position, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        root = view;
        // Up to eight decimals with no trailing zeros. For example, 2.0 shows as "2" and
        // 0.123456789 as "0.12345679".
        format.applyPattern("0.########");
        message = view.findViewById(R.id.positionsMessage);
        search = view.findViewById(R.id.positionsSearch);
        panel = view.findViewById(R.id.closePanel);
        priceInput = view.findViewById(R.id.closePriceInput);
        amountInput = view.findViewById(R.id.closeAmountInput);
        triggerInput = view.findViewById(R.id.triggerPriceInput);
        leverageInput = view.findViewById(R.id.leverageInput);
        leverageOptions = view.findViewById(R.id.leverageOptions);
        RecyclerView list = view.findViewById(R.id.positionsList);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new PositionsAdapter();
        list.setAdapter(adapter);
        Activity activity = requireActivity();
        // host stays null when the activity is not a PositionHost.
        PositionHost host = activity instanceof PositionHost ? (PositionHost) activity : null;
        boolean autoClose = AppSettings.getInstance(requireContext()).isAutoCloseEnabled();
        // This fragment is passed both as the fragment and as the listener; autoClose comes from
        // the settings.
        presenter = new OpenPositionPresenter(this, requireContext(), host, this, false, autoClose, null, null,
                false, null, null, false);
        bindActions();
        presenter.initFormats();
    }

    private void bindActions() {
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit sends the whole current search text.
                presenter.search(s.toString());
            }
        });
        click(R.id.closeAllButton, v -> presenter.showCloseAllConfirmation());
        click(R.id.closeModeButton, v -> {
            // The close mode is selected in the presenter first, then the panel is redrawn at once
            // with the stored request.
            presenter.selectClosePosition();
            mode = OrderMode.CLOSE_POSITION;
            showRequest();
        });
        click(R.id.takeProfitButton, v -> {
            // Take profit and stop loss only set the mode here; the panel redraws when the
            // presenter calls back with the request.
            mode = OrderMode.TAKE_PROFIT;
            presenter.selectTakeProfit();
        });
        click(R.id.stopLossButton, v -> {
            mode = OrderMode.STOP_LOSS;
            presenter.selectStopLoss();
        });
        click(R.id.marketButton, v -> presenter.selectMarketOrder());
        click(R.id.limitButton, v -> presenter.selectLimitOrder());
        click(R.id.markPriceButton, v -> presenter.selectMarkPrice());
        click(R.id.indexPriceButton, v -> presenter.selectIndexPrice());
        click(R.id.lastPriceButton, v -> presenter.selectLastPrice());
        click(R.id.priceDownButton, v -> presenter.stepPriceDown());
        click(R.id.priceUpButton, v -> presenter.stepPriceUp());
        click(R.id.triggerDownButton, v -> presenter.stepTakeProfitDown());
        click(R.id.triggerUpButton, v -> presenter.stepTakeProfitUp());
        click(R.id.amountDownButton, v -> presenter.stepAmountDown());
        click(R.id.amountUpButton, v -> presenter.stepAmountUp());
        // The four percent buttons pass 25, 50, 75 and 100 as whole numbers.
        click(R.id.percent25Button, v -> presenter.setAmountPercent(25));
        click(R.id.percent50Button, v -> presenter.setAmountPercent(50));
        click(R.id.percent75Button, v -> presenter.setAmountPercent(75));
        click(R.id.percent100Button, v -> presenter.setAmountPercent(100));
        click(R.id.confirmCloseButton, v -> {
            // What the fields show is what is sent, typed with or without the keyboard's Done.
            String price = priceInput.getText().toString(), amount = amountInput.getText().toString(), trigger = triggerInput.getText().toString();
            // Price, amount and trigger reach the presenter before submitOrder, so the order uses
            // the fields as they read at the tap.
            presenter.setClosePrice(price);
            presenter.setAmount(amount);
            presenter.setTriggerPrice(trigger);
            presenter.submitOrder();
        });
        click(R.id.cancelCloseButton, v -> {
            // Cancel resets the presenter's state and hides the panel without sending anything.
            presenter.resetState();
            panel.setVisibility(View.GONE);
        });
        click(R.id.applyLeverageButton, v -> presenter.onLeverageSelected(leverageInput.getText().toString()));
        click(R.id.marginButton, v -> presenter.onMarginClick());
        click(R.id.futuresInfoButton, v -> presenter.onInfoClick());
        // The margin amount is read from the input at the moment of the tap.
        click(R.id.addMarginButton, v -> presenter.applyMarginIncrease(text(R.id.marginInput)));
        click(R.id.removeMarginButton, v -> presenter.applyMarginDecrease(text(R.id.marginInput)));
        // onDone has no actionId check, so any editor action on these fields sends the value.
        onDone(priceInput, () -> presenter.setClosePrice(priceInput.getText().toString()));
        onDone(amountInput, () -> presenter.setAmount(amountInput.getText().toString()));
        onDone(triggerInput, () -> presenter.setTriggerPrice(triggerInput.getText().toString()));
        onDone(leverageInput, () -> presenter.setLeverageInput(leverageInput.getText().toString()));
        // While a trigger price is typed, the timed reloads leave the close request alone.
        triggerInput.setOnFocusChangeListener((v, hasFocus) -> {
            // The current request's trigger type decides which editing flag is set. With no
            // request or an unknown type, last price is used. Losing focus sends false.
            String type = request != null ? request.getTriggerType() : null;
            if ("MARK_PRICE".equalsIgnoreCase(type)) {
                presenter.setEditingMarkPrice(hasFocus);
            } else if ("INDEX_PRICE".equalsIgnoreCase(type)) {
                presenter.setEditingIndexPrice(hasFocus);
            } else {
                presenter.setEditingLastPrice(hasFocus);
            }
        });
        leverageOptions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only a position different from the last one reaches the presenter.
                if (position != leverageIndex) {
                    leverageIndex = position;
                    presenter.onLeverageOptionSelected(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void click(int id, View.OnClickListener listener) {
        // Every id passed must exist in the inflated layout, or findViewById returns null and
        // setting the listener throws.
        root.findViewById(id).setOnClickListener(listener);
    }

    private void onDone(EditText input, Runnable action) {
        input.setOnEditorActionListener((v, actionId, event) -> {
            action.run();
            // Returning false leaves the action unconsumed, so the keyboard's default handling
            // still runs.
            return false;
        });
    }

    private String text(int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void setText(int id, String value) {
        ((TextView) root.findViewById(id)).setText(value);
    }

    private void show(int id, boolean visible) {
        root.findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void showMessage(String text) {
        message.setText(text);
        // A null or empty text hides the message view instead of showing an empty line.
        message.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** Puts the close request's values in the panel; a field being typed in keeps its text unless forced. */
    private void showRequest(boolean force) {
        if (request == null) {
            return;
        }
        // The trigger rows appear only for take profit and stop loss.
        boolean triggered = mode != OrderMode.CLOSE_POSITION;
        // The price row appears only for limit orders.
        show(R.id.priceRow, request.isLimit());
        show(R.id.triggerRow, triggered);
        show(R.id.triggerTypeRow, triggered);
        root.findViewById(R.id.marketButton).setSelected(request.isMarket());
        root.findViewById(R.id.limitButton).setSelected(request.isLimit());
        String type = request.getTriggerType();
        root.findViewById(R.id.markPriceButton).setSelected("MARK_PRICE".equalsIgnoreCase(type));
        root.findViewById(R.id.indexPriceButton).setSelected("INDEX_PRICE".equalsIgnoreCase(type));
        root.findViewById(R.id.lastPriceButton).setSelected("LAST_PRICE".equalsIgnoreCase(type));
        fill(priceInput, request.getLimit(), force);
        // The quantity is shown without its sign. For example, -0.5 shows as "0.5".
        fill(amountInput, Math.abs(request.getQuantity()), force);
        // Stop loss mode shows the stop-loss price; every other mode shows the take-profit price.
        fill(triggerInput, mode == OrderMode.STOP_LOSS ? request.getStopLoss() : request.getTakeProfit(), force);
    }

    private void showRequest() {
        showRequest(true);
    }

    private void fill(EditText input, double value, boolean force) {
        // A focused field keeps what the user is typing unless force is set.
        if (force || !input.hasFocus()) {
            input.setText(format.format(value));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.restart();
    }

    @Override
    public void onPause() {
        presenter.stop();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        presenter.onDestroy();
        super.onDestroyView();
    }

    /** The closes of the candles as a row of bars, lowest to highest. */
    static String sparkline(ArrayList candles) {
        // A null or empty candle list gives an empty row.
        if (candles == null || candles.isEmpty()) {
            return "";
        }
        double low = Double.MAX_VALUE, high = -Double.MAX_VALUE;
        // Every element must be a ChartHistoryTickerItem, or the cast throws.
        for (Object item : candles) {
            double close = ((ChartHistoryTickerItem) item).getClose();
            low = Math.min(low, close);
            high = Math.max(high, close);
        }
        StringBuilder bars = new StringBuilder();
        for (Object item : candles) {
            double close = ((ChartHistoryTickerItem) item).getClose();
            // For example, closes 10, 15 and 20 give low 10 and high 20, so 15 maps to 0.5 × 7 =
            // 3.5, rounded to 4. 10 maps to 0 and 20 to 7. When all closes are equal, every bar is
            // level 0.
            int level = high > low ? (int) Math.round((close - low) / (high - low) * (BARS.length() - 1)) : 0;
            bars.append(BARS.charAt(level));
        }
        return bars.toString();
    }

    private class PositionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.close_position_row, parent, false);
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int index) {
            // The position is captured for the click handlers. Each handler reads the holder's
            // adapter position at click time, which RecyclerView reports as NO_POSITION (-1) for a
            // row no longer in the list.
            OpenPositionResponse position = positions.get(index);
            View row = holder.itemView;
            Activity activity = requireActivity();
            ((TextView) row.findViewById(R.id.rowSymbol)).setText(PositionDetailDialog.title(activity, position));
            ((TextView) row.findViewById(R.id.rowValues)).setText(PositionDetailDialog.values(activity, position));
            ((TextView) row.findViewById(R.id.rowCandles)).setText(sparkline(position.getHistoryTicker()));
            // A null order list counts as zero orders.
            ArrayList orders = position.getOpenOrders();
            ((TextView) row.findViewById(R.id.rowOrders)).setText(getString(R.string.close_panel_orders, orders == null ? 0 : orders.size()));
            row.setOnClickListener(v -> presenter.selectPosition(position, holder.getAdapterPosition()));
            row.findViewById(R.id.rowCloseButton).setOnClickListener(v -> presenter.prepareClosePosition(position, holder.getAdapterPosition()));
            row.findViewById(R.id.rowDetailButton).setOnClickListener(v -> presenter.openPositionFromList(position, holder.getAdapterPosition()));
        }

        @Override
        public int getItemCount() {
            return positions.size();
        }
    }

    // ---- the list --------------------------------------------------------------------------------

    @Override
    public void initViews() {
        // The close panel and the margin section start hidden.
        panel.setVisibility(View.GONE);
        show(R.id.marginSection, false);
    }

    @Override
    public boolean isEnabled() {
        // True only while attached and after onViewCreated has stored the root view.
        return isAdded() && root != null;
    }

    @Override
    public boolean isRefreshing() {
        return refreshing;
    }

    @Override
    public void onRefresh() {
        // Marks a pull refresh in progress; onFinish and onStart clear it.
        refreshing = true;
        show(R.id.positionsProgress, true);
    }

    @Override
    public void onLoadStart() {
        show(R.id.positionsProgress, true);
    }

    /** Also the fragment's own onStart: the loading ends. */
    @Override
    public void onStart() {
        super.onStart();
        refreshing = false;
        show(R.id.positionsProgress, false);
    }

    @Override
    public void onFinish() {
        refreshing = false;
        show(R.id.positionsProgress, false);
    }

    @Override
    public void onOrdersUpdated(ArrayList orderItems) {
        // Clearing and adding keeps the list instance the adapter uses. The message is hidden only
        // for a non-empty list; an empty one leaves the current message showing.
        positions.clear();
        positions.addAll(orderItems);
        adapter.notifyDataSetChanged();
        if (!positions.isEmpty()) {
            showMessage(null);
        }
    }

    @Override
    public void onOrderItemsChanged(ArrayList<OpenPositionResponse> items) {
        onOrdersUpdated(items);
    }

    @Override
    public void onPositionOrderAction(OpenPositionResponse item, int index) {
        // Only the changed row is redrawn.
        adapter.notifyItemChanged(index);
    }

    @Override
    public void onPositionOrderChanged(OpenPositionResponse item, int index) {
        adapter.notifyItemChanged(index);
    }

    @Override
    public void showSearch() {
        search.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideSearch() {
        search.setVisibility(View.GONE);
    }

    @Override
    public void onMessage(String text) {
        showMessage(text);
    }

    @Override
    public void onError(String error) {
        showMessage(error);
    }

    @Override
    public void showError(String error) {
        showMessage(error);
    }

    @Override
    public void onOrderLabel(String label) {
        showMessage(label);
    }

    @Override
    public void onSelectOrder() {
        // onSelectOrder disables close all and onEnableOrder enables it again; onOrderCancelled
        // and onOrderCancelRetry hide and show it.
        root.findViewById(R.id.closeAllButton).setEnabled(false);
    }

    @Override
    public void onEnableOrder() {
        root.findViewById(R.id.closeAllButton).setEnabled(true);
    }

    @Override
    public void onOrderCancelled() {
        show(R.id.closeAllButton, false);
    }

    @Override
    public void onOrderCancelRetry() {
        show(R.id.closeAllButton, true);
    }

    @Override
    public void onCancelOrderFinish() {
        show(R.id.positionsProgress, false);
    }

    @Override
    public void onCloseAllConfirmation(String text) {
        // OK asks the presenter to close everything; cancel only dismisses the dialog.
        new AlertDialog.Builder(requireContext()).setMessage(text)
                .setPositiveButton(android.R.string.ok, (d, w) -> presenter.onCloseAllConfirmed())
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    @Override
    public void onPositionSelected(OpenPositionResponse item, int index) {
        // The position's details load, then its close request is prepared for the same row index.
        presenter.loadPositionDetails(item);
        presenter.prepareClosePosition(item, index);
    }

    // ---- the close order -------------------------------------------------------------------------

    @Override
    public void onCloseOrderPanel() {
        // Opening the panel always returns to the plain close mode and redraws every field by
        // force.
        mode = OrderMode.CLOSE_POSITION;
        panel.setVisibility(View.VISIBLE);
        showRequest();
    }

    @Override
    public void onCloseRequestUpdated(ClosePositionRequest closeRequest) {
        request = closeRequest;
        showRequest();
    }

    @Override
    public void onOrderSummary() {
        show(R.id.closeSummary, true);
    }

    @Override
    public void onOrderClosed() {
        setText(R.id.closeWarning, "");
    }

    @Override
    public void onPositionCloseRequest(OpenPositionResponse item, ClosePositionRequest closeRequest, int index, boolean close, String exchange) {
        // The request is stored but not drawn here. The confirm button follows close, and the
        // presenter is bound to the position afterwards.
        request = closeRequest;
        setText(R.id.closePanelTitle, PositionDetailDialog.title(requireActivity(), item));
        setOrderEnabled(close);
        presenter.bindPosition(item);
    }

    @Override
    public void onPositionOrderCompleted(OpenPositionResponse item, ClosePositionRequest order, OrderMode orderMode, boolean closeExecuted) {
        request = order;
        // The summary shows the estimated close price and the unrealised PnL, both formatted,
        // followed by the main coin symbol.
        setText(R.id.closeSummary, getString(R.string.close_panel_summary, format.format(order.getClosePositionEstimatedPrice()),
                format.format(order.getUnrealisedPnl()), order.getMainCoinSymbol()));
    }

    @Override
    public void onClosePositionChanged(ClosePositionRequest closeRequest) {
        request = closeRequest;
        // Not forced: a field with focus keeps the user's typing while the presenter's periodic
        // updates arrive.
        showRequest(false);
    }

    @Override
    public void onAmountChanged(ClosePositionRequest closeRequest) {
        request = closeRequest;
        showRequest(false);
    }

    @Override
    public void onTriggerChanged(ClosePositionRequest closeRequest) {
        request = closeRequest;
        showRequest(false);
    }

    @Override
    public void onOrderRefresh() {
        // These presenter signals redraw every field by force with the stored request.
        showRequest();
    }

    @Override
    public void onOrderHistory() {
        showRequest();
    }

    @Override
    public void onOrderRetryAll() {
        showRequest();
    }

    @Override
    public void onOrderIdChanged(String prefix) {
        // The trigger prefix is set before the forced redraw.
        setText(R.id.triggerPrefix, prefix);
        showRequest();
    }

    @Override
    public void onOrderTextChanged(String prefix) {
        setText(R.id.triggerPrefix, prefix);
        showRequest();
    }

    /**
     * These six callbacks only set or clear the trigger field's selected state.
     */
    @Override
    public void onOrderCloseRequested() {
        triggerInput.setSelected(true);
    }

    @Override
    public void onOrderFilled() {
        triggerInput.setSelected(false);
    }

    @Override
    public void onOrderPrinted() {
        triggerInput.setSelected(true);
    }

    @Override
    public void onOrderWarning() {
        triggerInput.setSelected(false);
    }

    @Override
    public void onOrderHide() {
        triggerInput.setSelected(true);
    }

    @Override
    public void onOrderStatus() {
        triggerInput.setSelected(false);
    }

    @Override
    public void setOrderEnabled(boolean enabled) {
        // Enables or disables only the confirm button; the other controls stay as they are.
        root.findViewById(R.id.confirmCloseButton).setEnabled(enabled);
    }

    @Override
    public void onOrderCloseWarning(String text) {
        setText(R.id.closeWarning, text);
    }

    @Override
    public void onOrderNoteChanged(String title, String text) {
        // Only OK confirms the close; cancel just dismisses the dialog.
        new AlertDialog.Builder(requireContext()).setTitle(title).setMessage(text)
                .setPositiveButton(android.R.string.ok, (d, w) -> presenter.onCloseConfirmed())
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    @Override
    public void onOrderRoute(String title, String text, boolean cancelOrders) {
        // The checkbox starts from cancelOrders. Its state reaches the presenter before the close
        // is confirmed, and cancel discards it.
        CheckBox box = new CheckBox(requireContext());
        box.setText(R.string.close_panel_cancel_orders);
        box.setChecked(cancelOrders);
        new AlertDialog.Builder(requireContext()).setTitle(title).setMessage(text).setView(box)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    presenter.setConfirmCheckbox(box.isChecked());
                    presenter.onCloseConfirmed();
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    @Override
    public void onOrderCloseSuccess(String text) {
        // The success text goes to the list's message and the panel closes.
        showMessage(text);
        panel.setVisibility(View.GONE);
    }

    /** Auto close mode, on the first positions answer: its message through the host (the list takes the panel's), and the buttons follow the list. */
    @Override
    public void onOrderSent() {
        if (requireActivity() instanceof PositionHost) {
            ((PositionHost) requireActivity()).showMessage(getString(R.string.close_panel_auto_close));
        }
        presenter.refreshButtons();
    }

    @Override
    public void onOrderTradeResult(BrokerTradeResult result) {
        // A null result, or one that is not completed, shows the generic error.
        showMessage(getString(result != null && result.isCompleted() ? R.string.close_position_order_ok : R.string.generic_error));
    }

    @Override
    public void onTick(int progress) {
        // Each tick makes the countdown bar visible and sets its progress; onCountdownStopped and
        // onShow hide it.
        ProgressBar bar = root.findViewById(R.id.countdownProgress);
        bar.setVisibility(View.VISIBLE);
        bar.setProgress(progress);
    }

    @Override
    public void onCountdownStopped() {
        show(R.id.countdownProgress, false);
    }

    @Override
    public void onShow() {
        show(R.id.countdownProgress, false);
        root.findViewById(R.id.positionsList).setVisibility(View.VISIBLE);
    }

    // ---- balance, leverage and margin ------------------------------------------------------------

    @Override
    public void onPositionOrderAdded(OpenPositionResponse item) {
        setText(R.id.availableBalance, "");
    }

    @Override
    public void showProgress() {
        show(R.id.positionsProgress, true);
    }

    @Override
    public void hideProgress() {
        show(R.id.positionsProgress, false);
    }

    @Override
    public void onOrderPnlChanged(double balance, String coin) {
        setText(R.id.availableBalance, getString(R.string.close_panel_available, format.format(balance), coin));
    }

    @Override
    public void onLeverageOptionsChanged(ArrayList<String> options, String leverage) {
        // A new adapter is built each time the options change.
        leverageOptions.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, options));
        // The Spinner's own first selection is no pick: the field keeps the position's leverage.
        leverageIndex = leverageOptions.getSelectedItemPosition();
        leverageInput.setText(leverage);
    }

    @Override
    public void onOrderIndex(int index) {
        // The index is stored before setSelection, so the listener's callback sees the same
        // position and does not call onLeverageOptionSelected back.
        leverageIndex = index;
        leverageOptions.setSelection(index);
    }

    @Override
    public void onLeverageInput(String leverage) {
        leverageInput.setText(leverage);
    }

    @Override
    public void onRejectOrder() {
        setText(R.id.leverageError, "");
    }

    @Override
    public void onLeverageError(String error) {
        setText(R.id.leverageError, error);
    }

    @Override
    public void onLeverageLoading() {
        root.findViewById(R.id.applyLeverageButton).setEnabled(false);
    }

    @Override
    public void onLeverageLoaded() {
        root.findViewById(R.id.applyLeverageButton).setEnabled(true);
    }

    @Override
    public void onLeverageUpdated() {
        setText(R.id.leverageError, getString(R.string.close_panel_leverage_updated));
    }

    @Override
    public void onMarginClick() {
        View section = root.findViewById(R.id.marginSection);
        // Each tap toggles the margin section between shown and gone.
        section.setVisibility(section.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onMarginUpdateError(String error) {
        setText(R.id.marginError, error);
    }

    @Override
    public void onPositionCleared() {
        setText(R.id.marginInput, "");
        setText(R.id.marginError, "");
    }

    @Override
    public void onInfoClick() {
        // The info click is handed back to the presenter to open its futures dialog.
        presenter.openFuturesDialog();
    }

    @Override
    public void onSettingsClick() {
        new SettingsRDV2Fragment().show(getParentFragmentManager(), "settings");
    }

    // ---- declared by the listener, not called by OpenPositionPresenter ----

    @Override public void onNameChanged(String position) { }
    @Override public void onShowOrderPanel() { }
    @Override public void onOrderNameChanged(String value) { }
    @Override public void onOrderCancel() { }
    @Override public void onOrderListLoaded(ArrayList orderItems, String orderId) { }
    @Override public void onOpenOrderPanel() { }
    @Override public void onOrderExpired() { }
    @Override public void onOrderSelected(String symbolPosition) { }
    @Override public void onPositionOrderUpdated(OpenPositionResponse item, int orderStatus) { }
    @Override public void onConfirmOrder() { }
    @Override public void onShowOrderList() { }
    @Override public void onCloseRequestChanged(ClosePositionRequest closeRequest) { }
    @Override public void onOrderSettingChanged(String error) { }
    @Override public void onCloseRequestAdded(ClosePositionRequest request) { }
    /**
     * Reports no pending order in every case.
     */
    @Override public boolean isOrderPending() { return false; }
    @Override public void onOrderCloseError(String error) { }
    @Override public void onOrderDone() { }
    @Override public void onCloseRequestRemoved(ClosePositionRequest closeRequest) { }
    @Override public void onOrderDismiss() { }
    @Override public void onDismiss() { }
    @Override public void onOrderProgress(int percent) { }
    @Override public void onCloseOrder() { }
    @Override public void onHideOrderList() { }
}
