package com.zalvelio.forbittrex.modules.trading.presentation.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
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
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import settings.AppSettings;
import stubs.exchange.ExchangeServer;

/** The two wallet screens, opened from their drawer entries, against the exchange stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WalletScreensTest {

    private MainRDActivity activity;

    @Before
    public void freshSettings() throws Exception { // the settings singleton would keep an earlier test's store
        java.lang.reflect.Field field = AppSettings.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    @After
    public void stop() {
        ExchangeServer.stop();
    }

    private void open(int entry, boolean withKey, String tradingMode) {
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        settings.setServerAddress(ExchangeServer.start());
        if (tradingMode != null) { // first: the key is stored for the chosen mode (futures keys apart)
            settings.setTradingMode(tradingMode);
        }
        if (withKey) {
            settings.setApiKey("bg_standin_key_0001");
            settings.setApiSecret("standin-secret-0001");
            settings.setPassphrase("standinpass");
        }
        activity = Robolectric.buildActivity(MainRDActivity.class).setup().get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(entry));
        settle();
    }

    /** Lets the stand-in answer and the main looper deliver the results. */
    private void settle() {
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(25);
            } catch (InterruptedException ignored) {
            }
        }
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private int rows() {
        RecyclerView list = (RecyclerView) view(R.id.walletRecyclerView);
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    @Test
    public void withNoKeyStoredTheScreenShowsTheConnectPrompt() {
        open(R.id.nav_wallet_v2, false, null);
        assertEquals(View.VISIBLE, view(R.id.connectExchangeView).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.emptyView).getVisibility());
        assertEquals(0, rows());
    }

    @Test
    public void spotBalancesOfTheStoredKeyFillTheListAndTotals() {
        open(R.id.nav_wallet_v2, true, "EXCHANGE");
        assertTrue(rows() > 0);
        assertNotEquals("", ((TextView) view(R.id.fiatBalance)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.optionsButton).getVisibility());
    }

    @Test
    public void tappingTheCoinTitleSortsByName() {
        open(R.id.nav_wallet_v2, true, "EXCHANGE");
        view(R.id.coinTitleRD).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView list = (RecyclerView) view(R.id.walletRecyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        String first = ((TextView) list.getChildAt(0).findViewById(R.id.coinName)).getText().toString();
        String second = ((TextView) list.getChildAt(1).findViewById(R.id.coinName)).getText().toString();
        assertTrue(first.compareToIgnoreCase(second) <= 0);
    }

    @Test
    public void futuresWalletShowsItsSummary() {
        open(R.id.nav_wallet, true, "FUTURES");
        assertEquals(View.VISIBLE, view(R.id.futuresHeaderView).getVisibility());
        assertNotEquals("", ((TextView) view(R.id.walletBalanceValueLabel)).getText().toString());
    }

    @Test
    public void thePieOfHoldingsOpensFromTheMenu() {
        open(R.id.nav_wallet, true, "EXCHANGE");
        WalletRDFragment wallet = (WalletRDFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        wallet.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.pie_chart));
        settle();
        assertEquals(View.VISIBLE, view(R.id.walletPieContainer).getVisibility());
    }
}
