package com.zalvelio.forbittrex.modules.trading.presentation.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;

import org.junit.AfterClass;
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
 * The open positions screen from its drawer entry against the exchange stand-in. Kept in src/test/pending: the list
 * stays on "Something went wrong": FuturesPositionsFetch falls back to the stored credentials through
 * OrdersRepository.createApiClient, which builds only a proxy client (BitgetProxyAdapterV2 with no proxy gives null).
 */
@RunWith(RobolectricTestRunner.class)
public class OpenPositionsRDV2FragmentTest {
    private static final String KEY = "bg_standin_key_0001", PASS = "standinpass";
    private static String url;

    @BeforeClass
    public static void startServer() {
        url = ExchangeServer.start();
    }

    @AfterClass
    public static void stopServer() {
        ExchangeServer.stop();
    }

    private static String call(String method, String path, String json) throws Exception {
        Request.Builder request = new Request.Builder().url(url + path).header("ACCESS-KEY", KEY).header("ACCESS-PASSPHRASE", PASS);
        if (json != null) request.method(method, RequestBody.create(json, MediaType.get("application/json")));
        return new OkHttpClient().newCall(request.build()).execute().body().string();
    }

    /** Real time for the background loads, the main looper for their results. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void listsAnOpenFuturesPositionAndClosesItAfterConfirming() throws Exception {
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        settings.setServerAddress(url);
        settings.setApiKey(KEY, 0, false);
        settings.setApiSecret("standin-secret-0001", 0, false);
        settings.setPassphrase(PASS, 0, false);
        RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", 0).edit().putString("trading_mode", "FUTURES").commit();
        call("POST", "api/v2/mix/order/place-order", "{\"symbol\":\"BTCUSDT\",\"productType\":\"USDT-FUTURES\",\"marginMode\":\"isolated\","
                + "\"marginCoin\":\"USDT\",\"size\":\"0.02\",\"side\":\"buy\",\"tradeSide\":\"open\",\"orderType\":\"market\"}");

        MainRDActivity activity = Robolectric.buildActivity(MainRDActivity.class).setup().get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_open_positions));
        settle();

        RecyclerView list = activity.findViewById(R.id.openOrdersRecyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        android.view.View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(((TextView) row.findViewById(R.id.marketTitle)).getText().toString().contains("BTC"));

        row.findViewById(R.id.closeNowButton).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        settle();
        assertTrue(call("GET", "api/v2/mix/position/all-position?productType=USDT-FUTURES", null).contains("\"data\":[]"));
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
