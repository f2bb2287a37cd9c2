/*
 * Drives the ME copy-trading screens under Robolectric against the copy-trading state of
 * `ExchangeServer`. These are the masters ranking and the user's own copies, both opened from the
 * drawer. Each test starts a server, sets the user, optionally grants the product, builds
 * `MainRDActivity` and picks a drawer entry. It then acts through lists, bottom sheets and dialogs
 * and checks both the UI and the server state. Sheets are not laid out, so rows inside them are
 * built by binding adapter view holders directly. Some fields are filled key by key so that input
 * handling on each keystroke runs. `opens` ties a click to the dialog it shows, and tests use it
 * to follow one sheet to the next.
 */
package app.ralvovo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;
import com.zalvelio.forbittrex.modules.store.presentation.ui.fragment.ProfileFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import settings.AppSettings;
import stubs.copytrading.CopyTradingServer;
import stubs.copytrading.CopyTradingState;
import stubs.exchange.ExchangeServer;

/** Copy trading ME (masters ranking, my copies) opened from the drawer, against the copy-trading stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RalvoVoMEFragmentsTest {
    /**
     * The one user all tests act as; server state is seeded and read under this id.
     */
    private static final String USER = "ct-user-1";
    private CopyTradingState server;
    private MainRDActivity activity;

    @Before
    public void startServer() {
        // Must run before an activity is built, so every screen loads from this server.
        AppSettings.getInstance().setServerAddress(ExchangeServer.start());
        server = ExchangeServer.copyTradingState();
    }

    @After
    public void stopServer() {
        ExchangeServer.stop();
    }

    /**
     * Sets the user and product before the activity exists, because the screen picks its
     * signed-out, locked or loaded state on first load. Calling it again builds a new activity,
     * and the field then points to that one.
     */
    private void open(int entry, String userId, boolean paid) {
        AppSettings.getInstance().setUserId(userId);
        if (paid) server.grantProduct(userId, CopyTradingServer.ME_PRODUCT);
        activity = Robolectric.buildActivity(MainRDActivity.class).setup().get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(entry));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Polls up to 200 times with 50 ms of looper time and 10 ms of real sleep, so work on other
     * threads can post back. The final assert fails the test if the condition never became true.
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Types into a field key by key, as a keyboard does. */
    private static void type(EditText field, String text) {
        // Each character becomes key-down and key-up events, so input filters and key listeners
        // see every keystroke, which `setText` skips.
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
            field.dispatchKeyEvent(event);
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private RecyclerView list(int id) {
        return activity.findViewById(id);
    }

    /** A list's row as the list binds it (sheets are not laid out). */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static View row(RecyclerView list, int position) {
        // Each call builds and binds a fresh holder, so the returned view is not a child of the
        // list. Its click listeners are the ones set at bind time.
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /**
     * Returns -1 when the dialog, list or adapter is missing, so a wait on the count cannot be met
     * by an empty list that is not there yet.
     */
    private static int count(Dialog dialog, int listId) {
        RecyclerView list = dialog == null ? null : dialog.findViewById(listId);
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    private static void selectTab(Dialog dialog, int tabsId, int position) {
        ((TabLayout) dialog.findViewById(tabsId)).getTabAt(position).select();
        // Lets the tab-selection handling run so the list shows the chosen tab before rows are
        // read.
        ShadowLooper.idleMainLooper();
    }

    /** The copier options sheet of the only copier. */
    private Dialog openCopierOptions() {
        openCopies();
        // The row's edit button opens the options sheet, which is taken as the latest dialog.
        list(R.id.copiersRecyclerView).getChildAt(0).findViewById(R.id.editButton).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private void openCopies() {
        open(R.id.nav_ralvovo_me_copies, USER, true);
        // The seeded user has exactly one copier, so the list is ready once one row is laid out.
        waitFor(() -> list(R.id.copiersRecyclerView).getChildCount() == 1);
    }

    @Test
    public void rankingAsksToSignInSignedOutAndWithoutTheProduct() {
        // Signed out and then signed in without the product, the ranking shows the same login
        // message.
        open(R.id.nav_ralvovo_me_ranking, "", false);
        View root = activity.getWindow().getDecorView();
        waitFor(() -> activity.getString(R.string.ctme_login_error).equals(text(root, R.id.notFoundText)));
        open(R.id.nav_ralvovo_me_ranking, USER, false);
        View unpaid = activity.getWindow().getDecorView();
        waitFor(() -> activity.getString(R.string.ctme_login_error).equals(text(unpaid, R.id.notFoundText)));
        // Without the product, My copies shows the empty message, and its add button opens no
        // sheet.
        open(R.id.nav_ralvovo_me_copies, USER, false);
        View copies = activity.getWindow().getDecorView();
        waitFor(() -> activity.getString(R.string.no_copiers_configured).equals(text(copies, R.id.notFoundText)));
        activity.findViewById(R.id.addCopierButton).performClick();
        ShadowLooper.idleMainLooper();
        // No dialog has been shown in this test yet, so null proves the add button opened none.
        assertEquals(null, ShadowDialog.getLatestDialog());
        // The store opens on the product and its purchase ends unpaid.
        waitFor(() -> activity.findViewById(R.id.storeMessage) != null
                && activity.getString(R.string.store_purchase_not_paid).equals(text(activity.getWindow().getDecorView(), R.id.storeMessage)));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ProfileFragment);
    }

    @Test
    public void rankingListsTheMastersBestFirst() {
        // The server returns the masters already ranked: CryptoWhale, then SteadyHands.
        open(R.id.nav_ralvovo_me_ranking, USER, true);
        RecyclerView ranking = list(R.id.rankingRecyclerView);
        waitFor(() -> ranking.getChildCount() == 2);
        assertEquals("CryptoWhale", text(ranking.getChildAt(0), R.id.alias));
        assertEquals("SteadyHands", text(ranking.getChildAt(1), R.id.alias));
    }

    @Test
    public void copyingAMasterFromTheRankingAddsACopier() {
        open(R.id.nav_ralvovo_me_ranking, USER, true);
        RecyclerView ranking = list(R.id.rankingRecyclerView);
        waitFor(() -> ranking.getChildCount() == 2);
        // Copies the second master; the new copier is appended to the server's list at index 1.
        ranking.getChildAt(1).findViewById(R.id.copyUserButton).performClick();
        waitFor(() -> server.meCopiers(USER).size() == 2);
        assertEquals("SteadyHands", server.meCopiers(USER).get(1).alias());
        // After a copy the app shows My copies, which now lists both copiers.
        waitFor(() -> list(R.id.copiersRecyclerView) != null && list(R.id.copiersRecyclerView).getChildCount() == 2);
    }

    @Test
    public void myCopiesListsTheCopiers() {
        openCopies();
        View row = list(R.id.copiersRecyclerView).getChildAt(0);
        assertEquals("Whale copy", text(row, R.id.alias));
        // The copier count label wraps the number in brackets.
        assertEquals("(1)", text(activity.getWindow().getDecorView(), R.id.copiersNumLabel));
    }

    @Test
    public void addingACopierChecksItsFieldsBeforeSaving() {
        openCopies();
        activity.findViewById(R.id.addCopierButton).performClick();
        Dialog configure = ShadowDialog.getLatestDialog();
        // The master is chosen through the search sheet opened from the configure sheet.
        configure.findViewById(R.id.searchContainer).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.searchFilter)).setText("steady");
        search.findViewById(R.id.searchButton).performClick();
        waitFor(() -> search.findViewById(R.id.userContainerView).getVisibility() == View.VISIBLE);
        // Picking the found master returns to the configure sheet; one looper pass lets it take
        // the choice.
        search.findViewById(R.id.copyUserButton).performClick();
        ShadowLooper.idleMainLooper();
        EditText fixed = configure.findViewById(R.id.fixedBalanceField);
        fixed.setText("0");
        // A fixed balance of 0 is refused in the sheet, and the server still holds only the
        // original copier.
        configure.findViewById(R.id.saveButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.ctme_fixed_balance_invalid), text(configure.getWindow().getDecorView(), R.id.errorDescriptionLabel));
        assertEquals(1, server.meCopiers(USER).size());
        fixed.setText("25");
        configure.findViewById(R.id.saveButton).performClick();
        waitFor(() -> server.meCopiers(USER).size() == 2);
        // The new copier is saved with the fixed balance of 25 as entered.
        assertEquals(25, server.meCopiers(USER).get(1).fixedBalance(), 0);
    }

    @Test
    public void aBalancePercentBelowOneKeepsItsZero() {
        openCopies();
        Dialog configure = opens(activity.findViewById(R.id.addCopierButton));
        configure.findViewById(R.id.balanceCustomPercButton).performClick();
        ShadowLooper.idleMainLooper();
        EditText percent = configure.findViewById(R.id.customBalanceField);
        // The field is cleared first so the typed keys produce exactly "0.5".
        percent.setText("");
        // Typed key by key so that per-keystroke input handling cannot drop the leading zero.
        type(percent, "0.5");
        assertEquals("0.5", percent.getText().toString());
    }

    @Test
    public void pauseFromTheCopierOptions() {
        openCopies();
        list(R.id.copiersRecyclerView).getChildAt(0).findViewById(R.id.editButton).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        options.findViewById(R.id.pauseUserButton).performClick();
        // The pause goes to the server; only the server flag is checked here.
        waitFor(() -> server.meCopiers(USER).get(0).isPaused());
    }

    /** Sheets closed together close their own entries: a sheet opened before they are gone stays tracked and closes after the next pause. */
    @Test
    public void aSheetOpenedAsTheOthersCloseIsClosedByTheNextPause() throws InterruptedException {
        Dialog options = openCopierOptions();
        // A second sheet is opened from the options sheet, then the pause closes the options sheet
        // along with it.
        options.findViewById(R.id.seeMasterButton).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != options);
        options.findViewById(R.id.pauseUserButton).performClick();
        ShadowLooper main = ShadowLooper.shadowMainLooper();
        // Runs looper tasks one at a time until the options sheet hides, sleeping 10 ms when the
        // queue is empty so replies from other threads can post. It stops after 500 steps. This
        // leaves the reopened sheet showing while the earlier ones are still being removed.
        for (int i = 0; i < 500 && options.isShowing(); i++) {
            if (main.isIdle()) Thread.sleep(10);
            else main.runOneTask();
        }
        // Reopens the copier's options right after the first sheet hides, the timing the test name
        // describes.
        list(R.id.copiersRecyclerView).getChildAt(0).findViewById(R.id.editButton).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        waitFor(() -> server.meCopiers(USER).get(0).isPaused());
        // The next pause must close this newer sheet too; the wait fails if it is left open.
        again.findViewById(R.id.pauseUserButton).performClick();
        waitFor(() -> !again.isShowing());
    }

    @Test
    public void deleteAfterConfirming() {
        openCopies();
        // The row's remove button asks first; only the confirm dialog deletes the copier.
        list(R.id.copiersRecyclerView).getChildAt(0).findViewById(R.id.removeButton).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.confirmButton).performClick();
        waitFor(() -> server.meCopiers(USER).isEmpty());
        View root = activity.getWindow().getDecorView();
        waitFor(() -> activity.getString(R.string.no_copiers_configured).equals(text(root, R.id.notFoundText)));
    }

    @Test
    public void rankingFollowsTheMarketAndTheRankingType() {
        open(R.id.nav_ralvovo_me_ranking, USER, true);
        RecyclerView ranking = list(R.id.rankingRecyclerView);
        TabLayout strip = activity.findViewById(R.id.rankingTabLayout);
        // Waits on the adapter count, not laid-out children, because later checks read rows
        // through `row`, which binds them directly.
        waitFor(() -> ranking.getAdapter() != null && ranking.getAdapter().getItemCount() == 2);
        assertEquals("CryptoWhale", text(row(ranking, 0), R.id.alias));
        // The ranking opens on tab 1 of the market strip; the spot button moves it to tab 0 and
        // SteadyHands leads there.
        assertEquals(1, strip.getSelectedTabPosition());
        activity.findViewById(R.id.spotButton).performClick();
        waitFor(() -> "SteadyHands".equals(text(row(ranking, 0), R.id.alias)));
        assertEquals(0, strip.getSelectedTabPosition());
        activity.findViewById(R.id.rankingTypeButton).performClick();
        RecyclerView types = ShadowDialog.getLatestDialog().findViewById(R.id.selectorRecyclerView);
        // The ranking-type selector offers three types, and the third one is "Win rate", under
        // which CryptoWhale leads.
        waitFor(() -> types.getChildCount() == 3);
        types.getChildAt(2).performClick();
        waitFor(() -> "CryptoWhale".equals(text(row(ranking, 0), R.id.alias)));
        assertEquals("Win rate", text(activity.getWindow().getDecorView(), R.id.rankingTypeTitle));
    }

    @Test
    public void searchCardShowsTheMasterFoundOrNone() {
        open(R.id.nav_ralvovo_me_ranking, USER, true);
        activity.findViewById(R.id.searchContainer).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.searchFilter)).setText("whale");
        search.findViewById(R.id.searchButton).performClick();
        // A match fills the master card; a search with no match shows the not-found view instead.
        waitFor(() -> search.findViewById(R.id.userContainerView).getVisibility() == View.VISIBLE);
        assertEquals("CryptoWhale", text(search.getWindow().getDecorView(), R.id.alias));
        ((EditText) search.findViewById(R.id.searchFilter)).setText("nobody");
        search.findViewById(R.id.searchButton).performClick();
        waitFor(() -> search.findViewById(R.id.notFoundContainerView).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aMastersPositionsAndOrdersSheets() {
        open(R.id.nav_ralvovo_me_ranking, USER, true);
        RecyclerView ranking = list(R.id.rankingRecyclerView);
        waitFor(() -> ranking.getAdapter() != null && ranking.getAdapter().getItemCount() == 2);
        // The first ranked master's positions button opens the positions sheet.
        row(ranking, 0).findViewById(R.id.seePositionsButton).performClick();
        waitFor(() -> count(ShadowDialog.getLatestDialog(), R.id.positionsRecyclerView) > 0);
        Dialog positions = ShadowDialog.getLatestDialog();
        selectTab(positions, R.id.positionStatusTabLayout, 0);
        // Only the first word is compared because the symbol text can carry more after the symbol.
        // The closed tab 0 starts with ETHUSDT and the open tab 1 with BTCUSDT.
        assertEquals("ETHUSDT", text(row(positions.findViewById(R.id.positionsRecyclerView), 0), R.id.positionSymbol).split(" ")[0]);
        selectTab(positions, R.id.positionStatusTabLayout, 1);
        assertEquals("BTCUSDT", text(row(positions.findViewById(R.id.positionsRecyclerView), 0), R.id.positionSymbol).split(" ")[0]);
        // Clicking a bound row opens the position's detail, titled with its symbol and holding a
        // one-item list.
        Dialog position = opens(row(positions.findViewById(R.id.positionsRecyclerView), 0)); // the row's detail
        assertEquals("BTCUSDT", text(position.getWindow().getDecorView(), R.id.titleLabel));
        assertEquals(1, count(position, R.id.selectorRecyclerView));
        row(ranking, 0).findViewById(R.id.seeOrdersButton).performClick();
        // The same master has one order, BTCUSDT, whose row opens a detail sheet built the same
        // way.
        waitFor(() -> count(ShadowDialog.getLatestDialog(), R.id.ordersRecyclerView) == 1);
        assertEquals("BTCUSDT", text(row(ShadowDialog.getLatestDialog().findViewById(R.id.ordersRecyclerView), 0), R.id.orderSymbol).split(" ")[0]);
        Dialog order = opens(row(ShadowDialog.getLatestDialog().findViewById(R.id.ordersRecyclerView), 0));
        assertEquals("BTCUSDT", text(order.getWindow().getDecorView(), R.id.titleLabel));
        assertEquals(1, count(order, R.id.selectorRecyclerView));
    }

    @Test
    public void virtualCopyTradesAFixedTenUsdt() {
        openCopies();
        activity.findViewById(R.id.addCopierButton).performClick();
        Dialog configure = ShadowDialog.getLatestDialog();
        configure.findViewById(R.id.searchContainer).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.searchFilter)).setText("steady");
        search.findViewById(R.id.searchButton).performClick();
        waitFor(() -> search.findViewById(R.id.userContainerView).getVisibility() == View.VISIBLE);
        search.findViewById(R.id.copyUserButton).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) configure.findViewById(R.id.fixedBalanceField)).setText("25");
        // Turning on virtual copying overrides the 25 typed before: the server stores a fixed
        // balance of 10.
        configure.findViewById(R.id.isVirtualContainer).performClick();
        ShadowLooper.idleMainLooper();
        configure.findViewById(R.id.saveButton).performClick();
        waitFor(() -> server.meCopiers(USER).size() == 2);
        assertEquals(10, server.meCopiers(USER).get(1).fixedBalance(), 0);
    }

    @Test
    public void masterInfoFromTheCopierOptions() {
        openCopierOptions().findViewById(R.id.seeMasterButton).performClick();
        waitFor(() -> "CryptoWhale".equals(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.alias)));
    }

    @Test
    public void credentialsSheetRefusesAWrongKeyAndAcceptsTheRightOne() {
        openCopierOptions().findViewById(R.id.updateUserButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.setApiKeysButton).performClick();
        Dialog keys = ShadowDialog.getLatestDialog();
        // Typed key by key so the sheet's per-keystroke checks run; the wrong passphrase is
        // refused first.
        type(keys.findViewById(R.id.apiKeyTextField), "bg_standin_key_0001");
        type(keys.findViewById(R.id.apiSecretTextField), "standin-secret-0001");
        type(keys.findViewById(R.id.apiPassphraseTextField), "wrongpass");
        keys.findViewById(R.id.saveButton).performClick();
        TextView status = keys.findViewById(R.id.apiKeyGeneralStatus);
        waitFor(() -> activity.getString(R.string.not_valid_api_keys).equals(status.getText().toString()));
        ((EditText) keys.findViewById(R.id.apiPassphraseTextField)).setText("");
        type(keys.findViewById(R.id.apiPassphraseTextField), "standinpass");
        // Lets the text-change handling run before Save is pressed again.
        ShadowLooper.idleMainLooper();
        keys.findViewById(R.id.saveButton).performClick();
        waitFor(() -> activity.getString(R.string.valid_api_keys).equals(status.getText().toString()));
    }

    @Test
    public void lastOrdersOfTheCopier() {
        openCopierOptions().findViewById(R.id.ctmeLastOrdersButton).performClick();
        waitFor(() -> count(ShadowDialog.getLatestDialog(), R.id.ordersRecyclerView) == 1);
        assertEquals("BTCUSDT", text(row(ShadowDialog.getLatestDialog().findViewById(R.id.ordersRecyclerView), 0), R.id.orderSymbol).split(" ")[0]);
    }

    @Test
    public void ignoreAClosedPositionAfterConfirming() {
        openCopierOptions().findViewById(R.id.ctmeShowPositionsButton).performClick();
        // A count of 0 or more only means the list and adapter exist, since `count` gives -1
        // before that; the rows are read after choosing a tab.
        waitFor(() -> count(ShadowDialog.getLatestDialog(), R.id.positionsRecyclerView) >= 0);
        Dialog positions = ShadowDialog.getLatestDialog();
        selectTab(positions, R.id.positionStatusTabLayout, 0);
        // A long press on a closed position asks to ignore it; once confirmed the closed list is
        // empty.
        row(positions.findViewById(R.id.positionsRecyclerView), 0).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton).performClick();
        waitFor(() -> count(positions, R.id.positionsRecyclerView) == 0);
    }

    /** The dialog shown after a click on the view; fails if none opens. */
    private static Dialog opens(View view) {
        // Compares dialog identity with the latest one before the click, so an earlier sheet is
        // never mistaken for the new one. If nothing new shows, `waitFor` fails the test.
        Dialog before = ShadowDialog.getLatestDialog();
        view.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aCopiersEditStopAndDetailButtons() {
        // The alias on the options sheet opens the copier's settings sheet, showing its alias
        // "Whale copy".
        Dialog settings = opens(openCopierOptions().findViewById(R.id.alias));
        assertEquals("Whale copy", text(settings.getWindow().getDecorView(), R.id.accountAliasTextField));
        // The row's stop button pauses the copier without opening a sheet.
        list(R.id.copiersRecyclerView).getChildAt(0).findViewById(R.id.stopButton).performClick();
        waitFor(() -> server.meCopiers(USER).get(0).isPaused());
    }

    @Test
    public void copierOptionsModeMarginLeverageAndBalance() {
        Dialog options = openCopierOptions();
        // The futures label opens the master's info; the account image opens a selector with at
        // least one item.
        Dialog master = opens(options.findViewById(R.id.tradingModeFuturesLabel));
        waitFor(() -> "CryptoWhale".equals(text(master.getWindow().getDecorView(), R.id.alias)));
        waitFor(() -> count(opens(options.findViewById(R.id.userAccountImage)), R.id.selectorRecyclerView) > 0);
        // Leverage and balance per trade both open the copier's settings sheet.
        assertEquals("Whale copy", text(opens(options.findViewById(R.id.leverageParamView)).getWindow().getDecorView(), R.id.accountAliasTextField));
        assertEquals("Whale copy", text(opens(options.findViewById(R.id.balancePerTradeParamValue)).getWindow().getDecorView(), R.id.accountAliasTextField));
    }

    @Test
    public void sheetsInfoConfirmRetryAndClose() {
        openCopies();
        Dialog configure = opens(activity.findViewById(R.id.addCopierButton));
        Dialog search = opens(configure.findViewById(R.id.searchContainer));
        // The info button shows an alert dialog over the search sheet.
        search.findViewById(R.id.auxButton).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ((EditText) search.findViewById(R.id.searchFilter)).setText("steady");
        search.findViewById(R.id.searchButton).performClick();
        waitFor(() -> search.findViewById(R.id.userContainerView).getVisibility() == View.VISIBLE);
        // Copying the master from the search sheet closes it and fills the master alias on the
        // configure sheet.
        search.findViewById(R.id.copyMasterUserButton).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(search.isShowing());
        assertEquals("SteadyHands", text(configure.getWindow().getDecorView(), R.id.masterAlias));
        ((EditText) configure.findViewById(R.id.fixedBalanceField)).setText("0");
        // A fixed balance of 0 shows the sheet's error view, and tapping the error view hides it
        // again.
        configure.findViewById(R.id.saveButton).performClick();
        View error = configure.findViewById(R.id.bottomSheetErrorView);
        assertEquals(View.VISIBLE, error.getVisibility());
        error.performClick();
        assertEquals(View.GONE, error.getVisibility());
        // The close button dismisses the configure sheet without saving.
        configure.findViewById(R.id.closeButton).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(configure.isShowing());
    }
}
