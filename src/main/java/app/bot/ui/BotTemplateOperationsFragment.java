/*
 * Edits a bot template's operations. onCreateView loads the string arrays of comparators, units
 * and options, builds the OperationAdapter from them and fills the type spinner, and the add
 * button appends an operation of the spinner's selected kind. The fragment keeps its own list
 * beside the adapter's and changes both on add and remove. As rows are edited, the adapter calls
 * back here: each spinner index becomes an entry of the list for the item's kind, and each typed
 * text becomes a number. The value is written to the item and the adapter redraws the affected
 * field. The arrays exist only after onCreateView, so adding and every callback need the view
 * created first.
 */
package app.bot.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.bots.domain.model.BotTemplateOperationItem;

import java.util.ArrayList;
import java.util.Arrays;

import app.util.FormatUtils;

/**
 * The bot template's operation editor: picks a kind and adds an operation at the end, removes the last one, and keeps
 * each operation's comparator, offsets, units, multiplier and early-orders choice as the rows are edited.
 */
public class BotTemplateOperationsFragment extends Fragment implements OperationAdapter.OperationListener {
    /**
     * Filled in onCreateView; each unit field of an item holds a string from one of these lists,
     * picked by the helpers below from the item's type.
     */
    private ArrayList<String> comparatorSymbols;
    private ArrayList<String> buyUnits;
    private ArrayList<String> sellUnits;
    private ArrayList<String> stopUnits;
    private ArrayList<String> totalOptions;
    /**
     * Holds the same items in the same order as the adapter's rows, kept in step by addOperation
     * and onRemoveClicked.
     */
    private final ArrayList<BotTemplateOperationItem> operations = new ArrayList<>();
    private OperationAdapter adapter;
    private Spinner typeSpinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bot_template_operations, container, false);
        comparatorSymbols = array(R.array.bot_comparator_symbols);
        buyUnits = array(R.array.bot_buy_units);
        sellUnits = array(R.array.bot_sell_units);
        stopUnits = array(R.array.bot_stop_units);
        totalOptions = array(R.array.bot_total_options);
        // The early-orders list goes only to the adapter; onEarlyOrdersSelected reads its index 1
        // as on.
        adapter = new OperationAdapter(getContext(), comparatorSymbols, buyUnits, sellUnits, stopUnits, totalOptions,
                array(R.array.bot_early_orders), true);
        adapter.setListener(this);
        RecyclerView list = view.findViewById(R.id.operationsList);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);

        typeSpinner = view.findViewById(R.id.opTypeSpinner);
        ArrayAdapter<String> types = new ArrayAdapter<>(requireContext(), R.layout.spinner_buy_total_main_item,
                array(R.array.bot_operation_types));
        types.setDropDownViewResource(R.layout.spinner_buy_total_rd_layout);
        typeSpinner.setAdapter(types);
        // The spinner position is passed on as the type, so the operation types array must list
        // kinds in the order of the TYPE_ constant values.
        view.findViewById(R.id.addOpButton).setOnClickListener(v -> addOperation(typeSpinner.getSelectedItemPosition()));
        return view;
    }

    private ArrayList<String> array(int id) {
        return new ArrayList<>(Arrays.asList(getResources().getStringArray(id)));
    }

    /** Appends an operation of the given kind, its units set to the first each of its lists offers. */
    public void addOperation(int type) {
        // For example, a buy gets the first comparator, the first buy unit as trigger and price
        // unit, and no stop unit. A trailing buy gets the first stop unit as trigger, no price
        // unit, and the first total option as stop unit. Each list needs at least one entry.
        BotTemplateOperationItem item = new BotTemplateOperationItem(type, comparatorSymbols.get(0),
                triggerUnits(type).get(0), priceUnits(type) == null ? null : priceUnits(type).get(0),
                stopUnits(type) == null ? null : stopUnits(type).get(0));
        operations.add(item);
        adapter.addItem(item);
    }

    /**
     * Returns the live list, not a copy, so callers see later edits and their own changes alter
     * this fragment's state.
     */
    public ArrayList<BotTemplateOperationItem> getOperations() {
        return operations;
    }

    /** The list the row's trigger unit spinner offers; buy and sell rows offer only its first and last entries. */
    private ArrayList<String> triggerUnits(int type) {
        // Stop-loss and trailing-buy rows share the stop units; every other type value, trailing
        // sell included, falls to the total options.
        switch (type) {
            case BotTemplateOperationItem.TYPE_BUY: return buyUnits;
            case BotTemplateOperationItem.TYPE_SELL: return sellUnits;
            case BotTemplateOperationItem.TYPE_STOP_LOSS:
            case BotTemplateOperationItem.TYPE_TRAILING_BUY: return stopUnits;
            default: return totalOptions;
        }
    }

    /**
     * Only buy and sell have a price unit; onPriceSignSelected indexes the result unchecked, so it
     * expects one of those two.
     */
    private ArrayList<String> priceUnits(int type) {
        if (type == BotTemplateOperationItem.TYPE_BUY) return buyUnits;
        if (type == BotTemplateOperationItem.TYPE_SELL) return sellUnits;
        return null;
    }

    /**
     * Trailing sell takes the stop units and trailing buy the total options; other kinds get null,
     * which onStopOffsetSelected indexes unchecked.
     */
    private ArrayList<String> stopUnits(int type) {
        if (type == BotTemplateOperationItem.TYPE_TRAILING_SELL) return stopUnits;
        if (type == BotTemplateOperationItem.TYPE_TRAILING_BUY) return totalOptions;
        return null;
    }

    /** The number typed, or null when the text is no number (the field then shows the kept value again). */
    private static Double number(String text) {
        // For example, "2.5" gives 2.5, while text that isNumeric rejects gives null and leaves
        // the item's value as it was.
        return FormatUtils.isNumeric(text) ? Double.valueOf(text) : null;
    }

    @Override
    public void onRemoveClicked(BotTemplateOperationItem item) {
        // Removes the first equal item from the fragment's list, then the matching row from the
        // adapter.
        operations.remove(item);
        adapter.removeItem(item);
    }

    @Override
    public void onPriceSignSelected(BotTemplateOperationItem item, int selection) {
        item.setPriceSign(priceUnits(item.getType()).get(selection));
        // The adapter then redraws the row's fields from the updated item.
        adapter.refreshFields(item);
    }

    @Override
    public void onComparatorSelected(BotTemplateOperationItem item, int selection) {
        // Only the item changes here; the adapter is not asked to redraw.
        item.setComparator(comparatorSymbols.get(selection));
    }

    @Override
    public void onStopOffsetChanged(BotTemplateOperationItem item, String selectedText) {
        // Even when the text is no number, refreshPercentage still runs, so the field goes back to
        // the kept value.
        Double value = number(selectedText);
        if (value != null) item.setStopOffset(value);
        adapter.refreshPercentage(item);
    }

    @Override
    public void onUnitsChanged(BotTemplateOperationItem item, String selectedText) {
        Double value = number(selectedText);
        // Unlike the other number fields, this one asks for no refresh, so a rejected text stays
        // on screen while the multiplier keeps its old value.
        if (value != null) item.setMultiplier(value);
    }

    @Override
    public void onPriceOffsetChanged(BotTemplateOperationItem item, String selectedText) {
        Double value = number(selectedText);
        if (value != null) item.setPriceOffset(value);
        adapter.refreshPriceOffset(item);
    }

    /** Buy and sell rows report 0 or 1 for the first or last unit of their list; the others an index into it. */
    @Override
    public void onUnitsSelected(BotTemplateOperationItem item, int selection) {
        ArrayList<String> units = triggerUnits(item.getType());
        boolean firstOrLast = item.getType() == BotTemplateOperationItem.TYPE_BUY || item.getType() == BotTemplateOperationItem.TYPE_SELL;
        // For example, with units [a, b, c], a buy row maps selection 0 to a and selection 1 to c,
        // while any other kind maps selection 2 straight to c.
        item.setTriggerSign(units.get(firstOrLast && selection > 0 ? units.size() - 1 : selection));
        adapter.refreshFields(item);
    }

    @Override
    public void onTriggerOffsetChanged(BotTemplateOperationItem item, String selectedText) {
        Double value = number(selectedText);
        if (value != null) item.setTriggerOffset(value);
        // The refresh runs in both cases, so a rejected text is replaced by the kept trigger
        // offset.
        adapter.refreshTriggerOffset(item);
    }

    @Override
    public void onEarlyOrdersSelected(BotTemplateOperationItem item, int selection) {
        // Index 1 means on; 0 or any other index means off.
        item.setEarlyOrders(selection == 1);
    }

    @Override
    public void onStopOffsetSelected(BotTemplateOperationItem item, int selection) {
        // Indexes the list that stopUnits gives for the item's kind.
        item.setStopSign(stopUnits(item.getType()).get(selection));
    }
}
