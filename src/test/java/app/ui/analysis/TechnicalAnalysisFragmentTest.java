/*
 * Robolectric test of the technical-analysis screen, first as a non-subscriber and then as a
 * subscriber. Without the premium flag, the screen shows the premium notice and a disabled
 * TradingView button. The info button opens a popup with the explanatory text. After the flag is
 * written to the shared preferences, the reopened screen offers the analysis and the button opens
 * the pair's technicals page.
 */
package app.ui.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TechnicalAnalysisFragmentTest {
    @Before
    public void freshSettings() throws Exception { // the settings singleton would keep an earlier test's store
        // Clears the private static field named instance, so the next getInstance call builds a
        // new settings object over the current preferences.
        java.lang.reflect.Field field = settings.AppSettings.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Test
    public void showsTheAnalysisOnlyToASubscriberWithTheInfoPopupAndOpensTradingView() {
        MainRDActivity activity = Robolectric.buildActivity(MainRDActivity.class).setup().get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_technical_analysis));
        ShadowLooper.idleMainLooper();

        // The screen starts on the BTC/USDT pair.
        assertEquals("BTC/USDT", ((TextView) activity.findViewById(R.id.taPair)).getText().toString());
        assertEquals(activity.getString(R.string.technical_analysis_premium),
                ((TextView) activity.findViewById(R.id.taStatus)).getText().toString());
        assertFalse(activity.findViewById(R.id.taTradingView).isEnabled());

        activity.findViewById(R.id.taInfo).performClick();
        // Robolectric's shadow of the application records the most recent popup window, which is
        // how the popup is found without a reference from the screen.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(activity.getString(R.string.technical_analysis_info),
                ((TextView) popup.getContentView().findViewById(R.id.info)).getText().toString());
        // The popup is dismissed so it is not left showing when the screen is reopened.
        popup.dismiss();

        // A subscriber (the flag billing sets): the screen, opened again, offers the analysis.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .edit().putBoolean("premium", true).commit();
        // The flag is committed synchronously to the app_settings preferences before reopening, so
        // the rebuilt screen reads it.
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_technical_analysis));
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.technical_analysis_available),
                ((TextView) activity.findViewById(R.id.taStatus)).getText().toString());
        activity.findViewById(R.id.taTradingView).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The technicals link uses the bare pair name with no exchange prefix.
        assertEquals("https://www.tradingview.com/symbols/BTCUSDT/technicals/", opened.getDataString());
    }
}
