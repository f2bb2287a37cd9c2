/*
 * Robolectric test of the recent-trades screen against a local exchange server whose address is
 * stored in the settings before connecting. It waits for rows in the expected format, checks that
 * the newest trade comes first, then refreshes. It then switches to futures mode and repeats the
 * ordering check. Background loads are awaited by polling with the main looper idled between
 * tries.
 */
package app.ui.analysis;

import com.zalvelio.forbittrex.Online;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import settings.AppSettings;
import stubs.exchange.ExchangeServer;

@RunWith(RobolectricTestRunner.class)
public class RecentTradesFragmentTest {

    @After
    public void stopServer() {
        // Each test starts the exchange server, so it is stopped after each one.
        ExchangeServer.stop();
    }

    /**
     * Polls up to 200 times, 50 ms apart (about 10 s), and idles the main looper each round so
     * callbacks posted by background work reach the views. The final assert fails the test if the
     * condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void showsTheMarketsTradesWithItsDecimalsAndRefreshesThem() throws Exception {
        // The server address must be in the settings before Online.connect and before the activity
        // is built.
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setServerAddress(ExchangeServer.start());
        Online.connect();
        MainRDActivity activity = Robolectric.buildActivity(MainRDActivity.class).setup().get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_recent_trades));
        ShadowLooper.idleMainLooper();

        ListView list = activity.findViewById(R.id.rtList);
        // BTCUSDT: prices with 2 decimals, quantities with 6, once the market rules are in (by the next refresh).
        String row = "(Buy|Sell)  \\d+\\.\\d{2}  \\d+\\.\\d{6}  \\d\\d:\\d\\d:\\d\\d";
        // Waits until the first row matches the row pattern, for example "Buy  64250.12  0.001234
        // 12:34:56", because the decimals come from market rules that arrive later.
        waitFor(() -> list.getAdapter().getCount() > 0 && String.valueOf(list.getAdapter().getItem(0)).matches(row));
        assertEquals("BTC/USDT", ((TextView) activity.findViewById(R.id.rtTitle)).getText().toString());

        newestFirstWithItsTime(list);

        // Refresh empties the list at once, as the next assert shows synchronously, and fills it
        // again later.
        activity.findViewById(R.id.rtRefresh).performClick();
        assertEquals(0, list.getAdapter().getCount());
        waitFor(() -> list.getAdapter().getCount() > 0);

        // A different trading mode is only picked up when the screen is opened again from the
        // drawer.
        AppSettings.getInstance(activity).setTradingMode("FUTURES");
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_recent_trades));
        ShadowLooper.idleMainLooper();
        ListView futures = activity.findViewById(R.id.rtList);
        // At least two rows are needed, because the ordering check reads rows 0 and 1.
        waitFor(() -> futures.getAdapter().getCount() > 1);
        newestFirstWithItsTime(futures);
    }

    /** The stand-in trades every 3 seconds: the first row is the newest, 3 s after the second (across midnight too). */
    private static void newestFirstWithItsTime(ListView list) {
        int[] seconds = new int[2];
        for (int i = 0; i < 2; i++) {
            String row = String.valueOf(list.getAdapter().getItem(i));
            // The last eight characters hold HH:MM:SS; "12:34:56" becomes 12*3600 + 34*60 + 56 =
            // 45296 seconds.
            String[] time = row.substring(row.length() - 8).split(":");
            seconds[i] = Integer.parseInt(time[0]) * 3600 + Integer.parseInt(time[1]) * 60 + Integer.parseInt(time[2]);
        }
        // Adding 86400 before the modulo keeps the difference positive across midnight: 00:00:01
        // and 23:59:58 give (1 - 86398 + 86400) % 86400 = 3.
        assertEquals(3, (seconds[0] - seconds[1] + 86400) % 86400);
    }
}
