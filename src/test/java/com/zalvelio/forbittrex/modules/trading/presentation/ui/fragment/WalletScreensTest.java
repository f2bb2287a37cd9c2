/*
 * Exercises the two wallet screens behind the nav_wallet and nav_wallet_v2 drawer entries of
 * MainRDActivity under Robolectric, against a local ExchangeServer whose prices the tests set and
 * whose balances they change over HTTP. open() writes the server address, trading mode and
 * optional key into AppSettings, then builds a new activity and selects the entry, so each call
 * replaces the screen and the activity field. Popups are driven through the window list in pick(),
 * dialogs through confirm(), and money figures are compared with assertFigure against prices from
 * MarketStatsStore. freshSettings() clears six singletons before each test and stop() ends the
 * server after it.
 */
package com.zalvelio.forbittrex.modules.trading.presentation.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.mikephil.charting.charts.LineChart;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.WalletHistoryItem;
import com.zalvelio.forbittrex.modules.trading.domain.repository.OrdersRepository;
import com.zalvelio.forbittrex.modules.trading.domain.repository.VirtualBalanceRepository;
import com.zalvelio.forbittrex.modules.trading.domain.repository.WalletSyncManager;
import org.robolectric.shadows.ShadowDialog;
import i0.WalletHistoryDatabase;
import openpositions.ui.MarginBalanceAdapter;
import openpositions.ui.MarginCoinAdapter;
import v.WalletHistoryStore;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.zalvelio.forbittrex.Online;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import settings.AppSettings;
import stubs.exchange.ExchangeServer;

/** The two wallet screens, opened from their drawer entries, against the exchange stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WalletScreensTest {

    /**
     * Reassigned by every open(), so after a second open it refers to the newest activity.
     */
    private MainRDActivity activity;

    @Before
    public void freshSettings() throws Exception { // the singletons would keep an earlier test's store
        // Each of these classes keeps a static field named instance; nulling it makes getInstance
        // build anew on this test's application.
        for (Class<?> c : new Class<?>[]{AppSettings.class, WalletHistoryDatabase.class, VirtualBalanceRepository.class,
                WalletSyncManager.class, WalletHistoryStore.class, OrdersRepository.class}) {
            java.lang.reflect.Field field = c.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @After
    public void stop() {
        // The server is started inside open() or post(), but stopped once here per test.
        ExchangeServer.stop();
    }

    /**
     * The mode is set before the key because the key is stored for the chosen mode; a null mode
     * keeps the current one, and withKey false leaves the screen without credentials.
     */
    private void open(int entry, boolean withKey, String tradingMode) {
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        settings.setServerAddress(ExchangeServer.start());
        Online.connect();
        if (tradingMode != null) { // first: the key is stored for the chosen mode (futures keys apart)
            settings.setTradingMode(tradingMode);
        }
        if (withKey) {
            settings.setApiKey("bg_standin_key_0001");
            settings.setApiSecret("standin-secret-0001");
            settings.setPassphrase("standinpass");
        }
        // setup() runs the activity through its creation and resume, so the drawer menu exists
        // before the entry is chosen.
        activity = Robolectric.buildActivity(MainRDActivity.class).setup().get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(entry));
        settle();
    }

    /** Lets the stand-in answer and the main looper deliver the results. */
    private void settle() {
        // Forty rounds of 50 ms of looper time and a 25 ms sleep give about 1 s of real time and 2
        // s of looper time for the server's replies and the tasks they post.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(25);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /** Waits (up to 10 s) until the wallet's history holds this many points, made in the background. */
    private static java.util.ArrayList<WalletHistoryItem> awaitPoints(int account, int count) throws InterruptedException {
        // Polls at most 200 times with 50 ms sleeps, about 10 s, and stops early once the count is
        // reached; the assertion is exact, so more points than asked also fail.
        for (int i = 0; i < 200 && WalletHistoryDatabase.getInstance().getHistoryItems(account, "EXCHANGE").size() < count; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        java.util.ArrayList<WalletHistoryItem> points = WalletHistoryDatabase.getInstance().getHistoryItems(account, "EXCHANGE");
        assertEquals(count, points.size());
        return points;
    }

    private View row(int listId, int row) {
        RecyclerView list = (RecyclerView) view(listId);
        // Forces a measure and a layout in a 1080 by 4000 area so the rows are attached before
        // they are read.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        // getChildAt counts attached views, not adapter positions, and returns null when fewer
        // rows are attached.
        return list.getChildAt(row);
    }

    private String coinAt(int row) {
        return ((TextView) row(R.id.walletRecyclerView, row).findViewById(R.id.coinName)).getText().toString();
    }

    /**
     * The fragment in content_frame; tests call its onOptionsItemSelected directly with a fake
     * item for menu actions.
     */
    private WalletRDFragment wallet() {
        return (WalletRDFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Picks an entry of the popup menu shown last (the options and history popups). */
    @SuppressWarnings("unchecked")
    private void pick(int itemId) throws Exception {
        // Reaches WindowManagerGlobal's list of root views by reflection; the last root is the
        // window added most recently, the popup just opened.
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        java.lang.reflect.Field views = global.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        java.util.List<View> roots = (java.util.List<View>) views.get(global);
        // find() returns null when that window holds no ListView, and the loop below then throws.
        ListView list = find(roots.get(roots.size() - 1));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches by menu item id, not by position in the popup.
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                // performItemClick with a null view still runs the list's item listener, which
                // selects the menu entry.
                list.performItemClick(null, i, 0);
                settle();
                return;
            }
        }
        throw new AssertionError("not in the popup: " + itemId);
    }

    private static ListView find(View v) {
        // Depth-first search that returns the first ListView met, or null.
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = find(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The text of the dialog shown last, which is then confirmed. */
    private String confirm() {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The content is read before the positive button is pressed.
        String text = dialog.getContentView().getText().toString();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        settle();
        return text;
    }

    private void click(int id) {
        view(id).performClick();
        settle();
    }

    /**
     * Builds a point timestamped daysAgo days before now in the form HH:mm:ss dd-MM-yyyy; the long
     * constant keeps the product from overflowing int, so day(3, 1) lies 259,200,000 ms back with
     * a total of 1.
     */
    private static WalletHistoryItem day(int daysAgo, double total) {
        WalletHistoryItem item = new WalletHistoryItem();
        item.setTimestamp(new java.text.SimpleDateFormat("HH:mm:ss dd-MM-yyyy", java.util.Locale.US)
                .format(new java.util.Date(System.currentTimeMillis() - daysAgo * 86_400_000L)));
        item.setWalletType("EXCHANGE");
        // Ties the point to the current account index, the one awaitPoints and the screen query.
        item.setAccountId(AppSettings.getInstance(RuntimeEnvironment.getApplication()).getAccountIndex());
        item.setTotalBalance(total);
        return item;
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private int rows() {
        RecyclerView list = (RecyclerView) view(R.id.walletRecyclerView);
        // Zero when the screen has not set an adapter yet.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    @Test
    public void withNoKeyStoredTheScreenShowsTheConnectPrompt() {
        open(R.id.nav_wallet_v2, false, null);
        // With no key, the connect prompt and the empty view both show and the list stays empty.
        assertEquals(View.VISIBLE, view(R.id.connectExchangeView).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.emptyView).getVisibility());
        assertEquals(0, rows());
    }

    @Test
    public void spotBalancesOfTheStoredKeyFillTheListAndTotals() {
        open(R.id.nav_wallet_v2, true, "EXCHANGE");
        // With a spot key the list fills, the fiat total has text and the options button appears.
        assertTrue(rows() > 0);
        assertNotEquals("", ((TextView) view(R.id.fiatBalance)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.optionsButton).getVisibility());
    }

    @Test
    public void tappingTheCoinTitleSortsByName() {
        open(R.id.nav_wallet_v2, true, "EXCHANGE");
        view(R.id.coinTitleRD).performClick();
        ShadowLooper.idleMainLooper();
        // Needs at least two rows; after sorting by name, the first coin compares at or below the
        // second ignoring case.
        assertTrue(coinAt(0).compareToIgnoreCase(coinAt(1)) <= 0);
    }

    @Test
    public void futuresWalletShowsItsSummary() {
        open(R.id.nav_wallet, true, "FUTURES");
        assertEquals(View.VISIBLE, view(R.id.futuresHeaderView).getVisibility());
        // The stand-in's 5000 USDT, valued at the USDT price (1): the header, the row and the total.
        assertEquals(5000, number(view(R.id.walletBalanceValueLabel)), 0.01);
        assertEquals(5000, number(row(R.id.walletRecyclerView, 0).findViewById(R.id.fiatValue)), 0.01);
        assertEquals(5000, number(view(R.id.fiatBalance)), 0.01);
    }

    private static double number(View label) {
        // Takes the text before the first space and drops grouping commas, so 5,000.00 USDT gives
        // 5000.0.
        return Double.parseDouble(((TextView) label).getText().toString().split(" ")[0].replace(",", ""));
    }

    private static double price(String coin, String tradingMode) {
        // The app's own prices, so expected figures follow the same prices the screens used.
        return app.util.MarketStatsStore.getPrice(coin, tradingMode);
    }

    /** A figure shown against the one the balances and the app's prices give (a price may move a little meanwhile). */
    private static void assertFigure(double expected, View label) {
        // Compares the ratio with 1 within 0.5%: an expected 22,500 accepts any shown value from
        // 22,387.5 to 22,612.5; an expected 0 can never pass.
        assertEquals(1, number(label) / expected, 0.005);
    }

    @Test
    public void theTotalsAreTheBalancesValuedAtThePricesOnBothScreens() {
        open(R.id.nav_wallet, true, "EXCHANGE"); // spot: 10000 USDT, 2000 USDC, 0.25 BTC, 3 ETH; the headline is in USDT
        // The spot worth in USDT: USDT at face value and each other coin times its price.
        double spot = 10000 + 2000 * price("USDC", "EXCHANGE") + 0.25 * price("BTC", "EXCHANGE") + 3 * price("ETH", "EXCHANGE");
        assertFigure(spot, view(R.id.btcBalance));
        assertTrue(((TextView) view(R.id.fiatBalance)).getText().toString().endsWith(" $")); // the user's USD
        open(R.id.nav_wallet_v2, true, "EXCHANGE"); // the total's symbol: BTC, a tap USDT, a tap USD
        // The v2 screen's default total unit is BTC, so the same worth divided by the BTC price.
        assertFigure(spot / price("BTC", "EXCHANGE"), view(R.id.btcBalance));
        click(R.id.totalSymbolSelector);
        assertEquals("USDT", ((TextView) view(R.id.totalSymbolLabel)).getText().toString());
        // USDT and USD both show the spot worth itself; only the label and symbol change.
        assertFigure(spot, view(R.id.btcBalance));
        click(R.id.totalSymbolSelector);
        assertEquals("USD", ((TextView) view(R.id.totalSymbolLabel)).getText().toString());
        assertFigure(spot, view(R.id.btcBalance));
        assertEquals("$", ((TextView) view(R.id.fiatBalanceSymbol)).getText().toString());
        open(R.id.nav_wallet_v2, true, "MARGIN"); // 1000 USDT
        // Margin's 1000 USDT is the fiat total on the v2 screen and, divided by the BTC price, the
        // headline on the first screen.
        assertFigure(1000, view(R.id.fiatBalance));
        open(R.id.nav_wallet, true, "MARGIN");
        assertFigure(1000 / price("BTC", "MARGIN"), view(R.id.btcBalance));
        open(R.id.nav_wallet_v2, true, "FUTURES"); // COIN-M: 0.05 BTC and 0.8 ETH, valued in BTC
        // The COIN-M switch is pressed after opening; the expected figure is the BTC plus the ETH
        // converted through the ETH and BTC futures prices.
        click(R.id.walletFuturesModeCoinM);
        assertFigure(0.05 + 0.8 * price("ETH", "FUTURES") / price("BTC", "FUTURES"), view(R.id.btcBalance));
        open(R.id.nav_wallet_v2, true, "FUT_USDC"); // USDC-M: 3000 USDC
        assertFigure(3000, view(R.id.btcBalance));
        open(R.id.nav_wallet, true, "FUT_USDC");
        assertFigure(3000, view(R.id.walletBalanceValueLabel));
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setDemoMode(true); // a virtual 0.02 BTC
        VirtualBalanceRepository.getInstance(RuntimeEnvironment.getApplication()).saveBalance("BTC", 0.02);
        open(R.id.nav_wallet_v2, true, "EXCHANGE");
        // With demo mode on, the fiat total and the first row both show the virtual 0.02 BTC at
        // the spot price.
        assertFigure(0.02 * price("BTC", "EXCHANGE"), view(R.id.fiatBalance));
        assertFigure(0.02 * price("BTC", "EXCHANGE"), row(R.id.walletRecyclerView, 0).findViewById(R.id.fiatValue));
    }

    @Test
    public void bothSpotWalletsValueTheCoinsAtAMovedPrice() {
        open(R.id.nav_wallet, true, "EXCHANGE"); // the first row: 0.25 BTC
        ExchangeServer.state().setPrice("BTCUSDT", "SPOT", 80000); // from about 64250
        // The menu refresh makes the open screen fetch the new 80000 price, shown as the first
        // row's detail price.
        wallet().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.refresh_wallet));
        settle();
        assertFigure(80000, row(R.id.walletRecyclerView, 0).findViewById(R.id.detailValue));
        ExchangeServer.state().setPrice("BTCUSDT", "SPOT", 90000);
        open(R.id.nav_wallet_v2, true, "EXCHANGE"); // reopened
        assertEquals("BTC", coinAt(0));
        // The new activity loads the 90000 price, so 0.25 BTC is worth 22,500.
        assertFigure(0.25 * 90000, row(R.id.walletRecyclerView, 0).findViewById(R.id.fiatValue));
        open(R.id.nav_wallet, true, "FUTURES"); // COIN-M's 0.05 BTC, valued at the futures price after a Refresh
        click(R.id.walletFuturesModeCoinM);
        // The futures price moves only after the COIN-M switch; the refresh then values 0.05 BTC
        // at 4,500.
        ExchangeServer.state().setPrice("BTCUSDT", "USDT-FUTURES", 90000);
        wallet().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.refresh_wallet));
        settle();
        assertEquals("BTC", coinAt(0));
        assertFigure(0.05 * 90000, row(R.id.walletRecyclerView, 0).findViewById(R.id.fiatValue));
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void theFuturesAndMarginHeadlinesAreInTheirUnit() {
        open(R.id.nav_wallet, true, "FUTURES"); // USDT-M: 5000 USDT
        // Headline and unit live in separate views, joined with a space for one comparison.
        assertEquals("5000.00 USDT", text(R.id.btcBalance) + " " + text(R.id.usdtSymbol));
        open(R.id.nav_wallet, true, "FUT_USDC"); // USDC-M: 3000 USDC
        assertEquals("3000.00 USDC", text(R.id.btcBalance) + " " + text(R.id.usdtSymbol));
        open(R.id.nav_wallet_v2, true, "MARGIN"); // 1000 USDT, in BTC
        assertFigure(1000 / price("BTC", "MARGIN"), view(R.id.btcBalance));
        // The v2 screen keeps BTC as the margin headline's unit.
        assertEquals("BTC", text(R.id.totalSymbolLabel));
    }

    @Test
    public void everyFiatFigureIsInTheUsersFiat() {
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        settings.setBaseCurrency("EUR"); // 0.92 a dollar (fiat_rates.json)
        open(R.id.nav_wallet, true, "EXCHANGE"); // the first row: 0.25 BTC, its value and its price
        assertEquals("BTC", coinAt(0));
        // Each fiat figure is the USD one times 0.92, both the row's value and its unit price,
        // whose label ends with the euro sign.
        assertFigure(0.25 * price("BTC", "EXCHANGE") * 0.92, row(R.id.walletRecyclerView, 0).findViewById(R.id.fiatValue));
        assertFigure(price("BTC", "EXCHANGE") * 0.92, row(R.id.walletRecyclerView, 0).findViewById(R.id.detailValue));
        assertTrue(((TextView) row(R.id.walletRecyclerView, 0).findViewById(R.id.detailValue)).getText().toString().endsWith(" \u20ac"));
        open(R.id.nav_wallet, true, "MARGIN"); // 1000 USDT
        // 1000 USDT times 0.92 gives 920.00, with two decimals and the sign.
        assertEquals("920.00 \u20ac", text(R.id.fiatBalance));
        open(R.id.nav_wallet_v2, true, "MARGIN");
        assertEquals("920.00 \u20ac", text(R.id.fiatBalance) + " " + text(R.id.fiatBalanceSymbol));
        settings.setBaseCurrency("JPY"); // 150 a dollar
        open(R.id.nav_wallet, true, "FUTURES"); // USDT-M: 5000 USDT, the line and the row
        // 5000 USDT at 150 a dollar gives 750,000, and number() drops the grouping commas.
        assertEquals(750000, number(view(R.id.fiatBalance)), 0.01);
        assertEquals(750000, number(row(R.id.walletRecyclerView, 0).findViewById(R.id.fiatValue)), 0.01);
        open(R.id.nav_wallet_v2, true, "FUTURES");
        assertEquals(750000, number(view(R.id.fiatBalance)), 0.01);
    }

    @Test
    public void theKeyCheckAddsNoCoinToTheFuturesAccount() {
        open(R.id.nav_wallet, false, "FUTURES");
        // With no key, the empty view opens the key form, and connect() stores a key the server
        // accepts.
        click(R.id.emptyView);
        connect("standinpass"); // the key check also reads the futures overview in XBT
        click(R.id.walletFuturesModeUsdtM);
        // USDT-M then lists one row, USDT.
        assertEquals(1, rows());
        assertEquals("USDT", coinAt(0));
    }

    @Test
    public void theUnrealizedPnlTypeShowsEachCoinsPnlFromTheAccount() throws Exception {
        open(R.id.nav_wallet_v2, true, "FUTURES");
        ExchangeServer.state().setPrice("BTCUSDT", "USDT-FUTURES", 48900); // a long 0.1 BTC bought at 49000 (a limit over the market), then BTC at 50000
        // Shrinks the futures balance before the order is placed.
        post("api/v2/spot/wallet/transfer", "{\"fromType\":\"usdt_futures\",\"toType\":\"spot\",\"coin\":\"USDT\",\"amount\":\"4507.06\"}");
        String order = "{\"symbol\":\"BTCUSDT\",\"productType\":\"USDT-FUTURES\",\"marginMode\":\"isolated\",\"marginCoin\":\"USDT\","
                + "\"size\":\"0.1\",\"price\":\"49000\",\"side\":\"buy\",\"tradeSide\":\"open\",\"orderType\":\"limit\"}";
        post("api/v2/mix/order/place-order", order); // its margin and fee take all that is left: nothing available
        ExchangeServer.state().setPrice("BTCUSDT", "USDT-FUTURES", 50000);
        ((com.google.android.material.tabs.TabLayout) view(R.id.walletTypeTabLayout)).getTabAt(2).select(); // uPnL
        // Selecting the tab reloads the list with the uPnL figures.
        settle();
        // (50000 − 49000) × 0.1 = 100 USDT, expected as the row's amount, its fiat value and the
        // headline, each within 0.5.
        assertEquals(100, number(row(R.id.walletRecyclerView, 0).findViewById(R.id.amountValue)), 0.5);
        assertEquals(100, number(row(R.id.walletRecyclerView, 0).findViewById(R.id.fiatValue)), 0.5);
        assertEquals(100, number(view(R.id.btcBalance)), 0.5);
    }

    private static void post(String path, String json) throws java.io.IOException {
        // Uses the same key headers as the screen's account and closes the response unread, so a
        // refusal is not noticed here.
        new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(ExchangeServer.start() + path) // the running stand-in's address
                .header("ACCESS-KEY", "bg_standin_key_0001").header("ACCESS-PASSPHRASE", "standinpass")
                .post(okhttp3.RequestBody.create(json, okhttp3.MediaType.get("application/json"))).build()).execute().close();
    }

    @Test
    public void coinMFuturesListTheCoinsHeldAsMargin() {
        open(R.id.nav_wallet, true, "FUTURES");
        // isShown is true only when the view and all its ancestors are visible: futures shows the
        // COIN-M switch and hides the margin split.
        assertTrue(view(R.id.walletFuturesModeCoinM).isShown() && !view(R.id.walletTypeSplit).isShown());
        click(R.id.walletFuturesModeCoinM);
        assertEquals(2, rows());
        // Compared as sets because the test does not rely on the order of the two coins.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("BTC", "ETH")),
                new java.util.HashSet<>(java.util.Arrays.asList(coinAt(0), coinAt(1))));
    }

    @Test
    public void coinMFuturesOptionsOpenTheWalletHistoryMenu() throws Exception {
        open(R.id.nav_wallet_v2, true, "FUTURES");
        click(R.id.walletFuturesModeCoinM);
        click(R.id.optionsButton);
        pick(R.id.wallet_history);
        // pick throws when the id is missing, so finding enable_wallet_history proves the history
        // menu opened.
        pick(R.id.enable_wallet_history); // the history's own menu opened
    }

    @Test
    public void thePieOfHoldingsOpensFromTheMenu() {
        open(R.id.nav_wallet, true, "EXCHANGE");
        WalletRDFragment wallet = (WalletRDFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        wallet.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.pie_chart));
        settle();
        assertEquals(View.VISIBLE, view(R.id.walletPieContainer).getVisibility());
    }

    @Test
    public void transferMovesTheFirstCoinToTheFuturesWallet() throws Exception {
        open(R.id.nav_wallet, true, "EXCHANGE");
        // The first coin before the transfer, used for the message and to check its row is gone.
        String first = coinAt(0);
        click(R.id.optionsButton);
        pick(R.id.transfer);
        // The confirmation is read, then accepted; it names the coin and both wallets.
        assertTrue(confirm().endsWith(first + " moved from EXCHANGE to FUTURES."));
        assertNotEquals(first, coinAt(0)); // none of it is left in the spot wallet
    }

    @Test
    public void transferFromFuturesMovesTheAvailableAmountToSpot() throws Exception {
        open(R.id.nav_wallet, true, "FUTURES");
        click(R.id.optionsButton);
        pick(R.id.transfer);
        assertEquals("5000.0 USDT moved from FUTURES to EXCHANGE.", confirm());
        // The whole available 5000 USDT leaves futures, leaving the futures balance at 0.
        assertEquals(0, number(view(R.id.walletBalanceValueLabel)), 0.01); // on the stand-in too
    }

    @Test
    public void marginBorrowingShowsTheDebtRepayingClearsItAndWalletsSplit() throws Exception {
        open(R.id.nav_wallet, true, "MARGIN");
        click(R.id.optionsButton);
        pick(R.id.borrow);
        assertEquals("1000.0 USDT borrowed.", confirm());
        assertEquals("50.00%", ((TextView) view(R.id.riskValueLabel)).getText().toString());
        // The debt is shown in BTC: 1000 divided by the BTC price.
        assertFigure(1000 / price("BTC", "MARGIN"), view(R.id.totalDebtValueLabel));
        click(R.id.optionsButton);
        pick(R.id.borrow); // 2000 more would pass the account's limit
        // The refusal arrives as the dialog text instead of a failure.
        assertEquals("Exceeds the maximum borrowable amount", confirm());
        click(R.id.optionsButton);
        pick(R.id.repay);
        assertEquals("1000.0 USDT repaid.", confirm());
        assertTrue(((RecyclerView) view(R.id.walletRecyclerView)).getAdapter() instanceof MarginBalanceAdapter); // All
        // Margin shows the split switch and hides the COIN-M one, the reverse of futures.
        assertTrue(view(R.id.walletTypeSplit).isShown() && !view(R.id.walletFuturesModeCoinM).isShown());
        click(R.id.walletTypeSplit);
        assertTrue(((RecyclerView) view(R.id.walletRecyclerView)).getAdapter() instanceof MarginCoinAdapter);
    }

    @Test
    public void theVirtualWalletTurnsOnAndGetsCoins() throws Exception {
        // A signed-in user id lets the virtual wallet turn on; refusalsAreToldNotFailed sets none
        // and is refused.
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setUserId("user-1");
        open(R.id.nav_wallet, true, "EXCHANGE");
        wallet().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.virtual));
        settle();
        assertTrue(AppSettings.getInstance(RuntimeEnvironment.getApplication()).isDemoMode());
        // The virtual wallet starts empty; add_coin adds one row and clone_real_wallet copies the
        // real balances, giving more than one.
        assertEquals(0, rows());
        click(R.id.optionsButton);
        pick(R.id.add_coin);
        confirm();
        assertEquals(1, rows());
        click(R.id.optionsButton);
        pick(R.id.clone_real_wallet);
        confirm();
        assertTrue(rows() > 1);
    }

    @Test
    public void trackedHistoryDrawsItsChartAndTheWeeklyChange() throws Exception {
        // Seeds three points, one to three days old, with totals rising from 1 three days ago to 3
        // yesterday.
        for (int d = 3; d >= 1; d--) WalletHistoryDatabase.getInstance().saveItem(day(d, 4 - d));
        open(R.id.nav_wallet, true, "EXCHANGE");
        click(R.id.walletHistoryButton);
        pick(R.id.enable_wallet_history);
        confirm();
        LineChart chart = (LineChart) view(R.id.walletHistoryReducedChart);
        assertEquals(3, chart.getData().getDataSetByIndex(0).getEntryCount());
        wallet().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.refresh_wallet));
        settle();
        // After a refresh the weekly change label becomes visible.
        assertEquals(View.VISIBLE, view(R.id.sinceBTCIncrement).getVisibility());
    }

    @Test
    public void refusalsAreToldNotFailed() throws Exception {
        open(R.id.nav_wallet, true, "MARGIN");
        click(R.id.optionsButton);
        pick(R.id.repay); // nothing owed
        // With nothing owed the reply is a message, not an error.
        assertEquals("Nothing to repay.", confirm());
        wallet().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.virtual)); // nobody signed in
        settle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.virtual_wallet_user_not_logged_message), confirm());
        // The refusal leaves demo mode off.
        assertFalse(AppSettings.getInstance(RuntimeEnvironment.getApplication()).isDemoMode());
    }

    // ---- the connect prompt's key form, and the wallet history of the account it connects ----

    /** Pastes the stand-in's key with this passphrase into the key form shown last, field by field, and saves. */
    private com.google.android.material.bottomsheet.BottomSheetDialog connect(String passphrase) {
        // Fills key, secret and passphrase in that order through the clipboard and each paste
        // button, saves and waits for the exchange's answer; the form is returned so callers can
        // read its error or whether it still shows.
        com.google.android.material.bottomsheet.BottomSheetDialog form =
                (com.google.android.material.bottomsheet.BottomSheetDialog) ShadowDialog.getLatestDialog();
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        String[] texts = {"bg_standin_key_0001", "standin-secret-0001", passphrase};
        int[] buttons = {R.id.apiKeyPasteButton, R.id.apiSecretPasteButton, R.id.apiPassphrasePasteButton};
        for (int i = 0; i < 3; i++) {
            clipboard.setPrimaryClip(android.content.ClipData.newPlainText("key", texts[i]));
            form.findViewById(buttons[i]).performClick();
        }
        form.findViewById(R.id.saveButton).performClick();
        settle();
        return form;
    }

    @Test
    public void theConnectPromptChecksTheKeyWithTheExchangeBeforeStoringIt() {
        open(R.id.nav_wallet_v2, false, null);
        click(R.id.connectExchangeView);
        TextView refusal = connect("wrong").findViewById(R.id.apiErrorMessage);
        assertEquals("apikey/password is incorrect", refusal.getText().toString());
        // After the refusal nothing is stored: the API key stays empty.
        assertEquals("", AppSettings.getInstance(RuntimeEnvironment.getApplication()).getApiKey());
        // With the right passphrase the form closes and the list fills.
        assertFalse(connect("standinpass").isShowing());
        assertTrue(rows() > 0);
    }

    @Test
    public void theKeyFormShowsSaveBesideCancelAndItsCloseButton() {
        open(R.id.nav_wallet_v2, false, null);
        click(R.id.connectExchangeView);
        android.app.Dialog form = ShadowDialog.getLatestDialog();
        View cancel = form.findViewById(R.id.cancelButton), save = form.findViewById(R.id.saveButton);
        for (View shown : new View[]{cancel, save, form.findViewById(R.id.closeButton)}) {
            // Each button must be visible with a non-zero size, so it was laid out.
            assertTrue(shown.isShown() && shown.getWidth() > 0 && shown.getHeight() > 0);
        }
        // Equal tops put both buttons on one row, and save starts at or past cancel's right edge.
        assertEquals(cancel.getTop(), save.getTop());
        assertTrue(save.getLeft() >= cancel.getRight());
    }

    @Test
    public void theEmptyWalletOpensTheKeyFormAndShowsTheConnectedBalances() {
        open(R.id.nav_wallet, false, null);
        click(R.id.emptyView);
        // The form opened from the empty wallet hides its tutorial button.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.tutorialButton).getVisibility());
        connect("standinpass");
        assertTrue(rows() > 0);
    }

    @Test
    public void aWalletLoadADayRecordsAPointWorthTheWalletAndTheBackupBringsThemBack() throws Exception {
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setUserId("user-3"); // signed in: the history is copied online
        // Started here so prices can be set before open(), which then uses this server.
        ExchangeServer.start();
        ExchangeServer.state().setPrice("BTCUSDT", "SPOT", 50000);
        ExchangeServer.state().setPrice("ETHUSDT", "SPOT", 2500);
        open(R.id.nav_wallet, false, null);
        click(R.id.emptyView);
        connect("standinpass");
        click(R.id.walletHistoryButton);
        pick(R.id.enable_wallet_history);
        confirm();
        int account = AppSettings.getInstance(RuntimeEnvironment.getApplication()).getAccountIndex();
        java.util.ArrayList<WalletHistoryItem> points = awaitPoints(account, 1); // turning history on: one point
        // 10000 + 2000 + 12500 + 7500 = 32000 USDT; each stored point must be within 0.5% of it.
        double worth = 10000 + 2000 + 0.25 * 50000 + 3 * 2500; // USDT, USDC (at 1), BTC and ETH
        assertEquals(1, points.get(0).getTotalBalance() / worth, 0.005); // worth the spot wallet in USDT
        // Enabling history also schedules the daily job.
        assertTrue(WalletSyncManager.getInstance(activity).isScheduled()); // and the daily job
        WalletHistoryDatabase.getInstance().deleteHistory(account, "EXCHANGE"); // a day later, the screen not reloaded
        // Replaces the point with one dated yesterday at the same total, so the daily job has a
        // new day to record.
        WalletHistoryDatabase.getInstance().saveItem(day(1, points.get(0).getTotalBalance()));
        // Advances the looper clock by a day so the daily job runs; its point is made in the
        // background, so awaitPoints waits for it.
        ShadowLooper.idleMainLooper(1, TimeUnit.DAYS);
        awaitPoints(account, 2); // the daily job's point of today
        wallet().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.refresh_wallet));
        settle();
        LineChart chart = (LineChart) view(R.id.walletHistoryReducedChart);
        // The refreshed chart shows both points, and the newest is still about 32000.
        assertEquals(2, chart.getData().getDataSetByIndex(0).getEntryCount());
        assertEquals(1, WalletHistoryDatabase.getInstance().getLatestItem(account, "EXCHANGE").getTotalBalance() / worth, 0.005);
        WalletHistoryDatabase.getInstance().deleteHistory(account, "EXCHANGE"); // the points lost on the device
        click(R.id.walletHistoryButton);
        pick(R.id.restore_wallet_history);
        // Chooses the first listed backup; the first confirm accepts the restore and the second
        // reads its result.
        row(R.id.backupsRecyclerView, 0).performClick();
        settle();
        confirm();
        assertEquals("The wallet history was restored.", confirm());
        // The chart read earlier again holds both points after the restore.
        assertEquals(2, chart.getData().getDataSetByIndex(0).getEntryCount());
        click(R.id.walletHistoryButton); // the restore took the online copy: a second one finds none and keeps the device's
        pick(R.id.restore_wallet_history);
        row(R.id.backupsRecyclerView, 0).performClick();
        settle();
        confirm();
        assertEquals("No backups", confirm());
        // The failed second restore leaves the two points on the device.
        assertEquals(2, WalletHistoryDatabase.getInstance().getHistoryItems(account, "EXCHANGE").size());
    }
}
