/*
 * Robolectric tests of the market-summary screen against a local exchange server. One test moves
 * the BTCUSDT price on the server and checks that the reopened summary shows the new last price.
 * The other checks that each row's value is the last price times the shipped USDT rate in the
 * chosen fiat, and that the chosen fiat is saved in the settings. The summary is opened through
 * the drawer and awaited until its list has rows.
 */
package app.ui.hodl;

import com.zalvelio.forbittrex.Online;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.material.navigation.NavigationView;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import app.util.FormatUtils;
import settings.AppSettings;
import stubs.exchange.ExchangeServer;

@RunWith(RobolectricTestRunner.class)
public class MarketSummaryFragmentTest {

    @After
    public void stopServer() {
        // Each test starts the exchange server, so it is stopped after each one.
        ExchangeServer.stop();
    }

    /**
     * Polls up to 100 times, 50 ms apart, idling the main looper each round; the final assert
     * fails if the condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The summary opened (again) from its drawer entry, once its list is filled. */
    private static ListView openSummary(MainRDActivity activity) throws InterruptedException {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_market_summary));
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(R.id.smList);
        // Only returns once the adapter has rows, so callers can read item 0 straight away.
        waitFor(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    @Test
    public void reopenedAfterAMoveTheSummaryShowsTheNewPrice() throws Exception {
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setServerAddress(ExchangeServer.start());
        Online.connect();
        MainRDActivity activity = Robolectric.buildActivity(MainRDActivity.class).setup().get();
        // The first opening loads the old price, before it is moved.
        openSummary(activity);
        for (String product : new String[]{"SPOT", "USDT-FUTURES"}) {
            // The price is set for both products, so the row shows 90000 whichever product the
            // summary reads.
            ExchangeServer.state().setPrice("BTCUSDT", product, 90000); // from about 64250
        }
        String first = String.valueOf(openSummary(activity).getAdapter().getItem(0));
        assertTrue(first, first.startsWith("BTCUSDT"));
        // With commas removed, field 1 of the row is the last price; a delta of 900 allows 1% of
        // 90000.
        assertEquals(90000, Double.parseDouble(first.replace(",", "").split("\\s+")[1]), 900);
    }

    @Test
    public void listsTheMarketSummariesAndKeepsTheChosenBaseCurrency() throws Exception {
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        settings.setServerAddress(ExchangeServer.start());
        Online.connect();
        MainRDActivity activity = Robolectric.buildActivity(MainRDActivity.class).setup().get();
        ListView list = openSummary(activity);
        String first = String.valueOf(list.getAdapter().getItem(0));
        assertTrue(first, first.startsWith("BTCUSDT"));

        // Each row is valued at its last price times the quote coin's (USDT's) shipped rate in the chosen fiat.
        Spinner base = activity.findViewById(R.id.smBase);
        // A new settings store starts on USD.
        assertEquals("USD", base.getSelectedItem());
        JSONObject rates = new JSONObject(FormatUtils.readAssetFile(activity, "fiat_rates.json"));
        for (String fiat : new String[]{"USD", "EUR", "JPY"}) {
            // The fiat is selected by its position in the spinner's adapter rather than by a fixed
            // index.
            base.setSelection(((ArrayAdapter<String>) base.getAdapter()).getPosition(fiat));
            ShadowLooper.idleMainLooper();
            // The choice is saved to the settings as soon as the selection is handled.
            assertEquals(fiat, settings.getBaseCurrency());
            // The row is recomputed in the background; the fiat code at its end shows the new
            // currency has been applied.
            waitFor(() -> String.valueOf(list.getAdapter().getItem(0)).endsWith(" " + fiat));
            String[] row = String.valueOf(list.getAdapter().getItem(0)).replace(",", "").split("\\s+");
            double last = Double.parseDouble(row[1]), value = Double.parseDouble(row[3]);
            // Fields 1 and 3 are the last price and the value; for a last price of 64250 the value
            // should be 64250 times the asset's rate, within one part in ten thousand.
            assertEquals(last * rates.getDouble(fiat), value, value * 1e-4);
        }
    }
}
