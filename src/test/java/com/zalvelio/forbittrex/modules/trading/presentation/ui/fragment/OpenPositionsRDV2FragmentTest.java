/*
 * Exercises the open positions screen of MainRDActivity under Robolectric against a local
 * ExchangeServer, driving it through the same menus, rows and dialogs a user would. keys() clears
 * the settings singleton and writes the server address, futures mode and key before any activity
 * exists. Each test opens positions with direct HTTP calls through call(), builds the screen with
 * openScreen(), then acts on rows, the options list or the dialogs. It checks both the views and
 * the server's own state, read back over HTTP. Every action that reaches the server or a
 * background load is followed by settle(), so results are on screen before assertions run.
 */
package com.zalvelio.forbittrex.modules.trading.presentation.ui.fragment;

import com.zalvelio.forbittrex.Online;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import settings.AppSettings;
import stubs.exchange.ExchangeServer;

/** The open positions screen from its drawer entry against the exchange stand-in (fresh per test). */
@RunWith(RobolectricTestRunner.class)
public class OpenPositionsRDV2FragmentTest {
    /**
     * The same key and passphrase are stored in AppSettings by keys() and sent as headers by
     * call(), so the screen and the helper requests act on one account on the server.
     */
    private static final String KEY = "bg_standin_key_0001", PASS = "standinpass";
    /**
     * The address returned by ExchangeServer.start(); call() appends paths such as api/v2/... to
     * it with no separator in between.
     */
    private String url;
    private MainRDActivity activity;

    @Before
    public void keys() throws Exception {
        // Nulling the static field makes the next getInstance build its settings on this test's
        // application instead of handing back the earlier object.
        java.lang.reflect.Field field = AppSettings.class.getDeclaredField("instance"); // an earlier test's store
        field.setAccessible(true);
        field.set(null, null);
        // The address is stored before Online.connect() runs and before any key is written.
        url = ExchangeServer.start();
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        settings.setServerAddress(url);
        Online.connect();
        settings.setTradingMode("FUTURES"); // first: USDT futures keys are stored apart
        settings.setApiKey(KEY);
        settings.setApiSecret("standin-secret-0001");
        settings.setPassphrase(PASS);
    }

    @After
    public void stopServer() {
        ExchangeServer.stop();
    }

    /**
     * Sends a request carrying only the ACCESS-KEY and ACCESS-PASSPHRASE headers and returns the
     * body as text; tests use it both to set up positions and to read the server's state for
     * assertions.
     */
    private String call(String method, String path, String json) throws Exception {
        Request.Builder request = new Request.Builder().url(url + path).header("ACCESS-KEY", KEY).header("ACCESS-PASSPHRASE", PASS);
        // With a null body the method argument is ignored and OkHttp sends its default GET, which
        // is how positions() and the plan queries read; with a body the given method is used.
        if (json != null) request.method(method, RequestBody.create(json, MediaType.get("application/json")));
        // string() reads the whole body and closes it; a missing body throws here.
        return new OkHttpClient().newCall(request.build()).execute().body().string();
    }

    /**
     * Places a market buy that opens an isolated USDT-FUTURES long of the given size; the response
     * is dropped, so a refused order only shows in later assertions.
     */
    private void openPosition(String symbol, String size) throws Exception {
        call("POST", "api/v2/mix/order/place-order", "{\"symbol\":\"" + symbol + "\",\"productType\":\"USDT-FUTURES\",\"marginMode\":\"isolated\","
                + "\"marginCoin\":\"USDT\",\"size\":\"" + size + "\",\"side\":\"buy\",\"tradeSide\":\"open\",\"orderType\":\"market\"}");
    }

    /**
     * Raw all-position JSON that the tests search as text; an account without positions contains
     * "data":[].
     */
    private String positions() throws Exception {
        return call("GET", "api/v2/mix/position/all-position?productType=USDT-FUTURES", null);
    }

    /**
     * Builds a new activity through its lifecycle, picks the open positions drawer entry and
     * waits, so the list reflects the server's positions at that moment.
     */
    private void openScreen() {
        activity = Robolectric.buildActivity(MainRDActivity.class).setup().get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_open_positions));
        settle();
    }

    /** Real time for the background loads, the main looper for their results. */
    private static void settle() {
        // Fifteen rounds of a 100 ms sleep and 100 ms of looper time give background loads about
        // 1.5 s of real time.
        for (int i = 0; i < 15; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.openOrdersRecyclerView);
    }

    private View row() {
        // Adapter position 0 has a view holder only after the list has laid out, which is why
        // callers settle first; otherwise this throws on null.
        return list().findViewHolderForAdapterPosition(0).itemView;
    }

    private MaterialDialog dialog() {
        // Throws ClassCastException if the dialog shown last is not a MaterialDialog.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Presses the positive button of the newest dialog; tests call it twice in a row where a value
     * dialog is followed by its confirmation dialog.
     */
    private void ok() {
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        settle();
    }

    /** Taps the row and picks an entry of its options list. */
    private void option(int which) {
        row().findViewById(R.id.containerView).performClick();
        MaterialDialog options = dialog();
        // Calls the list callback directly with the chosen index rather than clicking a row; in
        // these tests index 0 opens the take-profit panel, 1 the margin panel, 2 the liquidation
        // alert, 3 the label input and 5 closes all positions.
        options.onItemSelected(options, new View(activity), which, options.getItems().get(which), false);
        settle();
    }

    /**
     * Reads only the first position's margin by text search: 14 is the length of "marginSize":" so
     * at points at the value's first character, which runs to the next quote.
     */
    private double marginSize() throws Exception {
        String json = positions();
        int at = json.indexOf("\"marginSize\":\"") + 14;
        return Double.parseDouble(json.substring(at, json.indexOf('"', at)));
    }

    @Test
    public void listsTheOpenPositionsAndRefreshesFromTheMenu() throws Exception {
        openPosition("BTCUSDT", "0.02");
        openScreen();
        assertEquals(1, list().getAdapter().getItemCount());
        assertTrue(((TextView) row().findViewById(R.id.marketTitle)).getText().toString().contains("BTC"));
        String first = ((TextView) row().findViewById(R.id.upnlValue)).getText().toString(); // before any summary: from the mark
        // Everything but digits, dots and minus signs is stripped, so a text like -12.34 USDT
        // parses as -12.34; the check passes only while the shown PnL stays within 200 of zero.
        assertTrue(first, Math.abs(Double.parseDouble(first.replaceAll("[^0-9.-]", ""))) < 200);
        Thread.sleep(6000); // the market summaries' first poll, 5 s after the screen starts
        settle();
        // Opened after the screen loaded, so it appears only when the refresh below fetches again.
        openPosition("ETHUSDT", "0.5");
        OpenPositionsRDV2Fragment fragment = (OpenPositionsRDV2Fragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Calls the fragment's menu handler directly with a fake item, as if the toolbar's refresh
        // entry were chosen.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.refresh_positions));
        settle();
        assertEquals(2, list().getAdapter().getItemCount());
        String pnl = ((TextView) row().findViewById(R.id.upnlValue)).getText().toString(); // a zero last price: minus the value, about -1285
        assertTrue(pnl, Math.abs(Double.parseDouble(pnl.replaceAll("[^0-9.-]", ""))) < 200);
    }

    @Test
    public void withNoPositionsTheEmptyStateShows() {
        openScreen();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyView).getVisibility());
        assertEquals(activity.getString(R.string.no_open_positions_text), ((TextView) activity.findViewById(R.id.empty_text)).getText().toString());
        assertEquals(0, list().getAdapter().getItemCount());
    }

    @Test
    public void closesAPositionAfterConfirming() throws Exception {
        openPosition("BTCUSDT", "0.02");
        openScreen();
        // Close now asks first; ok() accepts and waits for the close and the reload.
        row().findViewById(R.id.closeNowButton).performClick();
        ok();
        // Both the server and the list must end with no positions.
        assertTrue(positions().contains("\"data\":[]"));
        assertEquals(0, list().getAdapter().getItemCount());
    }

    @Test
    public void closesAllPositionsFromTheOptionsAfterConfirming() throws Exception {
        openPosition("BTCUSDT", "0.02");
        openPosition("ETHUSDT", "0.5");
        openScreen();
        option(5);
        ok();
        assertTrue(positions().contains("\"data\":[]"));
    }

    @Test
    public void editsTheTakeProfitAndTheStopLossPanelWithConfirm() throws Exception {
        openPosition("BTCUSDT", "0.02");
        openScreen();
        // Opens an input dialog for a take-profit price on the row's position.
        row().findViewById(R.id.closeOptionsDetailButton).performClick();
        dialog().getInputEditText().setText("90000");
        ok(); // the value
        ok(); // its confirmation
        String plans = call("GET", "api/v2/mix/order/orders-plan-pending?productType=USDT-FUTURES", null);
        // The pending plan orders must contain a trigger at 90000, the price typed above.
        assertTrue(plans, plans.contains("\"triggerPrice\":\"90000"));

        option(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.updateTakeStopTrailView).getVisibility());
        activity.findViewById(R.id.tSTStopLossAddButton).performClick();
        ShadowLooper.idleMainLooper(); // ButterKnife takes the next click once the looper idles
        // what is typed is placed: take profit, stop loss, and a trailing stop 50 below the price
        ((EditText) activity.findViewById(R.id.tSTTakeProfitValue)).setText("95000.5");
        ((EditText) activity.findViewById(R.id.tSTStopLossValue)).setText("41000.5");
        ((EditText) activity.findViewById(R.id.tSTTrailingStopValue)).setText("50");
        // The greedy leading .* keeps the last markPrice in the response; with one position that
        // is its mark, read before saving so the trailing trigger can be compared with it.
        double mark = Double.parseDouble(positions().replaceAll(".*\"markPrice\":\"([0-9.]+)\".*", "$1"));
        activity.findViewById(R.id.saveTSTViewButton).performClick();
        ok();
        assertEquals(View.GONE, activity.findViewById(R.id.updateTakeStopTrailView).getVisibility());
        plans = call("GET", "api/v2/mix/order/orders-plan-pending?productType=USDT-FUTURES", null);
        assertTrue(plans, plans.contains("\"triggerPrice\":\"95000.5") && plans.contains("\"triggerPrice\":\"41000.5"));
        // the trailing one starts at the price (the stand-in may have run it already, as a plain trigger)
        java.util.regex.Matcher triggers = java.util.regex.Pattern.compile("\"(?:triggerPrice|stopPrice)\":\"([0-9.]+)\"")
                .matcher(plans + call("GET", "api/v2/mix/order/place-plan-order?status=done", null));
        boolean trailing = false;
        while (triggers.find()) trailing |= Math.abs(Double.parseDouble(triggers.group(1)) - mark) < mark * 0.01;
        assertTrue(plans, trailing);
    }

    @Test
    public void addsThenRemovesMargin() throws Exception {
        openPosition("BTCUSDT", "0.02");
        openScreen();
        // The starting margin, so later checks are relative and do not depend on the server's
        // initial figure.
        double before = marginSize();
        option(1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.transferMarginView).getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.assignedMarginValue)).getText().toString().endsWith(" USDT"));
        assertEquals("USDT", ((TextView) activity.findViewById(R.id.marginValueCoin)).getText().toString());
        ((EditText) activity.findViewById(R.id.marginValue)).setText("10");
        activity.findViewById(R.id.saveMarginViewButton).performClick();
        settle();
        // Adding 10 USDT raises the margin by exactly 10; the tolerance only absorbs floating
        // point rounding.
        assertEquals(before + 10, marginSize(), 1e-6);

        option(1);
        ((RadioGroup) activity.findViewById(R.id.marginTypesRadioGroup)).check(R.id.removeMarginButton);
        // Switching to remove fills the max removable label, which must be at least the 10 added
        // before.
        String removable = ((TextView) activity.findViewById(R.id.maxRemovableValue)).getText().toString(); // the 10 added and more
        assertTrue(removable, removable.endsWith(" USDT") && Double.parseDouble(removable.replaceAll("[^0-9.]", "")) >= 10);
        ((EditText) activity.findViewById(R.id.marginValue)).setText("4");
        activity.findViewById(R.id.saveMarginViewButton).performClick();
        settle();
        // 10 added and 4 removed leave a net change of 6.
        assertEquals(before + 6, marginSize(), 1e-6);
    }

    @Test
    public void showsTheLiquidationAlertAndLabelsAPosition() throws Exception {
        openPosition("BTCUSDT", "0.02");
        openScreen();
        option(2);
        assertTrue(dialog().getContentView().getText().toString().contains("liquidation price"));
        option(3);
        dialog().getInputEditText().setText("hedge");
        ok(); // the label
        ok(); // its confirmation
        TextView tag = row().findViewById(R.id.marketTag);
        // The label typed becomes the row's tag, and the tag is made visible.
        assertEquals("hedge", tag.getText().toString());
        assertEquals(View.VISIBLE, tag.getVisibility());
    }

    @Test
    public void aBrokerCloseShowsItsTradeResultCard() throws Exception {
        // Written synchronously with commit() before the activity is built, so the screen starts
        // in broker mode.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", 0).edit().putBoolean("broker_mode", true).commit();
        openPosition("BTCUSDT", "0.02");
        openScreen();
        row().findViewById(R.id.closeNowButton).performClick();
        ok();
        android.view.ViewGroup card = activity.findViewById(R.id.brokerOrderInfoContainerView);
        // The close adds exactly one card, carrying the broker completed message.
        assertEquals(1, card.getChildCount());
        assertEquals(activity.getString(R.string.broker_order_completed),
                ((TextView) card.findViewById(R.id.brokerOrderInfoMessage)).getText().toString());
        assertTrue(positions().contains("\"data\":[]"));
    }

    @Test
    public void errorsAreShown() throws Exception {
        openPosition("BTCUSDT", "0.02");
        openScreen();
        // A take profit of zero is refused before anything is sent.
        row().findViewById(R.id.closeOptionsDetailButton).performClick();
        dialog().getInputEditText().setText("0");
        ok();
        // The newest dialog after ok() carries the invalid-edit message instead of a confirmation.
        assertEquals(activity.getString(R.string.edit_position_invalid), dialog().getContentView().getText().toString());
        // More margin than the position holds can't be removed: the stand-in's refusal is shown.
        option(1);
        ((RadioGroup) activity.findViewById(R.id.marginTypesRadioGroup)).check(R.id.removeMarginButton);
        ((EditText) activity.findViewById(R.id.marginValue)).setText("100000");
        activity.findViewById(R.id.saveMarginViewButton).performClick();
        settle();
        // Only checks that some message is shown under the attention title; the server's wording
        // is not compared.
        assertTrue(dialog().getContentView().getText().length() > 0);
        assertEquals(activity.getString(R.string.attention), dialog().getTitleView().getText().toString());
        // A refused key leaves the list on its error view.
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setPassphrase("wrong");
        // Only the stored passphrase changed, so the refresh below makes the screen load with the
        // wrong one and the server refuses it.
        OpenPositionsRDV2Fragment fragment = (OpenPositionsRDV2Fragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.refresh_positions));
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.errorView).getVisibility());
    }
}
