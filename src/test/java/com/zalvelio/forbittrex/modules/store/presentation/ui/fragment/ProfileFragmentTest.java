/*
 * Tests the profile section by clearing the AppSettings singleton, storing a user id or null,
 * building MainRDActivity and selecting the profile drawer entry, then reading ProfileFragment
 * from content_frame. frames() idles the looper and draws the window so that pager, tab and drawer
 * animations finish before any assertion. The tests cover page counts and the login form for
 * signed-out and signed-in users, the analytics event and badge of a tab, and the profile's own
 * drawer. The store tests click buy through BillingClient, and the purchase test also reports to
 * the local exchange server's copy-trading state.
 */
package com.zalvelio.forbittrex.modules.store.presentation.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import settings.AppSettings;
import store.StoreRDFragment;
import stubs.copytrading.CopyTradingServer;
import stubs.exchange.ExchangeServer;

/** The profile section, opened from the activity's drawer entry. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    /**
     * Set by open(); frames() and view() both use it.
     */
    private MainRDActivity activity;

    @Before
    public void freshSettings() throws Exception {
        java.lang.reflect.Field field = AppSettings.class.getDeclaredField("instance"); // an earlier test's store
        field.setAccessible(true);
        field.set(null, null);
    }

    private ProfileFragment open(String userId) {
        // A null id leaves the user signed out.
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setUserId(userId);
        activity = Robolectric.buildActivity(MainRDActivity.class).setup().get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_profile));
        frames();
        // The fragment is read after frames() because the navigation's transaction commits on the
        // looper.
        return (ProfileFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Lets the main looper run and draws, which moves the pager and drawer animations on. */
    private void frames() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Twenty steps of 50 ms give one second of looper time in each call.
        for (int frame = 0; frame < 20; frame++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    private View view(int id) {
        // The lookup covers the whole activity, so it finds ids inside the profile's child
        // fragments and its own drawer.
        return activity.findViewById(id);
    }

    private void selectTab(String title) {
        TabLayout tabs = (TabLayout) view(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Tabs are matched by their shown text; a title that matches no tab selects nothing,
            // and frames() still runs.
            if (title.contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        }
        frames();
    }

    @Test
    public void signedOutShowsFourPagesUnderTheLoginForm() {
        ProfileFragment profile = open(null);
        // Signed out, there are four pages, the login view is visible, and LoginRDFragment sits in
        // loginRootLayout of the profile's child fragment manager.
        assertEquals(4, ((ViewPager) view(R.id.viewpager)).getAdapter().getCount());
        assertEquals(View.VISIBLE, view(R.id.loginView).getVisibility());
        assertTrue(profile.getChildFragmentManager().findFragmentById(R.id.loginRootLayout) instanceof LoginRDFragment);
        assertEquals("Profile", activity.getTitle().toString());
    }

    @Test
    public void signedInShowsSixPagesWithTheReferralTabs() {
        open("user-1");
        ViewPager pager = (ViewPager) view(R.id.viewpager);
        // Signed in, there are six pages, the third titled Referral, and the login view is gone.
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals("Referral", pager.getAdapter().getPageTitle(2).toString());
        assertEquals(View.GONE, view(R.id.loginView).getVisibility());
    }

    @Test
    public void switchingTabsLogsTheTabEvent() {
        open("user-1");
        // The log is cleared after opening, so only events from the tab switch are searched; the
        // event is matched by its name prefix among lines tagged FirebaseAnalytics.
        ShadowLog.clear();
        selectTab("Surveys");
        // Surveys is the page at index 4.
        assertEquals(4, ((ViewPager) view(R.id.viewpager)).getCurrentItem());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.startsWith("surveys_tab ")));
    }

    @Test
    public void openingATabTakesItsBadgeAway() {
        open(null);
        // Both badges show at first, and opening Surveys removes only its own badge.
        assertEquals(View.VISIBLE, view(R.id.surveys_badge).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.other_apps_badge).getVisibility());
        selectTab("Surveys");
        assertEquals(View.GONE, view(R.id.surveys_badge).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.other_apps_badge).getVisibility());
    }

    @Test
    public void menuButtonOpensTheDrawerWithItsEntries() {
        open(null);
        view(R.id.menuButton).performClick();
        frames();
        DrawerLayout drawer = (DrawerLayout) view(R.id.drawerLayout);
        // The profile's drawer opens from the right and is separate from the activity's start
        // drawer.
        assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
        NavigationView nav = (NavigationView) view(R.id.navView);
        assertTrue(nav.getMenu().findItem(R.id.nav_trial).isVisible()); // nothing bought
        assertFalse(nav.getMenu().findItem(R.id.nav_token).isVisible()); // signed out
        assertTrue(nav.getMenu().findItem(R.id.nav_trading_bots).isVisible());
        assertFalse(nav.getMenu().findItem(R.id.nav_trading_bots).isEnabled()); // no API keys
    }

    @Test
    public void storeListsTheProductsAndAPurchaseEndsUnpaid() {
        open(null);
        LinearLayout products = (LinearLayout) view(R.id.productsContainer);
        // The store lists two products, and the first one starts as Not purchased.
        assertEquals(2, products.getChildCount());
        View first = products.getChildAt(0);
        assertEquals("Not purchased", ((TextView) first.findViewById(R.id.productState)).getText().toString());
        // With no sale queued, the purchase ends unpaid: the message says it was not paid and the
        // product stays Not purchased.
        first.findViewById(R.id.buyButton).performClick();
        frames();
        assertEquals(activity.getString(R.string.store_purchase_not_paid),
                ((TextView) view(R.id.storeMessage)).getText().toString());
        assertEquals("Not purchased",
                ((TextView) products.getChildAt(0).findViewById(R.id.productState)).getText().toString());
    }

    @Test
    public void aPurchaseTheStoreSellsUnlocksThePaidToolsAndIsReportedToTheCopyTradingServer() {
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        // The app is pointed at the local exchange server so the purchase report reaches its
        // copy-trading state.
        settings.setServerAddress(ExchangeServer.start());
        try {
            open("user-1");
            BillingClient.sellNextPurchase(CopyTradingServer.ME_PRODUCT); // the test's own call: the store sells once
            ((LinearLayout) view(R.id.productsContainer)).getChildAt(0).findViewById(R.id.buyButton).performClick();
            frames();
            assertEquals(activity.getString(R.string.store_purchase_done), ((TextView) view(R.id.storeMessage)).getText().toString());
            assertFalse(((NavigationView) view(R.id.navView)).getMenu().findItem(R.id.nav_trial).isVisible()); // at once
            // The report is sent in the background, so frames() is repeated until the server
            // records the product for user-1, up to 100 times or 100 s of looper time.
            for (int i = 0; i < 100 && !ExchangeServer.copyTradingState().hasProduct("user-1", CopyTradingServer.ME_PRODUCT); i++) frames();
            assertTrue(ExchangeServer.copyTradingState().hasProduct("user-1", CopyTradingServer.ME_PRODUCT));
            NavigationView nav = activity.findViewById(R.id.nav_view);
            activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_profile)); // the store asked again by a new client
            frames();
            // A new client asks the store again, and it reports the product as owned.
            assertEquals(activity.getString(R.string.store_owned),
                    ((TextView) ((LinearLayout) view(R.id.productsContainer)).getChildAt(0).findViewById(R.id.productState)).getText().toString());
            activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_technical_analysis));
            frames();
            // The technical analysis screen reads the purchase and shows the tool as available.
            assertEquals(activity.getString(R.string.technical_analysis_available), ((TextView) view(R.id.taStatus)).getText().toString());
        } finally {
            // Premium, subscription and purchases are reset in finally so that a failure here does
            // not leave later tests with the tools unlocked.
            settings.setPremium(false);
            settings.setSubscribed(false);
            BillingClient.clearPurchases(); // the next test's store starts with nothing bought
            ExchangeServer.stop();
        }
    }

    @Test
    public void backIsHeldByTheStoreWhileAPurchaseIsOpen() {
        ProfileFragment profile = open(null);
        ((LinearLayout) view(R.id.productsContainer)).getChildAt(0).findViewById(R.id.buyButton).performClick();
        // While a purchase is open, the fragment handles back and returns true, and the activity's
        // back leaves ProfileFragment in content_frame.
        assertTrue(profile.handleBackPressed());
        activity.onBackPressed();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ProfileFragment);
        frames();
        // Once the looper has run, handleBackPressed returns false, and the pager and its
        // StoreRDFragment child are still in place.
        assertFalse(profile.handleBackPressed());
        assertTrue(((ViewPager) view(R.id.viewpager)).getAdapter() != null
                && profile.getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof StoreRDFragment));
    }
}
