/*
 * Runs the bot operations editor inside MainRDActivity under Robolectric. It checks that spinner
 * choices and typed text reach the BotTemplateOperationItem objects the fragment holds, that each
 * row's labels follow them, and that only the last operation offers removal. Helpers add an
 * operation of a type, find a row's view, and type text as the keyboard would; each step idles the
 * main looper so posted work runs before the next check.
 */
package app.bot.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.bots.domain.model.BotTemplateOperationItem;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BotTemplateOperationsFragmentTest {
    private BotTemplateOperationsFragment screen;
    private RecyclerView list;

    /**
     * The menu entry commits the fragment asynchronously; idling the looper first lets
     * findFragmentById find it in content_frame.
     */
    @Before
    public void openEditor() {
        MainRDActivity activity = Robolectric.buildActivity(MainRDActivity.class).setup().get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_bot_operations));
        ShadowLooper.idleMainLooper();
        screen = (BotTemplateOperationsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        list = activity.findViewById(R.id.operationsList);
    }

    /**
     * The type constant is used as the spinner position, so it must match the order of
     * opTypeSpinner's entries.
     */
    private void add(int type) {
        ((Spinner) screen.requireView().findViewById(R.id.opTypeSpinner)).setSelection(type);
        screen.requireView().findViewById(R.id.addOpButton).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Only an attached row has a holder; for a position without one this line throws.
     */
    private View row(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void type(int position, int field, String text) {
        EditText edit = row(position).findViewById(field);
        edit.setText(text);
        // Sends the done action after the text, as the keyboard does, then idles so any posted
        // update runs before the assertions.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void addsEditsAndRemovesOperations() {
        add(BotTemplateOperationItem.TYPE_BUY);
        add(BotTemplateOperationItem.TYPE_TRAILING_SELL);
        // These are the fragment's own objects, so later edits show up in them without a fresh
        // lookup.
        BotTemplateOperationItem buy = screen.getOperations().get(0);
        BotTemplateOperationItem trailing = screen.getOperations().get(1);

        ((Spinner) row(0).findViewById(R.id.comparatorSignSpinner)).setSelection(1);
        ((Spinner) row(0).findViewById(R.id.opTriggerSignSpinner)).setSelection(1);
        ((Spinner) row(0).findViewById(R.id.opPriceSignSpinner)).setSelection(1);
        ShadowLooper.idleMainLooper();
        type(0, R.id.opTriggerOffsetValue, "2.5");
        type(1, R.id.opStopOffsetValue, "1.239");
        type(1, R.id.opMultValue, "3");
        ((Spinner) row(1).findViewById(R.id.earlyOrdersSpinner)).setSelection(1);
        ((Spinner) row(1).findViewById(R.id.opStopOffsetSpinner)).setSelection(1);
        ShadowLooper.idleMainLooper();

        // Entry 1 of comparatorSignSpinner is ">=".
        assertEquals(">=", buy.getComparator());
        // The buy trigger spinner offers the first and last buy unit: its second entry is the last one.
        assertEquals("USDT", buy.getTriggerSign());
        // Entry 1 of the price sign spinner is "ticks".
        assertEquals("ticks", buy.getPriceSign());
        assertEquals(2.5, buy.getTriggerOffset(), 0);
        assertEquals(1.239, trailing.getStopOffset(), 0);
        // The model keeps 1.239 while the field shows 1.23: the shown text is cut to two decimals,
        // since rounding would give 1.24.
        assertEquals("1.23", ((TextView) row(1).findViewById(R.id.opStopOffsetValue)).getText().toString());
        assertEquals(3, trailing.getMultiplier(), 0);
        assertEquals(true, trailing.isEarlyOrders());
        // Entry 1 of opStopOffsetSpinner picks USDT, and the opStopOffsetSign label shows the same
        // unit.
        assertEquals("USDT", trailing.getStopSign());
        assertEquals("USDT", ((TextView) row(1).findViewById(R.id.opStopOffsetSign)).getText().toString());

        // Only the last operation can be removed; removing it offers the remove button on the one before.
        assertEquals(View.GONE, row(0).findViewById(R.id.removeOpButton).getVisibility());
        row(1).findViewById(R.id.removeOpButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, screen.getOperations().size());
        // After the removal, row 0 is the last one and shows its remove button.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.removeOpButton).getVisibility());
    }

    @Test
    public void aRebindKeepsTheSavedUnitsAndTextThatIsNoNumberKeepsTheValue() {
        add(BotTemplateOperationItem.TYPE_SELL);
        BotTemplateOperationItem sell = screen.getOperations().get(0);
        ((Spinner) row(0).findViewById(R.id.opTriggerSignSpinner)).setSelection(1);
        ((Spinner) row(0).findViewById(R.id.opPriceSignSpinner)).setSelection(2);
        ShadowLooper.idleMainLooper();
        type(0, R.id.opPriceOffsetValue, "0.75");

        // Forces row 0 to be bound again from the saved item.
        list.getAdapter().notifyItemChanged(0);
        ShadowLooper.idleMainLooper();
        // "abc" is no number, so the saved 0.75 stays and the field shows it again.
        type(0, R.id.opPriceOffsetValue, "abc");

        assertEquals("USDT", sell.getTriggerSign());
        // Entry 2 of the sell's price sign spinner is USDT too, and both units survive the rebind.
        assertEquals("USDT", sell.getPriceSign());
        assertEquals("USDT", ((TextView) row(0).findViewById(R.id.opTriggerSign)).getText().toString());
        assertEquals(0.75, sell.getPriceOffset(), 0);
        assertEquals("0.75", ((TextView) row(0).findViewById(R.id.opPriceOffsetValue)).getText().toString());
    }
}
