package app.ui.analysis;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ChartIndicatorsFragmentTest {

    @Test
    public void addsTogglesAndRemovesIndicatorsSetsPeriodAndTypeAndOpensTradingView() {
        MainRDActivity activity = Robolectric.buildActivity(MainRDActivity.class).setup().get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_chart_indicators));
        ShadowLooper.idleMainLooper();
        TextView chart = activity.findViewById(R.id.ciChart);
        LinearLayout list = activity.findViewById(R.id.ciList);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ciEmpty).getVisibility());

        EditText name = activity.findViewById(R.id.ciName);
        name.setText("RSI@tv-basicstudies");
        activity.findViewById(R.id.ciAdd).performClick();
        name.setText("MACD@tv-basicstudies");
        activity.findViewById(R.id.ciAdd).performClick();
        assertEquals("", name.getText().toString());
        assertEquals(2, list.getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.ciEmpty).getVisibility());

        ((CheckBox) list.getChildAt(0).findViewById(R.id.ciRowShown)).setChecked(false);
        ((Spinner) activity.findViewById(R.id.ciPeriod)).setSelection(4);
        ((Spinner) activity.findViewById(R.id.ciType)).setSelection(2);
        ShadowLooper.idleMainLooper();
        // Non-premium: the chart is drawn without its indicators.
        assertEquals("BITGET:BTCUSDT · 60 · 2\n" + activity.getString(R.string.chart_indicators_premium), chart.getText().toString());

        list.getChildAt(1).findViewById(R.id.ciRowRemove).performClick();

        // Opened again, the screen reads what was stored: RSI hidden, MACD gone, 1h line chart.
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_technical_analysis));
        ShadowLooper.idleMainLooper();
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_chart_indicators));
        ShadowLooper.idleMainLooper();
        LinearLayout reopened = activity.findViewById(R.id.ciList);
        assertEquals(1, reopened.getChildCount());
        CheckBox rsi = reopened.getChildAt(0).findViewById(R.id.ciRowShown);
        assertEquals("RSI@tv-basicstudies", rsi.getText().toString());
        assertEquals(false, rsi.isChecked());
        assertEquals(4, ((Spinner) activity.findViewById(R.id.ciPeriod)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) activity.findViewById(R.id.ciType)).getSelectedItemPosition());

        activity.findViewById(R.id.ciTradingView).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://www.tradingview.com/symbols/Bitget-BTCUSDT", opened.getDataString());
    }
}
