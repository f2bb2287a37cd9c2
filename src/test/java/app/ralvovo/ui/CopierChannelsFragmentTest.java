/*
 * Drives the signal copy-trading screen end to end under Robolectric against the copy-trading
 * state kept by `ExchangeServer`. Each test points the app at a freshly started server, sets the
 * signed-in user, and can grant the signal product. It then builds `MainRDActivity` and picks the
 * drawer entry. Tests act through real views and dialogs, pumping the main looper. They check both
 * what the screen shows and what the server recorded through the `CopyTradingState` handle.
 * Per-test setup and teardown give every test its own server, so state from one test never carries
 * over.
 */
package app.ralvovo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;
import com.zalvelio.forbittrex.modules.store.presentation.ui.fragment.ProfileFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import settings.AppSettings;
import stubs.copytrading.CopyTradingServer;
import stubs.copytrading.CopyTradingState;
import stubs.exchange.ExchangeServer;

/** The signal copy-trading screen opened from the drawer, against the copy-trading stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CopierChannelsFragmentTest {
    /**
     * Handle on the server's copy-trading data for this test run; tests seed it (products,
     * copiers) and read back what the UI saved.
     */
    private CopyTradingState server;
    private MainRDActivity activity;

    @Before
    public void startServer() {
        // The server must be running and its address stored before the activity is built, so the
        // screen's first requests reach it.
        AppSettings.getInstance().setServerAddress(ExchangeServer.start());
        server = ExchangeServer.copyTradingState();
    }

    @After
    public void stopServer() {
        ExchangeServer.stop();
    }

    /**
     * Seeds the user and, when paid, the product before building the activity, because the screen
     * decides signed-out, locked or listed on its first load.
     */
    private void open(String userId, boolean paid) {
        AppSettings.getInstance().setUserId(userId);
        if (paid) server.grantProduct(userId, CopyTradingServer.SG_PRODUCT);
        activity = Robolectric.buildActivity(MainRDActivity.class).setup().get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Selects the menu item through the activity's own listener, so the fragment swap runs as
        // a real drawer tap would.
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_ralvovo_sg));
        idle();
    }

    /**
     * Advances the main looper five times by 300 ms, 1.5 s of looper time in all, so posted and
     * delayed UI work can finish after a navigation or sheet change.
     */
    private static void idle() {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Polls up to 200 times; each pass runs 50 ms of main-looper time and sleeps 10 ms of real
     * time so responses from other threads can arrive. The worst case is 10 s of looper time and
     * about 2 s real, and the final assert fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        assertTrue(condition.getAsBoolean());
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.channelsRecyclerView);
    }

    /**
     * Returns -1 when the list or its adapter is not there yet, so a wait for a count cannot be
     * met before the list exists.
     */
    private int rows() {
        RecyclerView list = list();
        return list != null && list.getAdapter() != null ? list.getAdapter().getItemCount() : -1;
    }

    private Dialog tapRowAndOption(int option) {
        // Waits for both copiers and at least one laid-out child, because `getChildAt(0)` is null
        // until the list has bound a row.
        waitFor(() -> rows() == 2 && list().getChildCount() > 0);
        list().getChildAt(0).performClick();
        // The row tap opens an options dialog; the latest shown dialog is taken to be that sheet.
        Dialog options = ShadowDialog.getLatestDialog();
        options.findViewById(option).performClick();
        return options;
    }

    private Dialog configureSheet() {
        // The update option replaces the options sheet with the configure sheet, and `idle()` lets
        // it show before it is fetched as the latest dialog.
        tapRowAndOption(R.id.updateUserButton);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void signedOutTheScreenAsksToSignIn() {
        // An empty user id stands for being signed out.
        open("", false);
        TextView message = activity.findViewById(R.id.ralvoVoMessage);
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.ctsg_sign_in_message), message.getText().toString());
    }

    @Test
    public void withoutTheProductTheScreenIsLocked() {
        open("ct-user-1", false);
        TextView message = activity.findViewById(R.id.ralvoVoMessage);
        // Waits on the message text rather than its visibility, since the message view is also
        // used for the signed-out case.
        waitFor(() -> activity.getString(R.string.ctsg_locked_message).equals(message.getText().toString()));
        assertEquals(View.GONE, activity.findViewById(R.id.ralvoVoContentFrame).getVisibility());
    }

    @Test
    public void listsTheCopiersAndPullToRefreshLoadsNewOnes() throws Exception {
        open("ct-user-1", true);
        waitFor(() -> rows() == 2);
        // Adds a third copier on the server only, so the list grows only if a refresh really asks
        // the server again.
        server.addCopier("ct-user-1", "ch-beta", false);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);
        // `SwipeRefreshLayout` keeps its refresh listener in the private field `mListener`, and
        // reflection calls it as a pull gesture would. A rename of that field in the library
        // breaks this test.
        Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) field.get(swipe)).onRefresh();
        waitFor(() -> rows() == 3);
    }

    @Test
    public void pauseFromTheOptionsSheet() {
        open("ct-user-1", true);
        tapRowAndOption(R.id.pauseUserButton);
        waitFor(() -> server.copiers("ct-user-1").get(0).isPaused());
        // Checks both the server flag and the row's state label, so the list must also be redrawn
        // after the pause.
        waitFor(() -> activity.getString(R.string.paused).equals(((TextView) list().getChildAt(0).findViewById(R.id.copierState)).getText().toString()));
    }

    @Test
    public void configureChecksTheAmountThenSaves() {
        open("ct-user-1", true);
        Dialog sheet = configureSheet();
        ((EditText) sheet.findViewById(R.id.fixedBalanceField)).setText("0");
        sheet.findViewById(R.id.saveButton).performClick();
        // An amount of 0 is refused in the sheet itself, before any request; then 25 is saved and
        // read back from the server as 25.0.
        assertEquals(activity.getString(R.string.ctsg_error_fiat_per_trade), ((TextView) sheet.findViewById(R.id.errorDescriptionLabel)).getText().toString());
        ((EditText) sheet.findViewById(R.id.fixedBalanceField)).setText("25");
        sheet.findViewById(R.id.saveButton).performClick();
        waitFor(() -> server.copiers("ct-user-1").get(0).fiatPerTrade() == 25.0);
    }

    @Test
    public void aBalancePercentBelowOneKeepsItsZero() {
        open("ct-user-1", true);
        Dialog sheet = configureSheet();
        sheet.findViewById(R.id.balanceCustomPercButton).performClick();
        EditText percent = sheet.findViewById(R.id.customBalanceField);
        percent.setText("0.5");
        // The field must keep the leading zero of a fraction such as 0.5, not drop it to ".5" or
        // "5".
        assertEquals("0.5", percent.getText().toString());
    }

    @Test
    public void credentialsSheetChecksAndKeepsTheKey() {
        open("ct-user-1", true);
        Dialog sheet = configureSheet();
        sheet.findViewById(R.id.setApiKeysButton).performClick();
        Dialog keys = ShadowDialog.getLatestDialog();
        ((EditText) keys.findViewById(R.id.apiKeyTextField)).setText("bg_standin_key_0001");
        ((EditText) keys.findViewById(R.id.apiSecretTextField)).setText("standin-secret-0001");
        ((EditText) keys.findViewById(R.id.apiPassphraseTextField)).setText("wrong");
        keys.findViewById(R.id.saveButton).performClick();
        TextView status = keys.findViewById(R.id.apiKeyGeneralStatus);
        waitFor(() -> activity.getString(R.string.not_valid_api_keys).equals(status.getText().toString()));
        // After a refused key set the Save button stops taking clicks until a field changes.
        assertFalse(keys.findViewById(R.id.saveButton).isClickable());
        ((EditText) keys.findViewById(R.id.apiPassphraseTextField)).setText("standinpass");
        // Running the looper once lets the text-change handling turn Save back on.
        ShadowLooper.idleMainLooper();
        assertTrue(keys.findViewById(R.id.saveButton).isClickable()); // a tap reaches Save without reopening the sheet
        keys.findViewById(R.id.saveButton).performClick();
        waitFor(() -> activity.getString(R.string.valid_api_keys).equals(status.getText().toString()));
        // The server keeps the key's first eight characters as its preview: "bg_standin_key_0001"
        // gives "bg_stand".
        assertEquals("bg_stand", server.copiers("ct-user-1").get(0).apiKeyPreview());
        // Opened again, the copier shows the saved key and Delete keys.
        View loading = activity.findViewById(R.id.loadingView).findViewById(R.id.containerView);
        // Waits until the activity's loading overlay hides, so the save has settled before the
        // sheets are closed and reopened.
        waitFor(() -> loading.getVisibility() == View.GONE);
        keys.findViewById(R.id.closeButton).performClick();
        idle();
        sheet.findViewById(R.id.closeButton).performClick();
        idle();
        Dialog again = configureSheet();
        // When the sheet opens again it shows the stored preview with "..." appended.
        assertEquals("bg_stand...", ((TextView) again.findViewById(R.id.apiKeyText)).getText().toString());
        assertEquals(View.VISIBLE, again.findViewById(R.id.deleteApiKeysButton).getVisibility());
    }

    @Test
    public void aTouchOnAVirtualCopiersLockedSectionOpensTheStore() {
        open("ct-user-1", true);
        // Needs a second laid-out row, since the copier under test is the second one.
        waitFor(() -> rows() == 2 && list().getChildCount() > 1);
        list().getChildAt(1).performClick(); // ch-beta's copier is virtual
        ShadowDialog.getLatestDialog().findViewById(R.id.updateUserButton).performClick();
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        EditText field = sheet.findViewById(R.id.fixedBalanceField);
        // Scrolls the amount field into view inside the sheet, so the window location read next
        // matches where it is drawn.
        field.requestRectangleOnScreen(new Rect(0, 0, field.getWidth(), field.getHeight()), true);
        idle();
        int[] at = new int[2];
        field.getLocationInWindow(at);
        View window = sheet.getWindow().getDecorView();
        // Sends a down and an up at the field's centre through the sheet's decor view, rather than
        // calling `performClick`, so any touch handling of the sheet above the field takes part.
        // `MotionEvent.obtain` takes down time, event time, action, x, y and meta state.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            window.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + field.getWidth() / 2f, at[1] + field.getHeight() / 2f, 0));
        }
        idle();
        // The touch must not focus the field; it opens the store instead, and every dialog is
        // dismissed on the way.
        assertFalse(field.hasFocus());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ProfileFragment);
        waitFor(() -> activity.findViewById(R.id.storeMessage) != null && activity.findViewById(R.id.storeMessage).isShown()
                && activity.getString(R.string.store_purchase_not_paid).equals(((TextView) activity.findViewById(R.id.storeMessage)).getText().toString()));
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void deleteAfterConfirming() {
        open("ct-user-1", true);
        // Deleting asks first; only the confirm dialog's button sends the delete.
        tapRowAndOption(R.id.deleteUserButton);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.confirmButton).performClick();
        waitFor(() -> rows() == 1);
        // The deleted copier is the first row's, `cp-1`, and the server no longer returns it.
        assertNull(server.copier("ct-user-1", "cp-1"));
    }
}
