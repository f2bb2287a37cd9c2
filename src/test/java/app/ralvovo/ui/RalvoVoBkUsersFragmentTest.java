/*
 * Drives the Bk copy-trading screen under Robolectric. It covers the master account card, the
 * copier list, positions, orders and credentials, all against the copy-trading state of
 * `ExchangeServer`. Each test starts its own server, sets a fixed user and can grant the product
 * before it builds `MainRDActivity` and picks the Bk drawer entry. Helpers chain from opening the
 * screen, to waiting for the master card, to opening a copier's option sheet. Tests then check the
 * UI text and the state the server recorded.
 */
package app.ralvovo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import settings.AppSettings;
import stubs.copytrading.CopyTradingServer;
import stubs.copytrading.CopyTradingState;
import stubs.exchange.ExchangeServer;

/** The Bk copy-trading screen (master and copiers) opened from the drawer, against the copy-trading stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RalvoVoBkUsersFragmentTest {
    /**
     * Every test acts as this one user, the same id the server state is read and seeded under.
     */
    private static final String USER = "ct-user-1";
    private CopyTradingState server;
    private MainRDActivity activity;

    @Before
    public void startServer() {
        // Started and stored before any activity is built, so the screen's first load goes to this
        // server.
        AppSettings.getInstance().setServerAddress(ExchangeServer.start());
        server = ExchangeServer.copyTradingState();
    }

    @After
    public void stopServer() {
        ExchangeServer.stop();
    }

    private void open(boolean paid) {
        AppSettings.getInstance().setUserId(USER);
        // This screen is unlocked with `CopyTradingServer.ME_PRODUCT`.
        if (paid) server.grantProduct(USER, CopyTradingServer.ME_PRODUCT);
        activity = Robolectric.buildActivity(MainRDActivity.class).setup().get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_ralvovo_bk));
        // A single looper pass is enough here; the later `waitFor` calls cover the slower loads.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Up to 200 rounds of 50 ms looper time plus 10 ms real sleep, so replies from other threads
     * can land, then asserts the condition, failing after about 10 s of looper time.
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Throws if the id is absent or is not a `TextView`, which fails the calling test at that
     * step.
     */
    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private RecyclerView copiers() {
        return activity.findViewById(R.id.copiersRecyclerView);
    }

    private void openMaster(boolean paid) {
        open(paid);
        // The master card is loaded once its alias reads "Main account"; tests that need master
        // data wait on this first.
        waitFor(() -> "Main account".equals(text(activity.getWindow().getDecorView(), R.id.alias)));
    }

    private Dialog copierOptions() {
        openMaster(true);
        // One copier row must be laid out before it can be clicked.
        waitFor(() -> copiers().getChildCount() == 1);
        copiers().getChildAt(0).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Waits until the sheet's list has more children than the index, so the returned row is bound.
     */
    private View row(Dialog sheet, int index) {
        RecyclerView list = sheet.findViewById(R.id.positionsRecyclerView);
        waitFor(() -> list.getChildCount() > index);
        return list.getChildAt(index);
    }

    @Test
    public void masterCardShowsTheMasterAndItsResults() {
        openMaster(true);
        View root = activity.getWindow().getDecorView();
        // The win-rate text ends with the count in brackets, here 25, and nROE is shown signed
        // with a leading "+".
        assertTrue(text(root, R.id.winRateValue).endsWith("(25)"));
        assertTrue(text(root, R.id.nROEValue).startsWith("+"));
        // The key is shown as its first eight characters followed by "...".
        assertEquals("bg_stand...", text(root, R.id.apiKeyShortValue));
    }

    @Test
    public void withoutTheProductNoAccountsAreShown() {
        open(false);
        View empty = activity.findViewById(R.id.notFoundContainerView);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        // Without the product the empty view shows, and the card falls back to the generic master
        // string instead of an account alias.
        assertEquals(activity.getString(R.string.master), text(activity.getWindow().getDecorView(), R.id.alias));
    }

    @Test
    public void listsTheCopiersAndAddsOneToConfigure() {
        openMaster(true);
        waitFor(() -> copiers().getChildCount() == 1);
        // The copier count label wraps the number in brackets.
        assertEquals("(1)", text(activity.getWindow().getDecorView(), R.id.copiersNumLabel));
        activity.findViewById(R.id.addCopierButton).performClick();
        // Adding creates the copier on the server first, taking it from 1 to 2, and then opens its
        // configure sheet, found by its email field.
        waitFor(() -> server.bkCopiers(USER).size() == 2);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.accountEmailTextField) != null);
    }

    @Test
    public void copierOptionsPauseTheCopier() {
        Dialog options = copierOptions();
        assertEquals(activity.getString(R.string.copier_options), text(options.getWindow().getDecorView(), R.id.titleLabel));
        options.findViewById(R.id.pauseUserButton).performClick();
        waitFor(() -> server.bkCopiers(USER).get(0).isPaused());
    }

    @Test
    public void openPositionsShowTheOpenTabThenCloseOneAndIgnoreItOnceClosed() {
        openMaster(true);
        activity.findViewById(R.id.seeOpenPositionsButton).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.positionStatusTabLayout) != null);
        Dialog sheet = ShadowDialog.getLatestDialog();
        TabLayout tabs = sheet.findViewById(R.id.positionStatusTabLayout);
        // The positions sheet opens on tab 1, the open positions, not the first tab.
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals("BTCUSDT", text(row(sheet, 0), R.id.positionSymbol));
        // On an open position the action button closes it on the server.
        row(sheet, 0).findViewById(R.id.positionActionButton).performClick();
        waitFor(() -> !server.bkMaster(USER).isOpen("bk-1-p1"));
        // Tab 0 holds closed positions; with the one just closed it lists two.
        tabs.getTabAt(0).select();
        waitFor(() -> ((RecyclerView) sheet.findViewById(R.id.positionsRecyclerView)).getAdapter().getItemCount() == 2);
        // On a closed row the same button asks to ignore it, and only the confirm dialog sends the
        // request. Afterwards the closed list drops from 2 to 1.
        row(sheet, 0).findViewById(R.id.positionActionButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton).performClick();
        waitFor(() -> server.bkMaster(USER).isIgnored("bk-1-p1"));
        waitFor(() -> ((RecyclerView) sheet.findViewById(R.id.positionsRecyclerView)).getAdapter().getItemCount() == 1);
    }

    @Test
    public void configureChecksTheEmailThenSavesEmailAndNotes() {
        Dialog options = copierOptions();
        options.findViewById(R.id.updateUserButton).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.accountEmailTextField)).setText("not an email");
        // A malformed email is refused inside the sheet, with the error label set before anything
        // is sent.
        sheet.findViewById(R.id.saveButton).performClick();
        assertEquals(activity.getString(R.string.bk_error_email), text(sheet.getWindow().getDecorView(), R.id.errorDescriptionLabel));
        ((EditText) sheet.findViewById(R.id.accountEmailTextField)).setText("client.b@example.com");
        ((EditText) sheet.findViewById(R.id.accountNotesTextField)).setText("pays monthly");
        sheet.findViewById(R.id.saveButton).performClick();
        // Email and notes are saved together; once the email arrives, the notes are checked
        // without waiting again.
        waitFor(() -> "client.b@example.com".equals(server.bkCopiers(USER).get(0).email()));
        assertEquals("pays monthly", server.bkCopiers(USER).get(0).notes());
    }

    @Test
    public void credentialsSheetRefusesAWrongKeyAndAcceptsTheRightOne() {
        openMaster(true);
        // The card's config button opens the credentials sheet directly.
        activity.findViewById(R.id.configButton).performClick();
        Dialog keys = ShadowDialog.getLatestDialog();
        ((EditText) keys.findViewById(R.id.apiKeyTextField)).setText("bg_standin_key_0001");
        ((EditText) keys.findViewById(R.id.apiSecretTextField)).setText("wrong");
        ((EditText) keys.findViewById(R.id.apiPassphraseTextField)).setText("standinpass");
        keys.findViewById(R.id.saveButton).performClick();
        TextView status = keys.findViewById(R.id.apiKeyGeneralStatus);
        waitFor(() -> activity.getString(R.string.not_valid_api_keys).equals(status.getText().toString()));
        ((EditText) keys.findViewById(R.id.apiSecretTextField)).setText("standin-secret-0001");
        // Lets the edit's listeners run so the sheet takes the corrected secret before Save is
        // pressed again.
        ShadowLooper.idleMainLooper();
        keys.findViewById(R.id.saveButton).performClick();
        waitFor(() -> activity.getString(R.string.valid_api_keys).equals(status.getText().toString()));
    }

    @Test
    public void deleteTheMasterAfterConfirming() {
        openMaster(true);
        // Tapping the card opens the master's options, which carry their own title, unlike the
        // copier options.
        activity.findViewById(R.id.userConfigView).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.master_options), text(options.getWindow().getDecorView(), R.id.titleLabel));
        options.findViewById(R.id.deleteUserButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton).performClick();
        waitFor(() -> !server.bkMaster(USER).isConfigured());
        // Once the master is removed the card gives way to the not-configured view.
        waitFor(() -> activity.findViewById(R.id.noUserConfigContainer).getVisibility() == View.VISIBLE);
    }

    @Test
    public void ordersTabListsTheOrdersOfEveryAccount() {
        openMaster(true);
        ((TabLayout) activity.findViewById(R.id.ralvoVoTabs)).getTabAt(1).select();
        waitFor(() -> activity.findViewById(R.id.bkOrdersList) != null
                && ((ListView) activity.findViewById(R.id.bkOrdersList)).getCount() == 2);
        ListView orders = activity.findViewById(R.id.bkOrdersList);
        // Each entry is "alias: symbol side quantity @ price", with the master's orders before the
        // copier's.
        assertEquals("Main account: BTCUSDT BUY 0.002 @ 61000.0", orders.getItemAtPosition(0));
        assertEquals("Client A: BTCUSDT BUY 0.002 @ 61000.0", orders.getItemAtPosition(1));
    }
}
