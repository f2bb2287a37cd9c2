package app.positions.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import settings.AppSettings;
import stubs.exchange.ExchangeServer;

/**
 * The close-position panel from its drawer entry against the exchange stand-in. Kept in src/test/pending until
 * OpenPositionPresenter's interactors are in the build (then: drawer entry nav_close_position, this file to src/test/java).
 */
@RunWith(RobolectricTestRunner.class)
public class ClosePositionFragmentTest {
    private static final String KEY = "bg_standin_key_0001", PASS = "standinpass";
    private static String url;
    private MainRDActivity activity;

    @BeforeClass
    public static void startServer() {
        url = ExchangeServer.start();
    }

    @AfterClass
    public static void stopServer() {
        ExchangeServer.stop();
    }

    /** The stand-in's own API: a futures request with the key's headers. */
    private static String call(String method, String path, String json) throws Exception {
        Request.Builder request = new Request.Builder().url(url + path).header("ACCESS-KEY", KEY).header("ACCESS-PASSPHRASE", PASS);
        if (json != null) request.method(method, RequestBody.create(json, MediaType.get("application/json")));
        return new OkHttpClient().newCall(request.build()).execute().body().string();
    }

    private static String positions() throws Exception {
        return call("GET", "api/v2/mix/position/all-position?productType=USDT-FUTURES", null);
    }

    @Before
    public void openPanel() throws Exception {
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        settings.setServerAddress(url);
        settings.setApiKey(KEY, 0, false);
        settings.setApiSecret("standin-secret-0001", 0, false);
        settings.setPassphrase(PASS, 0, false);
        // USDT futures: the trading mode the panel opens in (AppSettings has no setter for it)
        RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", 0).edit().putString("trading_mode", "FUTURES").commit();
        call("POST", "api/v2/mix/order/place-order", "{\"symbol\":\"BTCUSDT\",\"productType\":\"USDT-FUTURES\",\"marginMode\":\"isolated\","
                + "\"marginCoin\":\"USDT\",\"size\":\"0.02\",\"side\":\"buy\",\"tradeSide\":\"open\",\"orderType\":\"market\"}");
        activity = Robolectric.buildActivity(MainRDActivity.class).setup().get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_close_position));
        settle();
    }

    /** Real time for the background loads, the main looper for their results and the 2 s refresh. */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    private View row() {
        RecyclerView list = activity.findViewById(R.id.positionsList);
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    private void confirm() throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void listsThePositionWithItsCandlesAndClosesHalfAtALimitThenTheRestAtMarket() throws Exception {
        assertTrue(((TextView) row().findViewById(R.id.rowSymbol)).getText().toString().contains("BTCUSDT"));
        assertTrue(((TextView) row().findViewById(R.id.rowCandles)).getText().length() > 0);
        row().findViewById(R.id.rowCloseButton).performClick();
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.closePanel).getVisibility());
        activity.findViewById(R.id.percent50Button).performClick();
        assertEquals("0.01", ((EditText) activity.findViewById(R.id.closeAmountInput)).getText().toString());
        activity.findViewById(R.id.confirmCloseButton).performClick();
        confirm();
        assertTrue(positions().contains("\"total\":\"0.01"));
        row().findViewById(R.id.rowCloseButton).performClick();
        settle();
        activity.findViewById(R.id.confirmCloseButton).performClick();
        confirm();
        assertTrue(positions().contains("\"data\":[]"));
    }

    @Test
    public void closesAllAfterConfirming() throws Exception {
        activity.findViewById(R.id.closeAllButton).performClick();
        confirm();
        assertTrue(positions().contains("\"data\":[]"));
    }

    @Test
    public void setsTheLeverageAndAddsMargin() throws Exception {
        row().findViewById(R.id.rowCloseButton).performClick();
        settle();
        ((EditText) activity.findViewById(R.id.leverageInput)).setText("5");
        activity.findViewById(R.id.applyLeverageButton).performClick();
        settle();
        assertTrue(positions().contains("\"leverage\":\"5\""));
        activity.findViewById(R.id.marginButton).performClick();
        ((EditText) activity.findViewById(R.id.marginInput)).setText("10");
        activity.findViewById(R.id.addMarginButton).performClick();
        settle();
        assertEquals("", ((TextView) activity.findViewById(R.id.marginError)).getText().toString());
    }

    @Test
    public void opensAPositionsDetail() throws Exception {
        row().findViewById(R.id.rowDetailButton).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
