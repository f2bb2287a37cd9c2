/*
 * Drives a RecyclerView of bot template operations, one row per BotTemplateOperationItem, with a
 * separate layout and holder class for each of six operation types. Each position gets its own
 * generated view type, so a holder stays tied to one index. The holders map then lets the public
 * refresh and commit methods reach a row's widgets by the item's index. The bind methods fill
 * labels, spinners and text fields from the item and forward every edit, selection and removal to
 * the single OperationListener. Only the last row shows a remove button, and addItem and
 * removeItem move it as rows change.
 */
package app.bot.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.bots.domain.model.BotTemplateOperationItem;
import com.zalvelio.forbittrex.modules.utils.widget.CustomSelectableSpinner;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import app.util.AppConstants;
import app.util.FormatUtils;

/**
 * Keeps two position-keyed maps in step with items: viewTypes holds the generated view type for
 * each index, and holders holds the last holder bound there. Public methods find an item by
 * reference in items and then use its index to look up the holder, so all three structures must
 * agree on positions. For that reason removeItem drops the removed index from both maps before the
 * item leaves the list.
 */
public class OperationAdapter extends RecyclerView.Adapter{
    /**
     * Receives every user edit. It is null until setListener is called, and each callback site
     * checks for null, so edits made before then have no effect.
     */
    private OperationListener listener;
    private Context context;
    /**
     * Raw list of BotTemplateOperationItem. An item's index is its adapter position and one less
     * than the number in its row label. The public lookups compare entries by reference, so a
     * duplicated reference matches its first occurrence.
     */
    private ArrayList items;

    /**
     * Written by addItem and removeItem so that each records the latest kind of structural change,
     * each call clearing the other flag.
     */
    private boolean inserting = false;
    private boolean removing = false;
    /**
     * Sign options for buy rows. The whole list feeds the price sign spinner, while the trigger
     * spinner gets only its first and last entries.
     */
    private ArrayList buyUnits;
    /**
     * Sell counterpart of buyUnits, split the same way between the full price sign spinner and the
     * two-entry trigger spinner.
     */
    private ArrayList sellUnits;
    /**
     * Stop options: they back the trigger spinner of stop loss and trailing buy rows and the stop
     * offset spinner of trailing sell rows.
     */
    private ArrayList stopUnits;
    /**
     * Comparator choices for buy and sell rows. Index 0 is selected for a saved "<=" comparator
     * and index 1 for anything else.
     */
    private ArrayList comparatorSymbols;
    /**
     * Maps an Integer position to the holder most recently bound there. onBindViewHolder fills it,
     * and every refresh and commit method reads it.
     */
    private HashMap holders;
    /**
     * Maps an Integer position to its generated view type, so repeated getItemViewType calls for
     * one index return the same value.
     */
    private HashMap viewTypes;
    /**
     * Options for the trigger spinner of buy stop and trailing sell rows and for the stop offset
     * spinner of trailing buy rows.
     */
    private ArrayList totalOptions;
    /**
     * Choices for the early orders spinner. Selection 0 is shown for an item without early orders
     * and selection 1 for one with them.
     */
    private ArrayList earlyOrders;
    /**
     * Decides whether trailing rows show their early orders section at all. The spinner inside is
     * filled only when earlyOrders is also non-null.
     */
    private boolean hasEarlyOrders;
    /**
     * Truncating amount format set up in the constructor, with up to eight decimals and no forced
     * zeros.
     */
    private DecimalFormat amountFormat;
    /**
     * Built from the shared locale when the field is initialised and given a truncating pattern in
     * the constructor. The refresh methods declare locals of the same name that shadow it.
     */
    DecimalFormat priceFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);

    /**
     * Stores the caller's option lists by reference, so entries the caller changes later appear at
     * the next bind. Any list may be null; the bind methods then skip the matching spinner and the
     * bindCommonFields call inside that branch.
     */
    public OperationAdapter(Context context, ArrayList comparatorSymbols, ArrayList buyUnits, ArrayList sellUnits, ArrayList stopUnits, ArrayList totalOptions, ArrayList earlyOrders, boolean hasEarlyOrders){
        this.context = context;
        this.items = new ArrayList();

        NumberFormat numberFormat = NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
        // RoundingMode.DOWN truncates instead of rounding. With "0.########", 0.123456789 becomes
        // 0.12345678 and 1.5 stays 1.5, printed with the locale's decimal separator.
        amountFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
        amountFormat.setRoundingMode(RoundingMode.DOWN);
        amountFormat.applyPattern("0.########");

        // "0.00######" keeps at least two and at most eight decimals, truncating: 1.5 formats as
        // 1.50 and 0.123456789 as 0.12345678.
        priceFormat.setRoundingMode(RoundingMode.DOWN);
        priceFormat.applyPattern("0.00######");

        this.items = new ArrayList();
        this.comparatorSymbols = comparatorSymbols;
        this.buyUnits = buyUnits;
        this.sellUnits = sellUnits;
        this.stopUnits = stopUnits;
        this.totalOptions = totalOptions;
        this.earlyOrders = earlyOrders;
        this.hasEarlyOrders =hasEarlyOrders;
        this.holders = new HashMap();
        this.viewTypes = new HashMap<>();

    }

    /**
     * Appends an item as the new last row. The item is added before notifyItemInserted so that
     * getItemCount already includes it when RecyclerView asks. Only after that is the previous
     * last row's remove button hidden.
     */
    public void addItem(final BotTemplateOperationItem item){
        inserting = true;
        removing = false;
        items.add(item);
        try{
            // Index size-1 is the row just appended; with a single item it is 0.
            notifyItemInserted(items.size()-1);
            // With two or more rows, the former last row sits at size-2. For example, after a
            // third item is added that is index 1, and its remove button is hidden so only the new
            // last row can be removed. Any exception here, such as no holder yet stored for that
            // index, is swallowed and the added item stays.
            if(items.size()>1){
                // holders keys are boxed ints, so this finds the entry that onBindViewHolder
                // stored for that index; a row not yet bound has none.
                OperationViewHolder  holder = (OperationViewHolder) holders.get( items.size()-2 );
                setRemoveButtonVisible(holder, false, null);
            }
        }catch (Exception e){

        }

    }

    /**
     * Drops an item and its bookkeeping, then hands the remove button to the new last row. The
     * item is located by reference before it is removed because the maps are keyed by index, and
     * the index is lost once the item leaves the list.
     */
    public void removeItem(BotTemplateOperationItem item){
        inserting = false;
        removing = true;
        RecyclerView.ViewHolder selectedHolder = null;
        int count = 0;
        if(holders != null && items != null){
            // count ends at the matched index. If no element matches, it ends equal to
            // items.size() and no holder is taken.
            for (BotTemplateOperationItem element : (ArrayList<BotTemplateOperationItem>) items) {
                if(element == item){
                    selectedHolder = (OperationViewHolder) holders.get(count);
                    //Recycle view type
                    viewTypes.remove(count);
                    break;
                }
                count++;
            }

        }
        // The holder's map entry is removed and the holder marked recyclable only when a holder
        // was found.
        if(selectedHolder != null){
            holders.remove(count);
            selectedHolder.setIsRecyclable(true);
        }

        items.remove(item);
        try{
            // After removal, items.size() equals the former index of the last row; for example,
            // removing the third of three items notifies index 2. This matches the bind rule that
            // only the last row shows a remove button.
            notifyItemRemoved(items.size());
            // If rows remain, the new last row at size-1 gets its remove button back, wired to
            // report that row's item; with no rows left nothing is shown. Exceptions here are
            // swallowed as in addItem.
            if(items.size() > 0){
                OperationViewHolder holder = (OperationViewHolder) holders.get(items.size()-1);
                setRemoveButtonVisible(holder, true, (BotTemplateOperationItem) items.get(items.size()-1));
            }
        }catch (Exception e){

        }
    }

    /**
     * Reports zero when items is null; the constructor always creates the list.
     */
    @Override
    public int getItemCount() {
        return items!=null ? items.size() : 0;
    }

    /**
     * Returns a view type unique to the position. RecyclerView therefore never hands a holder from
     * one position to another, and onCreateViewHolder can recover the index from the type.
     */
    @Override
    public int getItemViewType(int position) {

        // Random view type per position; the last three digits hold the position
        int viewType = -1;
        if(viewTypes.containsKey(position)){
            viewType = (int) viewTypes.get(position);
        }else{
            Random rnd = new Random();
            // Worked example: nextInt returns 42 and position is 7, so the string is "42007" and
            // the type is 42007, from which viewType % 1000 later gives 7. The random part stays
            // below 999999, so the largest type, 999998999, fits in an int. The three-digit field
            // holds positions 0 to 999.
            viewType = Integer.valueOf( String.format("%d%03d", rnd.nextInt(999999), position) );
            viewTypes.put( position,viewType );
        }
        return viewType;

    }

    /**
     * Dispatches on the item's type to the matching bind method, then records the holder under its
     * position so that later refresh and commit calls can reach the row's widgets.
     */
    @Override
    public void onBindViewHolder( final RecyclerView.ViewHolder viewHolder, final int position) {
         // The cast holds because addItem accepts only BotTemplateOperationItem.
         final BotTemplateOperationItem item = (BotTemplateOperationItem) items.get(position);

        // getType() selects the row kind: 0 buy, 1 sell, 2 stop loss, 3 buy stop, 4 trailing sell, 5
        // trailing buy. Each cast relies on onCreateViewHolder having built the matching holder
        // class for the same position.
        switch (item.getType()){
            case BotTemplateOperationItem.TYPE_BUY:
                bindBuyHolder((BuyItemHolder)viewHolder, item, position);
                break;
            case BotTemplateOperationItem.TYPE_SELL:
                bindSellHolder((SellItemHolder) viewHolder, item, position);
                break;
            case BotTemplateOperationItem.TYPE_STOP_LOSS:
                bindStopLossHolder((StopLossItemHolder) viewHolder, item, position);
                break;
            case BotTemplateOperationItem.TYPE_BUY_STOP:
                bindBuyStopHolder((BuyStopItemHolder) viewHolder, item, position);
                break;
            case BotTemplateOperationItem.TYPE_TRAILING_SELL:
                bindTrailingSellHolder((TrailingSellItemHolder) viewHolder, item, position);
                break;
            case BotTemplateOperationItem.TYPE_TRAILING_BUY:
                bindTrailingBuyHolder((TrailingBuyItemHolder) viewHolder, item, position);
                break;

        }

        if(viewHolder != null) {
            //El viewType es aleatorio, añadimos la posición como key
            holders.put(position, viewHolder);
        }
    }

    /**
     * Builds the holder for a view type by turning the type back into a position and inflating the
     * layout that fits the type of the item at that index.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View view;
        // Strips the random prefix: a type of 42007 gives index 7, and the item at index 7 decides
        // the layout.
        int itemViewType = viewType % 1000;
        BotTemplateOperationItem element = (BotTemplateOperationItem)items.get(itemViewType);

        // The holder class chosen here for each getType() value must match the cast in onBindViewHolder
        // for the same value. Otherwise binding throws ClassCastException.
        switch (element.getType()){
            case BotTemplateOperationItem.TYPE_BUY:
                view = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.new_bot_template_buy_item_rd_row, parent, false);
                holder = new BuyItemHolder(view);
                break;
            case BotTemplateOperationItem.TYPE_SELL:
                view = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.new_bot_template_sell_item_rd_row, parent, false);
                holder = new SellItemHolder(view);
                break;
            case BotTemplateOperationItem.TYPE_STOP_LOSS:
                view = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.new_bot_template_stoploss_item_rd_row, parent, false);
                holder = new StopLossItemHolder(view);
                break;
            case BotTemplateOperationItem.TYPE_BUY_STOP:
                view = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.new_bot_template_buystop_item_rd_row, parent, false);
                holder = new BuyStopItemHolder(view);
                break;
            case BotTemplateOperationItem.TYPE_TRAILING_SELL:
                view = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.new_bot_template_trailing_sell_item_rd_row, parent, false);
                holder = new TrailingSellItemHolder(view);
                break;
            case BotTemplateOperationItem.TYPE_TRAILING_BUY:
                view = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.new_bot_template_trailing_buy_item_rd_row, parent, false);
                holder = new TrailingBuyItemHolder(view);
                break;

        }

        // holder stays null if the item's type matches none of the six cases.
        return holder;
    }


    /**
     * Binds a buy stop row: the multiplier field, the trigger sign spinner backed by totalOptions,
     * the trigger offset field and the remove button. Each listener captures this item, so a
     * holder's callbacks report the item it was most recently bound to.
     */
    private void bindBuyStopHolder(final BuyStopItemHolder holder, final BotTemplateOperationItem item, int position) {

        if(item != null) {
            // Row labels number from one: position 0 shows "OP1" and position 4 shows "OP5".
            holder.opTitleLabel.setText( ("OP" + (position + 1)) );
            holder.opMultValue.setText(String.valueOf( item.getMultiplier() ));
            // Only the Done action commits; other editor actions return false so default handling
            // continues. Both this path and the focus listener below send the text, so the
            // listener can receive the same value twice.
            holder.opMultValue.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String selectedText = holder.opMultValue.getText().toString();
                        if(listener!=null){
                            listener.onUnitsChanged(item, selectedText);
                        }
                        FormatUtils.hideKeyboard(context, holder.opMultValue);
                        return true;
                    }
                    return false;
                }
            });

            // Losing focus commits the typed text, which covers leaving the field without pressing
            // Done; gaining focus does nothing.
            holder.opMultValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus){

                    }else {
                        //Commit changes
                        String selectedText = holder.opMultValue.getText().toString();
                        if(listener!=null){
                            listener.onUnitsChanged(item, selectedText);
                        }
                    }
                }
            });

            // The sign label is the visible face of the spinner, and tapping it opens the
            // spinner's dropdown.
            holder.opTriggerSign.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.opTriggerSignSpinner.performClick();
                }
            });

            // The spinner, its selection and the common text fields are set only when totalOptions
            // is non-null.
            if(totalOptions != null) {
                ArrayAdapter adapter = new ArrayAdapter(context, R.layout.spinner_buy_total_main_item, totalOptions);
                adapter.setDropDownViewResource(R.layout.spinner_buy_total_rd_layout);
                holder.opTriggerSignSpinner.setAdapter(adapter);
                // The saved unit is selected before the listener hears the spinner, so a bind reports it rather than position 0.
                holder.opTriggerSignSpinner.setSelection(Math.max(0, totalOptions.indexOf(item.getTriggerSign())));

                // Fills the trigger sign label and offset fields from the item. Fields missing
                // from this row's layout are null and skipped.
                bindCommonFields( holder, item );

                // Unlike the buy and sell rows, the trigger label is not rewritten when a
                // selection is made here. It changes only when bindCommonFields or refreshFields
                // runs.
                holder.opTriggerSignSpinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                        // selection is the index into totalOptions.
                        if(listener!=null){
                            listener.onUnitsSelected(item, position);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                // The tinted popup background is optional: any exception while loading or tinting
                // is swallowed and the spinner keeps its default popup.
                try{
                    Drawable dropDownDrawable = context.getResources().getDrawable(R.drawable.abc_popup_background_mtrl_mult);
                    DrawableCompat.setTint(dropDownDrawable, FormatUtils.resolveThemeColor( context, R.attr.backgroundPrimaryColor));
                    holder.opTriggerSignSpinner.setPopupBackgroundDrawable(dropDownDrawable);
                }catch (Exception ex){

                }
            }

            // Trigger offset edits go to onTriggerOffsetChanged as raw text, and parsing is left
            // to the listener.
            holder.opTriggerOffsetValue.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String selectedText = holder.opTriggerOffsetValue.getText().toString();
                        if(listener!=null){
                            listener.onTriggerOffsetChanged(item, selectedText);
                        }
                        FormatUtils.hideKeyboard(context, holder.opTriggerOffsetValue);
                        return true;
                    }
                    return false;
                }
            });

            holder.opTriggerOffsetValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus){

                    }else {
                        //Commit changes
                        String selectedText = holder.opTriggerOffsetValue.getText().toString();
                        if(listener!=null){
                            listener.onTriggerOffsetChanged(item, selectedText);
                        }
                    }
                }
            });

            // Only the last row shows a remove button, so rows are removed from the end. Every
            // other row hides it with GONE so that it takes no space.
            if(position == (items.size() - 1) ){

                holder.removeOpButton.setVisibility(View.VISIBLE);

                holder.removeOpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(listener!=null){
                            listener.onRemoveClicked(item);
                        }
                    }
                });
            }else{
                holder.removeOpButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds a stop loss row. It matches bindBuyStopHolder except that the trigger sign spinner is
     * backed by stopUnits instead of totalOptions.
     */
    private void bindStopLossHolder(final StopLossItemHolder holder, final BotTemplateOperationItem item, int position) {
        if(item != null){

            holder.opTitleLabel.setText( ("OP" + (position + 1)) );
            holder.opMultValue.setText(String.valueOf( item.getMultiplier() ));
            holder.opMultValue.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String selectedText = holder.opMultValue.getText().toString();
                        if(listener!=null){
                            listener.onUnitsChanged(item, selectedText);
                        }
                        FormatUtils.hideKeyboard(context, holder.opMultValue);
                        return true;
                    }
                    return false;
                }
            });

            holder.opMultValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus){

                    }else{
                        //Commit changes
                        String selectedText = holder.opMultValue.getText().toString();
                        if(listener!=null){
                            listener.onUnitsChanged(item, selectedText);
                        }
                    }
                }
            });

            holder.opTriggerSign.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.opTriggerSignSpinner.performClick();
                }
            });

            if(stopUnits != null) {
                ArrayAdapter adapter = new ArrayAdapter(context, R.layout.spinner_buy_total_main_item, stopUnits);
                adapter.setDropDownViewResource(R.layout.spinner_buy_total_rd_layout);
                holder.opTriggerSignSpinner.setAdapter(adapter);
                // Math.max(0, ...) falls back to the first entry when the saved sign is not in
                // stopUnits, because indexOf then returns -1.
                holder.opTriggerSignSpinner.setSelection(Math.max(0, stopUnits.indexOf(item.getTriggerSign())));

                bindCommonFields( holder, item );

                holder.opTriggerSignSpinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                        if(listener!=null){
                            // selection is the index into stopUnits.
                            listener.onUnitsSelected(item, position);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                try{
                    Drawable dropDownDrawable = context.getResources().getDrawable(R.drawable.abc_popup_background_mtrl_mult);
                    DrawableCompat.setTint(dropDownDrawable, FormatUtils.resolveThemeColor( context, R.attr.backgroundPrimaryColor));
                    holder.opTriggerSignSpinner.setPopupBackgroundDrawable(dropDownDrawable);
                }catch (Exception ex){

                }
            }

            holder.opTriggerOffsetValue.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String selectedText = holder.opTriggerOffsetValue.getText().toString();
                        if(listener!=null){
                            listener.onTriggerOffsetChanged(item, selectedText);
                        }
                        FormatUtils.hideKeyboard(context, holder.opTriggerOffsetValue);
                        return true;
                    }
                    return false;
                }
            });

            holder.opTriggerOffsetValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus){

                    }else {
                        //Commit changes
                        String selectedText = holder.opTriggerOffsetValue.getText().toString();
                        if(listener!=null){
                            listener.onTriggerOffsetChanged(item, selectedText);
                        }
                    }
                }
            });

            if(position == (items.size() - 1) ){

                holder.removeOpButton.setVisibility(View.VISIBLE);

                holder.removeOpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(listener!=null){
                            listener.onRemoveClicked(item);
                        }
                    }
                });
            }else{
                holder.removeOpButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds a buy row. It has no multiplier field but adds a comparator spinner, a two-entry
     * trigger sign spinner and a full price sign spinner, each sign with its offset field.
     */
    private void bindBuyHolder(final BuyItemHolder holder, final BotTemplateOperationItem item, int position) {
        if(item != null){

            holder.opTitleLabel.setText( ("OP" + (position + 1)) );

            if(comparatorSymbols != null) {
                ArrayAdapter adapter = new ArrayAdapter(context, R.layout.spinner_comparator_symbol_main_item,  comparatorSymbols);
                adapter.setDropDownViewResource(R.layout.spinner_comparator_symbol_rd_layout);
                holder.comparatorSpinner.setAdapter(adapter);

                // A saved "<=" in any letter case selects index 0. Every other comparator value,
                // not only the opposite symbol, selects index 1.
                if(item.getComparator().equalsIgnoreCase("<=")) {
                    holder.comparatorSpinner.setSelection(0);
                }else {
                    holder.comparatorSpinner.setSelection(1);
                }

                // Registered with the plain listener; selection is the index into
                // comparatorSymbols.
                holder.comparatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                        if(listener!=null){
                            listener.onComparatorSelected(item, position);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                try{
                    Drawable dropDownDrawable = context.getResources().getDrawable(R.drawable.abc_popup_background_mtrl_mult);
                    DrawableCompat.setTint(dropDownDrawable, FormatUtils.resolveThemeColor( context, R.attr.backgroundPrimaryColor));
                    holder.comparatorSpinner.setPopupBackgroundDrawable(dropDownDrawable);
                }catch (Exception ex){

                }
            }

            holder.opTriggerSign.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.opTriggerSignSpinner.performClick();
                }
            });

            // The trigger spinner offers only the first and last buyUnits entries, so for a list
            // of three signs it shows entries 0 and 2. With a single entry both slots show it, and
            // the list needs at least one entry.
            if(buyUnits != null) {
                ArrayList buyUnits2 = new ArrayList();
                buyUnits2.add(buyUnits.get(0));
                buyUnits2.add(buyUnits.get((buyUnits.size()-1)));
                ArrayAdapter adapter = new ArrayAdapter(context, R.layout.spinner_buy_total_main_item, buyUnits2);
                adapter.setDropDownViewResource(R.layout.spinner_buy_total_rd_layout);

                holder.opTriggerSignSpinner.setAdapter(adapter);
                // indexOf searches the two-entry list, so a saved sign equal to neither end falls
                // back to index 0.
                holder.opTriggerSignSpinner.setSelection(Math.max(0, buyUnits2.indexOf(item.getTriggerSign())));

                bindCommonFields( holder, item );


                holder.opTriggerSignSpinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                        // Maps the two-entry selection back to the full list, index 0 to buyUnits'
                        // first entry and index 1 to its last, and shows that sign on the label
                        // before notifying. The label updates only while a listener is set.
                        if(listener!=null){
                            String triggerOffsetSign = (String) buyUnits.get(0);
                            if(position > 0) {
                                triggerOffsetSign = (String) buyUnits.get((buyUnits.size()-1));
                            }
                            holder.opTriggerSign.setText(triggerOffsetSign);
                            listener.onUnitsSelected(item, position);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                try{
                    Drawable dropDownDrawable = context.getResources().getDrawable(R.drawable.abc_popup_background_mtrl_mult);
                    DrawableCompat.setTint(dropDownDrawable, FormatUtils.resolveThemeColor( context, R.attr.backgroundPrimaryColor));
                    holder.opTriggerSignSpinner.setPopupBackgroundDrawable(dropDownDrawable);
                }catch (Exception ex){

                }
            }

            holder.opPriceSign.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.opPriceSignSpinner.performClick();
                }
            });

            // The price sign spinner uses the full buyUnits list, so its selection is an index
            // into all of it.
            if(buyUnits != null) {
                ArrayAdapter adapter = new ArrayAdapter(context, R.layout.spinner_buy_total_main_item, buyUnits);
                adapter.setDropDownViewResource(R.layout.spinner_buy_total_rd_layout);
                holder.opPriceSignSpinner.setAdapter(adapter);
                holder.opPriceSignSpinner.setSelection(Math.max(0, buyUnits.indexOf(item.getPriceSign())));
                // Both branches test buyUnits, so bindCommonFields runs twice or not at all; the
                // second pass writes the same values.
                bindCommonFields( holder, item );


                holder.opPriceSignSpinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                        if(listener!=null){
                            listener.onPriceSignSelected(item, position);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                try{
                    Drawable dropDownDrawable = context.getResources().getDrawable(R.drawable.abc_popup_background_mtrl_mult);
                    DrawableCompat.setTint(dropDownDrawable, FormatUtils.resolveThemeColor( context, R.attr.backgroundPrimaryColor));
                    holder.opPriceSignSpinner.setPopupBackgroundDrawable(dropDownDrawable);
                }catch (Exception ex){

                }
            }

            holder.opTriggerOffsetValue.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String selectedText = holder.opTriggerOffsetValue.getText().toString();
                        if(listener!=null){
                            listener.onTriggerOffsetChanged(item, selectedText);
                        }
                        FormatUtils.hideKeyboard(context, holder.opTriggerOffsetValue);
                        return true;
                    }
                    return false;
                }
            });

            holder.opTriggerOffsetValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus){

                    }else {
                        //Commit changes
                        String selectedText = holder.opTriggerOffsetValue.getText().toString();
                        if(listener!=null){
                            listener.onTriggerOffsetChanged(item, selectedText);
                        }
                    }
                }
            });

            // Price offset edits go to onPriceOffsetChanged on Done or on focus loss, as the
            // trigger offset does.
            holder.opPriceOffsetValue.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String selectedText = holder.opPriceOffsetValue.getText().toString();
                        if(listener!=null){
                            listener.onPriceOffsetChanged(item, selectedText);
                        }
                        FormatUtils.hideKeyboard(context, holder.opPriceOffsetValue);
                        return true;
                    }
                    return false;
                }
            });

            holder.opPriceOffsetValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus){

                    }else {
                        //Commit changes
                        String selectedText = holder.opPriceOffsetValue.getText().toString();
                        if(listener!=null){
                            listener.onPriceOffsetChanged(item, selectedText);
                        }
                    }
                }
            });

            if(position == (items.size() - 1) ){

                holder.removeOpButton.setVisibility(View.VISIBLE);

                holder.removeOpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(listener!=null){
                            listener.onRemoveClicked(item);
                        }
                    }
                });
            }else{
                holder.removeOpButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds a sell row. It mirrors bindBuyHolder with sellUnits in place of buyUnits, including
     * the two-entry trigger spinner and the full price sign spinner.
     */
    private void bindSellHolder(final SellItemHolder holder, final BotTemplateOperationItem item, int position) {
        if(item != null){

            holder.opTitleLabel.setText( ("OP" + (position + 1)) );

            if(comparatorSymbols != null) {
                ArrayAdapter adapter = new ArrayAdapter(context, R.layout.spinner_comparator_symbol_main_item,  comparatorSymbols);
                adapter.setDropDownViewResource(R.layout.spinner_comparator_symbol_rd_layout);
                holder.comparatorSpinner.setAdapter(adapter);

                if(item.getComparator().equalsIgnoreCase("<=")) {
                    holder.comparatorSpinner.setSelection(0);
                }else {
                    holder.comparatorSpinner.setSelection(1);
                }

                holder.comparatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                        if(listener!=null){
                            listener.onComparatorSelected(item, position);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                try{
                    Drawable dropDownDrawable = context.getResources().getDrawable(R.drawable.abc_popup_background_mtrl_mult);
                    DrawableCompat.setTint(dropDownDrawable, FormatUtils.resolveThemeColor( context, R.attr.backgroundPrimaryColor));
                    holder.comparatorSpinner.setPopupBackgroundDrawable(dropDownDrawable);
                }catch (Exception ex){

                }
            }


            holder.opTriggerSign.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.opTriggerSignSpinner.performClick();
                }
            });

            if(sellUnits != null) {
                ArrayList sellUnits2 = new ArrayList();
                // Same reduction as the buy row: only the first and last sellUnits entries.
                sellUnits2.add(sellUnits.get(0));
                sellUnits2.add(sellUnits.get((sellUnits.size()-1)));
                ArrayAdapter adapter = new ArrayAdapter(context, R.layout.spinner_buy_total_main_item, sellUnits2);
                adapter.setDropDownViewResource(R.layout.spinner_buy_total_rd_layout);

                holder.opTriggerSignSpinner.setAdapter(adapter);
                holder.opTriggerSignSpinner.setSelection(Math.max(0, sellUnits2.indexOf(item.getTriggerSign())));

                bindCommonFields( holder, item );



                holder.opTriggerSignSpinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                        if(listener!=null){
                            // Index 0 maps to sellUnits' first entry and index 1 to its last; for
                            // example, with four signs, selection 1 shows entry 3.
                            String triggerOffsetSign = (String) sellUnits.get(0);
                            if(position > 0) {
                                triggerOffsetSign = (String) sellUnits.get((sellUnits.size()-1));
                            }
                            holder.opTriggerSign.setText(triggerOffsetSign);
                            listener.onUnitsSelected(item, position);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                try{
                    Drawable dropDownDrawable = context.getResources().getDrawable(R.drawable.abc_popup_background_mtrl_mult);
                    DrawableCompat.setTint(dropDownDrawable, FormatUtils.resolveThemeColor( context, R.attr.backgroundPrimaryColor));
                    holder.opTriggerSignSpinner.setPopupBackgroundDrawable(dropDownDrawable);
                }catch (Exception ex){

                }
            }

            holder.opPriceSign.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.opPriceSignSpinner.performClick();
                }
            });
            if(sellUnits != null) {
                ArrayAdapter adapter = new ArrayAdapter(context, R.layout.spinner_buy_total_main_item, sellUnits);
                adapter.setDropDownViewResource(R.layout.spinner_buy_total_rd_layout);
                holder.opPriceSignSpinner.setAdapter(adapter);
                // Math.max(0, ...) keeps the selection at index 0 when the saved price sign is not
                // in sellUnits.
                holder.opPriceSignSpinner.setSelection(Math.max(0, sellUnits.indexOf(item.getPriceSign())));
                bindCommonFields( holder, item );


                holder.opPriceSignSpinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                        if(listener!=null){
                            listener.onPriceSignSelected(item, position);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                try{
                    Drawable dropDownDrawable = context.getResources().getDrawable(R.drawable.abc_popup_background_mtrl_mult);
                    DrawableCompat.setTint(dropDownDrawable, FormatUtils.resolveThemeColor( context, R.attr.backgroundPrimaryColor));
                    holder.opPriceSignSpinner.setPopupBackgroundDrawable(dropDownDrawable);
                }catch (Exception ex){

                }
            }

            holder.opTriggerOffsetValue.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String selectedText = holder.opTriggerOffsetValue.getText().toString();
                        if(listener!=null){
                            listener.onTriggerOffsetChanged(item, selectedText);
                        }
                        FormatUtils.hideKeyboard(context, holder.opTriggerOffsetValue);
                        return true;
                    }
                    return false;
                }
            });

            holder.opTriggerOffsetValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus){

                    }else {
                        //Commit changes
                        String selectedText = holder.opTriggerOffsetValue.getText().toString();
                        if(listener!=null){
                            listener.onTriggerOffsetChanged(item, selectedText);
                        }
                    }
                }
            });

            holder.opPriceOffsetValue.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String selectedText = holder.opPriceOffsetValue.getText().toString();
                        if(listener!=null){
                            listener.onPriceOffsetChanged(item, selectedText);
                        }
                        FormatUtils.hideKeyboard(context, holder.opPriceOffsetValue);
                        return true;
                    }
                    return false;
                }
            });

            holder.opPriceOffsetValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus){

                    }else {
                        //Commit changes
                        String selectedText = holder.opPriceOffsetValue.getText().toString();
                        if(listener!=null){
                            listener.onPriceOffsetChanged(item, selectedText);
                        }
                    }
                }
            });

            if(position == (items.size() - 1) ){

                holder.removeOpButton.setVisibility(View.VISIBLE);

                holder.removeOpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(listener!=null){
                            listener.onRemoveClicked(item);
                        }
                    }
                });
            }else{
                holder.removeOpButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds a trailing sell row. It covers the multiplier, a stop offset with its sign spinner
     * backed by stopUnits, a trigger offset with a totalOptions spinner, the early orders section
     * and the remove button.
     */
    private void bindTrailingSellHolder(final TrailingSellItemHolder holder, final BotTemplateOperationItem item, int position) {
        if(item != null){

            double stopOffset = item.getStopOffset();

            holder.opTitleLabel.setText( ("OP" + (position + 1)) );

            // String.valueOf prints the raw double, so 2 shows as "2.0" and 1.5 as "1.5".
            // refreshPercentage later writes the same value with at most two decimals.
            holder.stopOffsetValue.setText(String.valueOf(stopOffset));

            holder.opMultValue.setText(String.valueOf( item.getMultiplier() ));
            holder.opMultValue.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String selectedText = holder.opMultValue.getText().toString();
                        if(listener!=null){
                            listener.onUnitsChanged(item, selectedText);
                        }
                        FormatUtils.hideKeyboard(context, holder.opMultValue);
                        return true;
                    }
                    return false;
                }
            });

            holder.opMultValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus){

                    }else{
                        //Commit changes
                        String selectedText = holder.opMultValue.getText().toString();
                        if(listener!=null){
                            listener.onUnitsChanged(item, selectedText);
                        }
                    }
                }
            });

            holder.opStopOffsetSign.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.opStopOffsetSpinner.performClick();
                }
            });

            if(stopUnits != null) {
                ArrayAdapter adapter = new ArrayAdapter(context, R.layout.spinner_buy_total_main_item, stopUnits);
                adapter.setDropDownViewResource(R.layout.spinner_buy_total_rd_layout);
                holder.opStopOffsetSpinner.setAdapter(adapter);
                // The saved stop sign picks the selection, falling back to index 0 when it is
                // absent from stopUnits.
                holder.opStopOffsetSpinner.setSelection(Math.max(0, stopUnits.indexOf(item.getStopSign())));

                bindCommonFields( holder, item );

                holder.opStopOffsetSpinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                        if(listener!=null){
                            // The sign label shows the stopUnits entry at the chosen index before
                            // the listener hears it. As on the buy row, this happens only while a
                            // listener is set.
                            holder.opStopOffsetSign.setText((String) stopUnits.get(position));
                            listener.onStopOffsetSelected(item, position);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                try{
                    Drawable dropDownDrawable = context.getResources().getDrawable(R.drawable.abc_popup_background_mtrl_mult);
                    DrawableCompat.setTint(dropDownDrawable, FormatUtils.resolveThemeColor( context, R.attr.backgroundPrimaryColor));
                    holder.opStopOffsetSpinner.setPopupBackgroundDrawable(dropDownDrawable);
                }catch (Exception ex){

                }
            }

            // Stop offset text goes to onStopOffsetChanged on Done or on focus loss, the same pair
            // of paths the other fields use.
            holder.stopOffsetValue.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String selectedText = holder.stopOffsetValue.getText().toString();
                        if(listener!=null){
                            listener.onStopOffsetChanged(item, selectedText);
                        }
                        FormatUtils.hideKeyboard(context, holder.stopOffsetValue);
                        return true;
                    }
                    return false;
                }
            });

            holder.stopOffsetValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus){

                    }else{
                        //Commit changes
                        String selectedText = holder.stopOffsetValue.getText().toString();
                        if(listener!=null){
                            listener.onStopOffsetChanged(item, selectedText);
                        }
                    }
                }
            });

            holder.opTriggerSign.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.opTriggerSignSpinner.performClick();
                }
            });

            // The trigger sign here uses totalOptions. The trailing buy row reverses this, putting
            // totalOptions on the stop spinner and stopUnits on the trigger spinner.
            if(totalOptions != null) {
                ArrayAdapter adapter = new ArrayAdapter(context, R.layout.spinner_buy_total_main_item, totalOptions);
                adapter.setDropDownViewResource(R.layout.spinner_buy_total_rd_layout);
                holder.opTriggerSignSpinner.setAdapter(adapter);
                holder.opTriggerSignSpinner.setSelection(Math.max(0, totalOptions.indexOf(item.getTriggerSign())));

                bindCommonFields( holder, item );

                holder.opTriggerSignSpinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                        if(listener!=null){
                            listener.onUnitsSelected(item, position);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                try{
                    Drawable dropDownDrawable = context.getResources().getDrawable(R.drawable.abc_popup_background_mtrl_mult);
                    DrawableCompat.setTint(dropDownDrawable, FormatUtils.resolveThemeColor( context, R.attr.backgroundPrimaryColor));
                    holder.opTriggerSignSpinner.setPopupBackgroundDrawable(dropDownDrawable);
                }catch (Exception ex){

                }
            }

            holder.opTriggerOffsetValue.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String selectedText = holder.opTriggerOffsetValue.getText().toString();
                        if(listener!=null){
                            listener.onTriggerOffsetChanged(item, selectedText);
                        }
                        FormatUtils.hideKeyboard(context, holder.opTriggerOffsetValue);
                        return true;
                    }
                    return false;
                }
            });

            holder.opTriggerOffsetValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus){

                    }else {
                        //Commit changes
                        String selectedText = holder.opTriggerOffsetValue.getText().toString();
                        if(listener!=null){
                            listener.onTriggerOffsetChanged(item, selectedText);
                        }
                    }
                }
            });

            // hasEarlyOrders alone controls visibility. When earlyOrders is null, the section is
            // still shown, with no adapter on its spinner.
            if(hasEarlyOrders) {
                if (earlyOrders != null) {
                    ArrayAdapter adapter = new ArrayAdapter(context, R.layout.spinner_early_orders_main_item_rd, earlyOrders);
                    adapter.setDropDownViewResource(R.layout.spinner_early_orders_rd_layout);

                    holder.earlyOrdersSpinner.setAdapter(adapter);

                    // A boolean maps to two positions, false to index 0 and true to index 1, so
                    // earlyOrders must list the off choice first.
                    if (!item.isEarlyOrders()) {
                        holder.earlyOrdersSpinner.setSelection(0);
                    } else {
                        holder.earlyOrdersSpinner.setSelection(1);
                    }

                    // selection is the raw spinner index, 0 or 1 for a two-entry list.
                    holder.earlyOrdersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                            if(listener!=null){
                                listener.onEarlyOrdersSelected(item, position);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });

                    try {
                        Drawable dropDownDrawable = context.getResources().getDrawable(R.drawable.abc_popup_background_mtrl_mult);
                        DrawableCompat.setTint(dropDownDrawable, FormatUtils.resolveThemeColor(context, R.attr.backgroundPrimaryColor));
                        holder.earlyOrdersSpinner.setPopupBackgroundDrawable(dropDownDrawable);
                    } catch (Exception ex) {

                    }
                }
                holder.earlyOrdersView.setVisibility(View.VISIBLE);
            }else{
                holder.earlyOrdersView.setVisibility(View.GONE);
            }

            if(position == (items.size() - 1) ){

                holder.removeOpButton.setVisibility(View.VISIBLE);

                holder.removeOpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(listener!=null){
                            listener.onRemoveClicked(item);
                        }
                    }
                });
            }else{
                holder.removeOpButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds a trailing buy row. It matches the trailing sell row except that the stop spinner is
     * backed by totalOptions and the trigger spinner by stopUnits.
     */
    private void bindTrailingBuyHolder(final TrailingBuyItemHolder holder, final BotTemplateOperationItem item, int position) {
        if(item != null){

            double stopOffset = item.getStopOffset();
            holder.opTitleLabel.setText( ("OP" + (position + 1)) );

            // Raw double text as on the trailing sell row; refreshPercentage later rewrites it
            // truncated to two decimals.
            holder.stopOffsetValue.setText(String.valueOf(stopOffset));

            holder.opMultValue.setText(String.valueOf( item.getMultiplier() ));
            holder.opMultValue.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String selectedText = holder.opMultValue.getText().toString();
                        if(listener!=null){
                            listener.onUnitsChanged(item, selectedText);
                        }
                        FormatUtils.hideKeyboard(context, holder.opMultValue);
                        return true;
                    }
                    return false;
                }
            });

            holder.opMultValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus){

                    }else{
                        //Commit changes
                        String selectedText = holder.opMultValue.getText().toString();
                        if(listener!=null){
                            listener.onUnitsChanged(item, selectedText);
                        }
                    }
                }
            });

            holder.opStopOffsetSign.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.opStopOffsetSpinner.performClick();
                }
            });

            if(totalOptions != null) {
                ArrayAdapter adapter = new ArrayAdapter(context, R.layout.spinner_buy_total_main_item, totalOptions);
                adapter.setDropDownViewResource(R.layout.spinner_buy_total_rd_layout);
                holder.opStopOffsetSpinner.setAdapter(adapter);
                // The selection follows the saved stop sign, or index 0 when that sign is not in
                // totalOptions.
                holder.opStopOffsetSpinner.setSelection(Math.max(0, totalOptions.indexOf(item.getStopSign())));

                bindCommonFields( holder, item );


                holder.opStopOffsetSpinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                        if(listener!=null){
                            // The label shows the totalOptions entry at the chosen index, keeping
                            // the label and the spinner on the same list.
                            holder.opStopOffsetSign.setText((String) totalOptions.get(position));
                            listener.onStopOffsetSelected(item, position);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                try{
                    Drawable dropDownDrawable = context.getResources().getDrawable(R.drawable.abc_popup_background_mtrl_mult);
                    DrawableCompat.setTint(dropDownDrawable, FormatUtils.resolveThemeColor( context, R.attr.backgroundPrimaryColor));
                    holder.opStopOffsetSpinner.setPopupBackgroundDrawable(dropDownDrawable);
                }catch (Exception ex){

                }
            }

            holder.stopOffsetValue.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String selectedText = holder.stopOffsetValue.getText().toString();
                        if(listener!=null){
                            listener.onStopOffsetChanged(item, selectedText);
                        }
                        FormatUtils.hideKeyboard(context, holder.stopOffsetValue);
                        return true;
                    }
                    return false;
                }
            });

            holder.stopOffsetValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus){

                    }else{
                        //Commit changes
                        String selectedText = holder.stopOffsetValue.getText().toString();
                        if(listener!=null){
                            listener.onStopOffsetChanged(item, selectedText);
                        }
                    }
                }
            });

            holder.opTriggerSign.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.opTriggerSignSpinner.performClick();
                }
            });

            // The trigger spinner here uses stopUnits, so onUnitsSelected receives an index into
            // stopUnits for trailing buy rows.
            if(stopUnits != null) {
                ArrayAdapter adapter = new ArrayAdapter(context, R.layout.spinner_buy_total_main_item, stopUnits);
                adapter.setDropDownViewResource(R.layout.spinner_buy_total_rd_layout);
                holder.opTriggerSignSpinner.setAdapter(adapter);
                holder.opTriggerSignSpinner.setSelection(Math.max(0, stopUnits.indexOf(item.getTriggerSign())));

                bindCommonFields( holder, item );

                holder.opTriggerSignSpinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                        if(listener!=null){
                            listener.onUnitsSelected(item, position);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                try{
                    Drawable dropDownDrawable = context.getResources().getDrawable(R.drawable.abc_popup_background_mtrl_mult);
                    DrawableCompat.setTint(dropDownDrawable, FormatUtils.resolveThemeColor( context, R.attr.backgroundPrimaryColor));
                    holder.opTriggerSignSpinner.setPopupBackgroundDrawable(dropDownDrawable);
                }catch (Exception ex){

                }
            }

            holder.opTriggerOffsetValue.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String selectedText = holder.opTriggerOffsetValue.getText().toString();
                        if(listener!=null){
                            listener.onTriggerOffsetChanged(item, selectedText);
                        }
                        FormatUtils.hideKeyboard(context, holder.opTriggerOffsetValue);
                        return true;
                    }
                    return false;
                }
            });

            holder.opTriggerOffsetValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus){

                    }else {
                        //Commit changes
                        String selectedText = holder.opTriggerOffsetValue.getText().toString();
                        if(listener!=null){
                            listener.onTriggerOffsetChanged(item, selectedText);
                        }
                    }
                }
            });

            // Same visibility rule as the trailing sell row: the section shows whenever
            // hasEarlyOrders is true and is filled only if earlyOrders is non-null.
            if(hasEarlyOrders){
                if(earlyOrders != null){
                    ArrayAdapter adapter = new ArrayAdapter( context, R.layout.spinner_early_orders_main_item_rd, earlyOrders );
                    adapter.setDropDownViewResource( R.layout.spinner_early_orders_rd_layout );

                    holder.earlyOrdersSpinner.setAdapter( adapter );

                    if( !item.isEarlyOrders() ){
                        holder.earlyOrdersSpinner.setSelection( 0 );
                    }else{
                        holder.earlyOrdersSpinner.setSelection( 1 );
                    }

                    holder.earlyOrdersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                            if(listener!=null){
                                listener.onEarlyOrdersSelected(item, position);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });

                    try{
                        Drawable dropDownDrawable = context.getResources().getDrawable(R.drawable.abc_popup_background_mtrl_mult);
                        DrawableCompat.setTint(dropDownDrawable, FormatUtils.resolveThemeColor( context, R.attr.backgroundPrimaryColor));
                        holder.earlyOrdersSpinner.setPopupBackgroundDrawable(dropDownDrawable);
                    }catch (Exception ex){

                    }
                }
                holder.earlyOrdersView.setVisibility(View.VISIBLE);
            }else{
                holder.earlyOrdersView.setVisibility(View.GONE);
            }

            if(position == ( items.size() - 1 ) ){

                holder.removeOpButton.setVisibility( View.VISIBLE );

                holder.removeOpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(listener!=null){
                            listener.onRemoveClicked(item);
                        }
                    }
                });
            }else{
                holder.removeOpButton.setVisibility( View.GONE );

            }
        }
    }

    //Método genérico para los campos comunes a todos los Holder. Cada uno llamará a este método después de hacer el setAdapter
    //de su spinner propio (los que difieren de unos a otros)
    private void bindCommonFields(OperationViewHolder holder, BotTemplateOperationItem item) {

        // Each field is checked because findViewById leaves a holder field null when the row's
        // layout lacks that id. This lets one method serve all six row kinds.
        if( holder.opTriggerSign != null ){
            holder.opTriggerSign.setText( item.getTriggerSign() );
        }

        if(holder.opPriceSign != null){
            holder.opPriceSign.setText( item.getPriceSign() );
        }

        if( holder.opTriggerOffsetValue != null ){
            // Offsets are shown with String.valueOf here. refreshTriggerOffset and
            // refreshPriceOffset, by contrast, truncate them to two decimals.
            holder.opTriggerOffsetValue.setText( String.valueOf( item.getTriggerOffset() ) );
        }

        if( holder.opPriceOffsetValue != null ){
            holder.opPriceOffsetValue.setText( String.valueOf( item.getPriceOffset() ) );
        }
    }

    /**
     * Rewrites the common fields of the row holding this item, found by reference. If no holder is
     * stored for that index, the search keeps going and the call ends with no change.
     */
    public void refreshFields(BotTemplateOperationItem item) {
        if(holders != null && items != null) {
            int position = 0;
            // The foreach cast relies on every entry being a BotTemplateOperationItem, which
            // addItem ensures.
            for (BotTemplateOperationItem element : (ArrayList<BotTemplateOperationItem>) items) {
                if (element == item) {
                    OperationViewHolder holder = (OperationViewHolder) holders.get(position);

                    if (holder != null) {
                        bindCommonFields( holder, item );
                        break;
                    }
                }
                position++;
            }
        }
    }

    /**
     * Rewrites only the trigger offset field of the item's row, truncated to two decimals. It
     * needs a holder already stored for the item's index.
     */
    public void refreshTriggerOffset(BotTemplateOperationItem item) {
        if(holders != null && items != null) {
            int position = 0;
            for (BotTemplateOperationItem element : (ArrayList<BotTemplateOperationItem>) items) {
                if (element == item) {
                    OperationViewHolder holder = (OperationViewHolder) holders.get(position);

                    if (holder.opTriggerOffsetValue != null) {

                        // Local format that shadows the field. "0.##" with RoundingMode.DOWN turns
                        // 1.239 into 1.23 and 2.0 into 2, using the locale's decimal separator.
                        DecimalFormat priceFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
                        priceFormat.setRoundingMode(RoundingMode.DOWN);
                        priceFormat.applyPattern("0.##");

                        holder.opTriggerOffsetValue.setText( priceFormat.format(item.getTriggerOffset() ));
                    }
                    break;
                }
                position++;
            }
        }
    }

    /**
     * Rewrites the stop offset field of a trailing sell or trailing buy row with two truncated
     * decimals. Rows of other kinds, and an index with no stored holder, are left alone.
     */
    public void refreshPercentage(BotTemplateOperationItem item) {
        if(holders != null && items != null) {
            int position = 0;
            for (BotTemplateOperationItem element : (ArrayList<BotTemplateOperationItem>) items) {
                if (element == item) {
                    DecimalFormat priceFormat;
                    String percentageStr;
                    OperationViewHolder holder = (OperationViewHolder) holders.get(position);
                    if(holder != null){

                        if(holder instanceof TrailingSellItemHolder){
                            // The same truncating "0.##" format: a stop offset of 0.456 shows as
                            // 0.45, and 3.0 as 3.
                            priceFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
                            priceFormat.setRoundingMode(RoundingMode.DOWN);
                            priceFormat.applyPattern("0.##");

                            percentageStr = priceFormat.format(item.getStopOffset());
                            ((TrailingSellItemHolder) holder).stopOffsetValue.setText(percentageStr);
                        }else if(holder instanceof TrailingBuyItemHolder){
                            priceFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
                            priceFormat.setRoundingMode(RoundingMode.DOWN);
                            priceFormat.applyPattern("0.##");

                            percentageStr = priceFormat.format(item.getStopOffset());
                            ((TrailingBuyItemHolder) holder).stopOffsetValue.setText(percentageStr);
                        }
                    }

                    break;
                }
                position++;
            }
        }
    }

    /**
     * Shows or hides a row's remove button outside a bind. When the button is shown, a click
     * reports the given item, so callers pass the item now at that row. A null holder throws, and
     * addItem and removeItem catch that.
     */
    private void setRemoveButtonVisible(OperationViewHolder holder, boolean visible, final BotTemplateOperationItem item){
        if(visible){
            holder.removeOpButton.setVisibility(View.VISIBLE);

            holder.removeOpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener!=null){
                        listener.onRemoveClicked(item);
                    }
                }
            });
        }else {
            holder.removeOpButton.setVisibility(View.GONE);
        }
    }

    /**
     * Every callback reads the listener when an event happens, so setting it after binding still
     * takes effect for existing rows.
     */
    public void setListener(OperationListener listener) {
        this.listener = listener;
    }

    /**
     * Sends the text of whichever of the item's fields currently holds focus, committing without
     * waiting for focus to leave. Only the multiplier and, on trailing rows, the stop offset are
     * checked, and the keyboard is hidden only when a listener is set.
     */
    public void commitEditedText(BotTemplateOperationItem item){
        if(holders != null && items != null) {
            int position = 0;
            for (BotTemplateOperationItem element : (ArrayList<BotTemplateOperationItem>) items) {
                if (element == item) {
                    OperationViewHolder holder = (OperationViewHolder) holders.get(position);

                    if (holder != null) {
                        // hasFocus picks out the field being edited; unfocused fields already sent
                        // their text when they lost focus.
                        if(holder.opMultValue != null && holder.opMultValue.hasFocus()){
                            String selectedText = holder.opMultValue.getText().toString();
                            if(listener!=null){
                                listener.onUnitsChanged(item, selectedText);
                                FormatUtils.hideKeyboard(context, holder.opMultValue);
                            }
                        }

                        // Trailing rows also carry a stop offset field, checked the same way on
                        // each of the two trailing holder classes.
                        if(holder instanceof TrailingSellItemHolder){
                            TrailingSellItemHolder holder2 = (TrailingSellItemHolder)holder;
                            if(holder2.stopOffsetValue.hasFocus()){
                                String selectedText = holder2.stopOffsetValue.getText().toString();
                                if(listener!=null){
                                    listener.onStopOffsetChanged(item, selectedText);
                                    FormatUtils.hideKeyboard(context, holder2.stopOffsetValue);
                                }
                            }
                        }

                        if(holder instanceof TrailingBuyItemHolder){
                            TrailingBuyItemHolder holder2 = (TrailingBuyItemHolder)holder;
                            if(holder2.stopOffsetValue.hasFocus()){
                                String selectedText = holder2.stopOffsetValue.getText().toString();
                                if(listener!=null){
                                    listener.onStopOffsetChanged(item, selectedText);
                                    FormatUtils.hideKeyboard(context, holder2.stopOffsetValue);
                                }
                            }
                        }
                    }
                    break;
                }
                position++;
            }
        }
    }

    /**
     * Rewrites the price offset field of the item's row with at most two truncated decimals, so
     * 0.999 shows as 0.99. Like refreshTriggerOffset, it needs a holder stored for that index.
     */
    public void refreshPriceOffset(BotTemplateOperationItem item) {
        if(holders != null && items != null) {
            int position = 0;
            for (BotTemplateOperationItem element : (ArrayList<BotTemplateOperationItem>) items) {
                if (element == item) {
                    OperationViewHolder holder = (OperationViewHolder) holders.get(position);

                    if (holder.opPriceOffsetValue != null) {

                        DecimalFormat priceFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
                        priceFormat.setRoundingMode(RoundingMode.DOWN);
                        priceFormat.applyPattern("0.##");

                        holder.opPriceOffsetValue.setText( priceFormat.format(item.getPriceOffset() ));
                    }

                    break;
                }
                position++;
            }
        }
    }

    /**
     * Callbacks through which rows report edits. This adapter only forwards them and writes
     * nothing back to the item, so the receiver decides what to store and which refresh method to
     * call.
     */
    public interface OperationListener{
        /**
         * Fired by a row's remove button, which bind shows only on the last row and
         * setRemoveButtonVisible can also wire.
         */
        void onRemoveClicked(BotTemplateOperationItem item);

        /**
         * selection is an index into buyUnits for buy rows and into sellUnits for sell rows.
         */
        void onPriceSignSelected(BotTemplateOperationItem item, int selection);

        /**
         * selection indexes comparatorSymbols; only buy and sell rows send it.
         */
        void onComparatorSelected(BotTemplateOperationItem item, int selection);

        /**
         * Raw stop offset text from trailing rows, sent on Done, on focus loss or by
         * commitEditedText.
         */
        void onStopOffsetChanged(BotTemplateOperationItem item, String selectedText);

        /**
         * Raw text of the multiplier field, sent on Done, on focus loss or by commitEditedText.
         */
        void onUnitsChanged(BotTemplateOperationItem item, String selectedText);

        /**
         * Raw price offset text from buy and sell rows.
         */
        void onPriceOffsetChanged(BotTemplateOperationItem item, String selectedText);

        /**
         * selection indexes the list behind the row's trigger sign spinner. That is the two-entry
         * first/last list for buy and sell rows, totalOptions for buy stop and trailing sell rows,
         * and stopUnits for stop loss and trailing buy rows.
         */
        void onUnitsSelected(BotTemplateOperationItem item, int selection);

        /**
         * Raw trigger offset text, sent by every row kind on Done or on focus loss.
         */
        void onTriggerOffsetChanged(BotTemplateOperationItem item, String selectedText);

        /**
         * selection is the early orders spinner index; only trailing rows send it.
         */
        void onEarlyOrdersSelected(BotTemplateOperationItem item, int selection);

        /**
         * selection indexes stopUnits for trailing sell rows and totalOptions for trailing buy
         * rows.
         */
        void onStopOffsetSelected(BotTemplateOperationItem item, int selection);
    }

    /**
     * Base holder that looks up every widget any row kind may use. Ids absent from the inflated
     * layout leave their field null, which is why shared code checks fields before using them.
     */
    public static abstract class OperationViewHolder extends RecyclerView.ViewHolder {

        public View opView;

        public View opLeftView;

        public TextView opTitleLabel;

        public TextView opTitleLabel2;

        public Spinner comparatorSpinner;

        public View opUnitsContainerView;

        public ImageView opUnitsArrow;

        public CustomSelectableSpinner opUnitsSpinner;

        public View opTotalContainerView;

        public ImageView opTotalArrow;

        public CustomSelectableSpinner opTotalSpinner;

        public TextView opFeeLabel;

        public EditText opUnitsValue;

        public View opPricesView;

        public EditText opTriggerPriceValue;

        public View opTotalView;

        public EditText opPriceValue;

        public EditText opTotalValue;

        public TextView opAmountValue;

        public TextView opCurrentMarketBalance;

        public View opMultView;

        public EditText opMultValue;

        public ImageView removeOpButton;

        public TextView triggerTip;

        public View opDynPricesView;

        public TextView opTriggerSign;

        public CustomSelectableSpinner opTriggerSignSpinner;

        public EditText opTriggerOffsetValue;

        public TextView opPriceSign;

        public CustomSelectableSpinner opPriceSignSpinner;

        public EditText opPriceOffsetValue;

        public CustomSelectableSpinner opStopOffsetSpinner;

        public TextView opStopOffsetSign;

        public View leverageView;

        public CustomSelectableSpinner leverageSpinner;

        public TextView leverageValue;

        public View dynInfoView;

        public TextView refPriceLabel;

        public ImageView dynPriceInfo;

        public TextView changeDynButton;

        public View infoView;

        /**
         * All lookups run once, when the holder is created, so each bind reuses the found views
         * instead of searching the view tree again.
         */
        public OperationViewHolder(View view) {
            super(view);
            opView = view.findViewById(R.id.opView);
            opLeftView = view.findViewById(R.id.opLeftView);
            opTitleLabel = (TextView) view.findViewById(R.id.opTitleLabel);
            opTitleLabel2 = (TextView) view.findViewById(R.id.opTitleLabel2);
            comparatorSpinner = (Spinner) view.findViewById(R.id.comparatorSignSpinner);
            opUnitsContainerView = view.findViewById(R.id.opUnitsContainerView);
            opUnitsArrow = (ImageView) view.findViewById(R.id.opUnitsArrow);
            opUnitsSpinner = (CustomSelectableSpinner) view.findViewById(R.id.opUnitsSpinner);
            opTotalContainerView = view.findViewById(R.id.opTotalContainerView);
            opTotalArrow = (ImageView) view.findViewById(R.id.opTotalArrow);
            opTotalSpinner = (CustomSelectableSpinner) view.findViewById(R.id.opTotalSpinner);
            opFeeLabel = (TextView) view.findViewById(R.id.opFeeLabel);
            opUnitsValue = (EditText) view.findViewById(R.id.opUnitsValue);
            opPricesView = view.findViewById(R.id.opPricesView);
            opTriggerPriceValue = (EditText) view.findViewById(R.id.opTriggerPriceValue);
            opTotalView = view.findViewById(R.id.opTotalView);
            opPriceValue = (EditText) view.findViewById(R.id.opPriceValue);
            opTotalValue = (EditText) view.findViewById(R.id.opTotalValue);
            opAmountValue = (TextView) view.findViewById(R.id.opAmountValue);
            opCurrentMarketBalance = (TextView) view.findViewById(R.id.opCurrentMarketBalance);
            opMultView = view.findViewById(R.id.opMultView);
            opMultValue = (EditText) view.findViewById(R.id.opMultValue);
            removeOpButton = (ImageView) view.findViewById(R.id.removeOpButton);
            triggerTip = (TextView) view.findViewById(R.id.triggerTip);
            opDynPricesView = view.findViewById(R.id.opDynPricesView);
            opTriggerSign = (TextView) view.findViewById(R.id.opTriggerSign);
            opTriggerSignSpinner = (CustomSelectableSpinner) view.findViewById(R.id.opTriggerSignSpinner);
            opTriggerOffsetValue = (EditText) view.findViewById(R.id.opTriggerOffsetValue);
            opPriceSign = (TextView) view.findViewById(R.id.opPriceSign);
            opPriceSignSpinner = (CustomSelectableSpinner) view.findViewById(R.id.opPriceSignSpinner);
            opPriceOffsetValue = (EditText) view.findViewById(R.id.opPriceOffsetValue);
            opStopOffsetSpinner = (CustomSelectableSpinner) view.findViewById(R.id.opStopOffsetSpinner);
            opStopOffsetSign = (TextView) view.findViewById(R.id.opStopOffsetSign);
            leverageView = view.findViewById(R.id.leverageView);
            leverageSpinner = (CustomSelectableSpinner) view.findViewById(R.id.leverageSpinner);
            leverageValue = (TextView) view.findViewById(R.id.leverageValue);
            dynInfoView = view.findViewById(R.id.dynInfoView);
            refPriceLabel = (TextView) view.findViewById(R.id.refPriceLabel);
            dynPriceInfo = (ImageView) view.findViewById(R.id.dynPriceInfo);
            changeDynButton = (TextView) view.findViewById(R.id.changeDynButton);
            infoView = view.findViewById(R.id.infoView);
        }
    }

    /**
     * Buy rows need nothing beyond the base widgets.
     */
    public static class BuyItemHolder extends OperationViewHolder {

        public BuyItemHolder(View view) {
            super(view);
        }
    }

    /**
     * Adds the percentage widgets looked up from the sell layout.
     */
    public static class SellItemHolder extends OperationViewHolder {

        public EditText percentageValue;

        public View percentageTypeSpinnerView;

        public ImageView percentageTypeInfo;

        public Spinner percentageTypeSpinner;

        public SellItemHolder(View view) {
            super(view);
            percentageValue = (EditText) view.findViewById(R.id.opUnitsPercentageValue);
            percentageTypeSpinnerView = view.findViewById(R.id.sellPercentageTypeSpinnerView);
            percentageTypeInfo = (ImageView) view.findViewById(R.id.sellPercentageTypeInfo);
            percentageTypeSpinner = (Spinner) view.findViewById(R.id.sellPercentageTypeSpinner);
        }
    }

    /**
     * Adds a detail label and a multiplier hint looked up from the stop loss layout.
     */
    public static class StopLossItemHolder  extends OperationViewHolder {

        public TextView opDetailLabel;

        public TextView recommendedMult;

        public StopLossItemHolder(View view) {
            super(view);
            opDetailLabel = (TextView) view.findViewById(R.id.opDetailLabel);
            recommendedMult = (TextView) view.findViewById(R.id.recommendedMult);
        }
    }

    /**
     * Adds the same two extra lookups as the stop loss holder, here for the buy stop layout.
     */
    public static class BuyStopItemHolder  extends OperationViewHolder {

        public TextView opDetailLabel;

        public TextView recommendedMult;

        public BuyStopItemHolder(View view) {
            super(view);
            opDetailLabel = (TextView) view.findViewById(R.id.opDetailLabel);
            recommendedMult = (TextView) view.findViewById(R.id.recommendedMult);
        }
    }

    /**
     * Adds the stop offset field and the early orders section for trailing sell rows.
     * bindTrailingSellHolder, refreshPercentage and commitEditedText reach these extras through a
     * cast.
     */
    public static class TrailingSellItemHolder extends OperationViewHolder {

        public EditText stopOffsetValue;

        public EditText unitsPercentageValue;

        public View percentageTypeSpinnerView;

        public ImageView percentageTypeInfo;

        public Spinner percentageTypeSpinner;

        public View multView;

        public View earlyOrdersView;

        public Spinner earlyOrdersSpinner;

        public TrailingSellItemHolder(View view) {
            super(view);
            stopOffsetValue = (EditText) view.findViewById(R.id.opStopOffsetValue);
            unitsPercentageValue = (EditText) view.findViewById(R.id.opUnitsPercentageValue);
            percentageTypeSpinnerView = view.findViewById(R.id.sellPercentageTypeSpinnerView);
            percentageTypeInfo = (ImageView) view.findViewById(R.id.sellPercentageTypeInfo);
            percentageTypeSpinner = (Spinner) view.findViewById(R.id.sellPercentageTypeSpinner);
            // Looks up the same id as the base opMultView, so both fields refer to one view.
            multView = view.findViewById(R.id.opMultView);
            earlyOrdersView = view.findViewById(R.id.earlyOrdersView);
            earlyOrdersSpinner = (Spinner) view.findViewById(R.id.earlyOrdersSpinner);
        }
    }

    /**
     * Trailing buy counterpart, with its own stop offset field and early orders section.
     */
    public static class TrailingBuyItemHolder extends OperationViewHolder {

        public EditText stopOffsetValue;

        public Spinner fixedPropertySpinner;

        public View multView;

        public View earlyOrdersView;

        public Spinner earlyOrdersSpinner;

        public TextView triggerTip2;

        public TrailingBuyItemHolder(View view) {
            super(view);
            stopOffsetValue = (EditText) view.findViewById(R.id.opStopOffsetValue);
            fixedPropertySpinner = (Spinner) view.findViewById(R.id.fixedPropertySpinner);
            multView = view.findViewById(R.id.opMultView);
            earlyOrdersView = view.findViewById(R.id.earlyOrdersView);
            earlyOrdersSpinner = (Spinner) view.findViewById(R.id.earlyOrdersSpinner);
            // Uses the same id as the base triggerTip, so triggerTip2 and triggerTip refer to one
            // view.
            triggerTip2 = (TextView) view.findViewById(R.id.triggerTip);
        }
    }

}
