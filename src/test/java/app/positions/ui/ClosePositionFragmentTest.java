/*
 * Robolectric tests drive the close-position panel of MainRDActivity against a local
 * ExchangeServer that is started before each test and stopped after it. Before each test, one 0.02
 * BTCUSDT long is opened through the server's HTTP API and the panel is reached from the drawer.
 * Tests then click through the UI, confirm dialogs and check the outcome twice: in the server's
 * own position and order lists via call(), and in the rows of the positions list. Every action
 * that starts a background load must be followed by settle() before its results are read.
 */
package app.positions.ui;

import com.zalvelio.forbittrex.Online;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import settings.AppSettings;
import stubs.exchange.ExchangeServer;

/** The close-position panel from its drawer entry nav_close_position against the exchange stand-in (fresh per test). */
@RunWith(RobolectricTestRunner.class)
public class ClosePositionFragmentTest {
    /**
     * The same key and passphrase are saved into settings for the app and sent as headers by
     * call(), so the test's direct requests and the app's use the same credentials.
     */
    private static final String KEY = "bg_standin_key_0001", PASS = "standinpass";
    private static String url;
    private MainRDActivity activity;

    /**
     * Stopping the server after each test lets the next test's start() begin with no positions or
     * orders left over.
     */
    @After
    public void stopServer() {
        ExchangeServer.stop();
    }

    /** The stand-in's own API: a futures request with the key's headers. */
    private static String call(String method, String path, String json) throws Exception {
        // The credential headers go on every request, whether GET or POST.
        Request.Builder request = new Request.Builder().url(url + path).header("ACCESS-KEY", KEY).header("ACCESS-PASSPHRASE", PASS);
        // A null json leaves the builder as a GET. Only the order and leverage calls pass a body.
        if (json != null) request.method(method, RequestBody.create(json, MediaType.get("application/json")));
        // The call runs synchronously on the test thread and returns the raw body, which the tests
        // search with contains() rather than parsing.
        return new OkHttpClient().newCall(request.build()).execute().body().string();
    }

    /**
     * Places an isolated-margin market buy that opens a position of the given size in the USDT
     * futures product type.
     */
    private static void open(String symbol, String size) throws Exception {
        call("POST", "api/v2/mix/order/place-order", "{\"symbol\":\"" + symbol + "\",\"productType\":\"USDT-FUTURES\",\"marginMode\":\"isolated\","
                + "\"marginCoin\":\"USDT\",\"size\":\"" + size + "\",\"side\":\"buy\",\"tradeSide\":\"open\",\"orderType\":\"market\"}");
    }

    private static String positions() throws Exception {
        return call("GET", "api/v2/mix/position/all-position?productType=USDT-FUTURES", null);
    }

    @Before
    public void openPanel() throws Exception {
        // Clearing the static field makes getInstance below build a fresh AppSettings instead of
        // returning one left over from an earlier test.
        java.lang.reflect.Field field = AppSettings.class.getDeclaredField("instance"); // an earlier test's store
        field.setAccessible(true);
        field.set(null, null);
        url = ExchangeServer.start();
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        settings.setServerAddress(url);
        // The server address is stored before Online.connect() runs.
        Online.connect();
        settings.setTradingMode("FUTURES"); // first: USDT futures keys are stored apart
        settings.setApiKey(KEY);
        settings.setApiSecret("standin-secret-0001");
        settings.setPassphrase(PASS);
        // The position is opened before the activity is built, so the panel's first load already
        // finds it. Its size 0.02 is what the later checks halve to 0.01 and cut to 0.015.
        open("BTCUSDT", "0.02");
        activity = Robolectric.buildActivity(MainRDActivity.class).setup().get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Calls the drawer's item handler directly, without opening the drawer.
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_close_position));
        settle();
    }

    /** Real time for the background loads, the main looper for their results and the 2 s refresh. */
    private void settle() throws InterruptedException {
        // Each call gives about 1.5 s of real time for background threads and 1.5 s of looper
        // time, so waiting for the 2 s refresh takes two calls.
        for (int i = 0; i < 15; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    private View row() {
        RecyclerView list = activity.findViewById(R.id.positionsList);
        // Only returns a holder once the list has bound row 0, which is why callers settle first.
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    private void confirm() throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private void type(int id, String text) {
        EditText input = activity.findViewById(id);
        input.setText(text);
        // Sending Done mimics the keyboard action. confirmSendsTheTypedAmountWithoutDone covers
        // the path without it.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void listsThePositionWithItsCandlesAndClosesPartAtMarketThenPartAtALimit() throws Exception {
        assertTrue(((TextView) row().findViewById(R.id.rowSymbol)).getText().toString().contains("BTCUSDT"));
        assertTrue(((TextView) row().findViewById(R.id.rowCandles)).getText().length() > 0);
        row().findViewById(R.id.rowCloseButton).performClick();
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.closePanel).getVisibility());
        activity.findViewById(R.id.percent50Button).performClick();
        // 50% of the 0.02 position gives 0.01.
        assertEquals("0.01", ((EditText) activity.findViewById(R.id.closeAmountInput)).getText().toString());
        activity.findViewById(R.id.confirmCloseButton).performClick();
        confirm();
        // Closing 0.01 at market leaves 0.02 − 0.01 = 0.01 on the server.
        assertTrue(positions().contains("\"total\":\"0.01"));
        settle(); // the 2 s refresh puts the new size into the row (matched by symbol and side)
        String values = ((TextView) row().findViewById(R.id.rowValues)).getText().toString();
        // Passing values as the message shows the actual row text if the check fails.
        assertTrue(values, values.startsWith("Size 0.01 "));
        // A limit far above the price rests on the book as a close order for the typed amount.
        row().findViewById(R.id.rowCloseButton).performClick();
        settle();
        activity.findViewById(R.id.limitButton).performClick();
        type(R.id.closePriceInput, "90000");
        type(R.id.closeAmountInput, "0.004");
        activity.findViewById(R.id.confirmCloseButton).performClick();
        confirm();
        String pending = call("GET", "api/v2/mix/order/orders-pending?productType=USDT-FUTURES", null);
        assertTrue(pending, pending.contains("\"price\":\"90000") && pending.contains("\"size\":\"0.004"));
        settle();
        // The resting 90000 limit close is the only open order, so the row counts one.
        assertEquals("1 open orders", ((TextView) row().findViewById(R.id.rowOrders)).getText().toString());
    }

    @Test
    public void confirmSendsTheTypedAmountWithoutDone() throws Exception {
        row().findViewById(R.id.rowCloseButton).performClick();
        settle();
        ((EditText) activity.findViewById(R.id.closeAmountInput)).setText("0.005"); // no Done
        activity.findViewById(R.id.confirmCloseButton).performClick();
        confirm();
        // 0.02 − 0.005 = 0.015 shows that confirm reads the field's text even though Done was
        // never sent.
        assertTrue(positions(), positions().contains("\"total\":\"0.015"));
    }

    @Test
    public void searchNarrowsTheListToMatchingMarkets() throws Exception {
        open("ETHUSDT", "0.5");
        // the list reloads on its 2 s timer; a list under 4 positions drops the search on its next load
        settle();
        settle();
        RecyclerView list = activity.findViewById(R.id.positionsList);
        // One row for BTCUSDT and one for ETHUSDT.
        assertEquals(2, list.getAdapter().getItemCount());
        ((EditText) activity.findViewById(R.id.positionsSearch)).setText("ETH");
        // The filter applies on setText, with no settle needed.
        assertEquals(1, list.getAdapter().getItemCount());
        // The filtered list is measured and laid out by hand so row() can find the rebound holder
        // at position 0.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        assertTrue(((TextView) row().findViewById(R.id.rowSymbol)).getText().toString().contains("ETH"));
    }

    @Test
    public void closesAllAfterConfirming() throws Exception {
        activity.findViewById(R.id.closeAllButton).performClick();
        confirm();
        // An empty data array means every position was closed.
        assertTrue(positions().contains("\"data\":[]"));
    }

    private static double marginSize() throws Exception {
        String json = positions();
        // 14 is the length of "marginSize":" so at points at the first character of the first
        // position's value.
        int at = json.indexOf("\"marginSize\":\"") + 14;
        return Double.parseDouble(json.substring(at, json.indexOf('"', at)));
    }

    @Test
    public void setsTheLeverageThenAddsAndRemovesMargin() throws Exception {
        row().findViewById(R.id.rowCloseButton).performClick();
        settle();
        ((EditText) activity.findViewById(R.id.leverageInput)).setText("5");
        activity.findViewById(R.id.applyLeverageButton).performClick();
        settle();
        assertTrue(positions().contains("\"leverage\":\"5\""));
        double before = marginSize();
        activity.findViewById(R.id.marginButton).performClick();
        ((EditText) activity.findViewById(R.id.marginInput)).setText("10");
        activity.findViewById(R.id.addMarginButton).performClick();
        settle();
        // Adding 10 raises the margin by exactly 10 from the reading taken before.
        assertEquals(before + 10, marginSize(), 1e-6);
        ((EditText) activity.findViewById(R.id.marginInput)).setText("4");
        activity.findViewById(R.id.removeMarginButton).performClick();
        settle();
        // Adding 10 then removing 4 leaves a net change of +6.
        assertEquals(before + 6, marginSize(), 1e-6);
        // An empty error text means neither margin change reported a failure.
        assertEquals("", ((TextView) activity.findViewById(R.id.marginError)).getText().toString());
    }

    @Test
    public void theLeverageFieldShowsThePositionsLeverageUntilOneIsPicked() throws Exception {
        // The leverage is changed on the server directly, behind the app's back. The two settles
        // let a refresh bring the value into the panel before it is opened.
        call("POST", "api/v2/mix/account/set-leverage", "{\"symbol\":\"BTCUSDT\",\"productType\":\"USDT-FUTURES\",\"marginCoin\":\"USDT\",\"leverage\":\"12\"}");
        settle();
        settle();
        row().findViewById(R.id.rowCloseButton).performClick();
        settle();
        assertEquals("12", ((EditText) activity.findViewById(R.id.leverageInput)).getText().toString());
    }

    @Test
    public void inAutoCloseModeTheFirstAnswerIsAnnounced() throws Exception {
        // The flag is written after the activity was built, so the panel is selected again to load
        // with it.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", 0).edit().putBoolean("auto_close", true).commit();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_close_position));
        settle();
        assertEquals(activity.getString(R.string.close_panel_auto_close), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensAPositionsDetail() throws Exception {
        row().findViewById(R.id.rowDetailButton).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
