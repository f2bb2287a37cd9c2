/*
 * Robolectric tests of the hodl screen against a local exchange server. They add holdings valued
 * at the market's last price, reject input that is not a number above zero, and update and remove
 * holdings. Restore reloads the online copy, or keeps the local holdings when no copy exists. A
 * holding is filed under the trading mode it was added in. Every test first clears five singletons
 * so no state leaks from earlier test classes. Background work is awaited by polling while idling
 * the main looper.
 */
package app.ui.hodl;

import com.zalvelio.forbittrex.Online;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import com.zalvelio.forbittrex.modules.trading.domain.repository.OrdersRepository;
import com.zalvelio.forbittrex.modules.trading.domain.repository.TradingRepository2;

import app.storage.HodlRepository;
import app.sync.HodlSyncManager;
import settings.AppSettings;
import stubs.exchange.ExchangeServer;

@RunWith(RobolectricTestRunner.class)
public class HodlFragmentTest {

    @Before
    public void freshSingletons() throws Exception { // earlier test classes leave their settings and repositories
        // Each listed class must declare a static field named instance; setting it to null forces
        // a fresh object on next use.
        for (Class<?> type : new Class<?>[] {AppSettings.class, OrdersRepository.class, TradingRepository2.class, HodlSyncManager.class, HodlRepository.class}) {
            java.lang.reflect.Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @After
    public void stopServer() {
        // Each test starts the exchange server, so it is stopped after each one.
        ExchangeServer.stop();
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 s), idling the main looper each round; the final
     * assert fails if the condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void sync(Context context, boolean on) {
        // commit writes synchronously, so the online_sync flag is already stored when the next
        // click reads it.
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("online_sync", on).commit();
    }

    /** Opens the hodl screen from the drawer; returns its list. */
    private static LinearLayout openHodl(MainRDActivity activity) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_hodl));
        ShadowLooper.idleMainLooper();
        return activity.findViewById(R.id.hdList);
    }

    /**
     * Fills the coin, market, quantity and price fields, then presses Add; the fields keep their
     * text afterwards, and later steps rely on this.
     */
    private static void add(MainRDActivity activity, String coin, String market, String quantity, String price) {
        ((EditText) activity.findViewById(R.id.hdCoin)).setText(coin);
        ((EditText) activity.findViewById(R.id.hdMarket)).setText(market);
        ((EditText) activity.findViewById(R.id.hdQuantity)).setText(quantity);
        ((EditText) activity.findViewById(R.id.hdPrice)).setText(price);
        activity.findViewById(R.id.hdAdd).performClick();
    }

    private static String row(LinearLayout list, int i) {
        // Returns the text of row i's label.
        return ((TextView) list.getChildAt(i).findViewById(R.id.hdRowText)).getText().toString();
    }

    @Test
    public void addsValuesUpdatesRemovesAndRestoresHoldings() throws Exception {
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        settings.setServerAddress(ExchangeServer.start());
        Online.connect();
        // A user id and online sync on, so additions and updates also reach the online copy that
        // Restore reads later.
        settings.setUserId("user-1");
        sync(RuntimeEnvironment.getApplication(), true);
        MainRDActivity activity = Robolectric.buildActivity(MainRDActivity.class).setup().get();
        LinearLayout list = openHodl(activity);

        add(activity, "btc", "usdt", "0.5", "60000");
        // Valued at the market's last price (about 64250): a profit over the 60000 paid.
        waitFor(() -> list.getChildCount() == 1 && row(list, 0).matches("BTC/USDT .*: 0\\.50* at 60,?000.*, now 6\\d.*, profit [1-9].* BTC\\)"));

        // A blank coin has no market: nothing is added, and the screen says so.
        ((EditText) activity.findViewById(R.id.hdCoin)).setText("");
        ((EditText) activity.findViewById(R.id.hdQuantity)).setText("twelve");
        // The market field still holds "usdt" from the first add, which is why the expected
        // message names an empty coin with USDT.
        activity.findViewById(R.id.hdAdd).performClick();
        assertEquals(activity.getString(R.string.hodl_not_added, "", "USDT"), ((TextView) activity.findViewById(R.id.hdStatus)).getText().toString());
        // The rejected add leaves the single BTC row untouched.
        assertEquals(1, list.getChildCount());

        ((EditText) activity.findViewById(R.id.hdQuantity)).setText("2");
        // Update takes the new quantity from the input field and applies it to that row.
        list.getChildAt(0).findViewById(R.id.hdRowUpdate).performClick();
        // The pattern accepts "2" as well as "2.0" or "2.00".
        waitFor(() -> list.getChildCount() == 1 && row(list, 0).matches(".*: 2(\\.0*)? at .*"));
        ((EditText) activity.findViewById(R.id.hdQuantity)).setText("twelve"); // Update refuses it as Add does
        list.getChildAt(0).findViewById(R.id.hdRowUpdate).performClick();
        assertEquals(activity.getString(R.string.hodl_not_a_number), ((TextView) activity.findViewById(R.id.hdStatus)).getText().toString());
        // The refused update leaves the row at quantity 2.
        assertTrue(row(list, 0).matches(".*: 2(\\.0*)? at .*"));

        // With online sync off the removal stays on the device; the online copy brings the item back.
        sync(activity, false);
        // Sync was turned off just before, so this removal is made only on the device.
        list.getChildAt(0).findViewById(R.id.hdRowRemove).performClick();
        waitFor(() -> list.getChildCount() == 0);
        // Restore brings back the online copy, which still holds quantity 2 from the update made
        // while sync was on.
        activity.findViewById(R.id.hdRestore).performClick();
        waitFor(() -> list.getChildCount() == 1 && row(list, 0).matches(".*: 2(\\.0*)? at .*"));
        assertEquals(activity.getString(R.string.hodl_restored), ((TextView) activity.findViewById(R.id.hdStatus)).getText().toString());

        // A quantity or price that is not a number above zero: nothing is added, and the screen says so.
        ((EditText) activity.findViewById(R.id.hdCoin)).setText("sol");
        // The first two entries fail, one for a non-numeric quantity and one for a blank price;
        // the third, 12.5 at 150, is valid.
        for (String[] entry : new String[][] {{"twelve", "150"}, {"3", ""}, {"12.5", "150"}}) {
            ((EditText) activity.findViewById(R.id.hdQuantity)).setText(entry[0]);
            ((EditText) activity.findViewById(R.id.hdPrice)).setText(entry[1]);
            activity.findViewById(R.id.hdAdd).performClick();
            // The status is only checked while the list still has one row, so the check is skipped
            // once the valid SOL holding is listed.
            if (list.getChildCount() == 1) assertEquals(activity.getString(R.string.hodl_not_a_number), ((TextView) activity.findViewById(R.id.hdStatus)).getText().toString());
        }
        // The new holding is the second row, and its market comes from the "usdt" still in the
        // market field.
        waitFor(() -> list.getChildCount() == 2 && row(list, 1).matches("SOL/USDT .*: 12\\.50* at 150.*"));
    }

    @Test
    public void aRestoreWithNoOnlineCopyKeepsTheHoldings() throws Exception {
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        settings.setServerAddress(ExchangeServer.start());
        Online.connect();
        settings.setUserId("user-without-copy");
        MainRDActivity activity = Robolectric.buildActivity(MainRDActivity.class).setup().get();
        LinearLayout list = openHodl(activity);
        // Sync is turned off before the add, so the holding is never uploaded.
        sync(activity, false); // nothing is copied online
        add(activity, "btc", "usdt", "0.5", "60000");
        waitFor(() -> list.getChildCount() == 1);

        sync(activity, true);
        activity.findViewById(R.id.hdRestore).performClick();
        // Waits for the failure message, then checks that the local holding was kept.
        waitFor(() -> activity.getString(R.string.hodl_restore_failed).equals(((TextView) activity.findViewById(R.id.hdStatus)).getText().toString()));
        assertEquals(1, list.getChildCount());
    }

    @Test
    public void aHoldingAddedInMarginModeIsListedInThatMode() throws Exception {
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        settings.setServerAddress(ExchangeServer.start());
        Online.connect();
        // Margin mode is set before the activity is built, so the added holding is filed under it.
        settings.setTradingMode("MARGIN");
        MainRDActivity activity = Robolectric.buildActivity(MainRDActivity.class).setup().get();
        LinearLayout list = openHodl(activity);
        add(activity, "sol", "usdt", "12.5", "150");
        waitFor(() -> list.getChildCount() == 1 && row(list, 0).matches("SOL/USDT .*: 12\\.50* at 150.*, now [1-9].*"));

        settings.setTradingMode("EXCHANGE"); // filed under the margin mode, not the spot mode
        // Reopening in spot mode lists nothing, since the SOL holding is kept under margin.
        assertEquals(0, openHodl(activity).getChildCount());
    }
}
