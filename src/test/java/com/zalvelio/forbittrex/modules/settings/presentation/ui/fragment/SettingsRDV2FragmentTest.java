/*
 * Tests the settings sheet by building MainRDActivity, selecting its settings drawer entry and
 * finding the SettingsRDV2Fragment by tag. Before each test the AppSettings and AccountManager
 * singletons and ButterKnife's click gate are reset. The tap, click and pick helpers idle the main
 * looper after acting, so assertions run after the click handlers and any posted work. Most tests
 * check both what is stored in AppSettings and what the sheet shows. The position mode test also
 * starts the local exchange server and reads its account over HTTP to see the change.
 */
package com.zalvelio.forbittrex.modules.settings.presentation.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import settings.AccountManager;
import settings.AppSettings;

/** The settings sheet, opened from the activity's drawer entry; every change is checked in the stored settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRDV2FragmentTest {

    /**
     * Kept so that a test can pause, stop and destroy the activity and then build a new one.
     */
    private ActivityController<MainRDActivity> controller;
    /**
     * Set by open(); view() and the helpers that use it need open() to have run first.
     */
    private SettingsRDV2Fragment fragment;
    private AppSettings settings;

    @Before
    public void freshSettings() throws Exception {
        // Clearing the static instance fields makes getInstance build new objects for this test's
        // application, so values stored by an earlier test are not read back.
        for (Class<?> type : new Class<?>[]{AppSettings.class, AccountManager.class}) {
            java.lang.reflect.Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        // Every test starts signed in as user-1.
        settings.setUserId("user-1");
        // ButterKnife ignores clicks until a runnable it posts has run; one left over from another test never runs.
        java.lang.reflect.Field enabled = butterknife.internal.DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.set(null, true);
    }

    @After
    public void dayMode() {
        // The default night mode is process-wide, so without this reset the night mode test's
        // MODE_NIGHT_YES would carry into later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
    }

    private void open() {
        // setup() takes the activity through create, start and resume, so the drawer menu exists
        // before an entry is selected.
        controller = Robolectric.buildActivity(MainRDActivity.class).setup();
        NavigationView nav = controller.get().findViewById(R.id.nav_view);
        controller.get().onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_settings));
        idle();
        // The lookup comes after idle() because the fragment transaction commits on the main
        // looper; before that the tag finds nothing.
        fragment = (SettingsRDV2Fragment) controller.get().getSupportFragmentManager().findFragmentByTag("settings");
    }

    private void idle() {
        // Ten steps of 50 ms move the looper's clock on by 500 ms, running posted and delayed work
        // such as dialogs shown after a click.
        for (int i = 0; i < 10; i++) ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // The caller's assigned type decides T, so a wrong type fails with ClassCastException
        // where the result is assigned.
        return (T) fragment.requireView().findViewById(id);
    }

    private void tap(int id) {
        CompoundButton button = view(id);
        // Pressing the button first makes the click look like a user's touch, for handlers that
        // check isPressed() before storing a change.
        button.setPressed(true);
        button.performClick();
        button.setPressed(false);
        idle();
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private void pick(RecyclerView list, int position) {
        // The dialog's list is laid out only after the looper runs, and
        // findViewHolderForAdapterPosition returns null for a position with no bound view.
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    @Test
    public void opensFromTheDrawerWithTheStoredSettings() {
        // These values are stored before open() so the test shows the sheet reading them on
        // creation.
        settings.setFavoriteAtLaunch(true);
        settings.setPositionMode("HEDGE");
        settings.setUseBKIPs(true);
        open();
        assertTrue(fragment.getDialog().isShowing());
        assertEquals("Settings", controller.get().getTitle().toString());
        assertTrue(((CompoundButton) view(R.id.favoriteAtLaunchSwitch)).isChecked());
        assertTrue(((CompoundButton) view(R.id.useBKIPsSwitch)).isChecked());
        assertEquals("Hedge mode", ((TextView) view(R.id.positionModeValue)).getText().toString());
        // With no stored value, the default buy amount shows as 100.00, with two decimals.
        assertEquals("100.00", ((TextView) view(R.id.defaultBuyAmountPercEditText)).getText().toString());
    }

    @Test
    public void everySwitchStoresItsValueAndTheRestartedScreenReadsItBack() {
        // LinkedHashMap keeps insertion order, so the switches are tapped in this order. The
        // repeat-with-loss switch comes before the consecutive-loss checkbox, and
        // tbRepeatMaxLossCyclesView is GONE at the start but VISIBLE after the taps.
        Map<Integer, BooleanSupplier> switches = new LinkedHashMap<>();
        switches.put(R.id.skipProxiesSwitch, settings::isSkipProxies);
        switches.put(R.id.skipProxyValidationSwitch, settings::isSkipProxyValidation);
        switches.put(R.id.forceUseProxiesSwitch, settings::isForceUseProxies);
        switches.put(R.id.useBKIPsSwitch, settings::isUseBKIPs);
        switches.put(R.id.priceAnimationsSwitch, settings::isPriceAnimations);
        switches.put(R.id.smallDeviceSwitch, settings::isSmallDevice);
        switches.put(R.id.favoriteAtLaunchSwitch, settings::isFavoriteAtLaunch);
        switches.put(R.id.chartShowTradeLinesSwitch, settings::isChartShowTradeLines);
        switches.put(R.id.oldChartDetailsSwitch, settings::isOldChartDetails);
        switches.put(R.id.securityAccessSwitch, settings::isSecurityAccess);
        switches.put(R.id.localFilledOrdersNotificationsSwitch, settings::isLocalFilledOrdersNotifications);
        switches.put(R.id.ordersPushNotificationsSwitch, settings::isOrdersPushNotifications);
        switches.put(R.id.askTradeConfirmationSwitch, settings::isAskTradeConfirmation);
        switches.put(R.id.realTimePricesSwitch, settings::isUsingSocketData);
        switches.put(R.id.oldTradingInterfaceSwitch, settings::isOldTradingInterface);
        switches.put(R.id.tbPayFeesSwitch, settings::isTbPayFees);
        switches.put(R.id.tbBotsExpandedSwitch, settings::isTbBotsExpanded);
        switches.put(R.id.tbBotsOldDesignSwitch, settings::isTbBotsOldDesign);
        switches.put(R.id.tbShowAccountsSwitch, settings::isTbShowAccounts);
        switches.put(R.id.tbNotifDefaultSwitch, settings::isTbNotifDefault);
        switches.put(R.id.tbNotifSoundSwitch, settings::isTbNotifSound);
        switches.put(R.id.tbNotifVibrationSwitch, settings::isTbNotifVibration);
        switches.put(R.id.tbRepeatWithLossSwitch, settings::isTbRepeatWithLoss);
        switches.put(R.id.tbRepeatMaxLossCyclesConsecutiveCheckBox, settings::isTbRepeatMaxLossConsecutive);
        settings.setApiKey("key"); // paying fees with the exchange's token needs its keys
        settings.setApiSecret("secret");
        open();
        assertEquals(View.GONE, view(R.id.tbRepeatMaxLossCyclesView).getVisibility());
        Map<Integer, Boolean> before = new LinkedHashMap<>();
        // Each switch's stored value is recorded and the switch is tapped, and the value must
        // flip; the before map is used again after the restart.
        switches.forEach((id, stored) -> {
            before.put(id, stored.getAsBoolean());
            tap(id);
            assertEquals(!before.get(id), stored.getAsBoolean());
        });
        assertEquals(View.VISIBLE, view(R.id.tbRepeatMaxLossCyclesView).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.oldChartDetailsContainer).getVisibility());

        // Back closes the sheet. The activity is then destroyed and a new one built, so the
        // reopened switches take their states from storage and not from the old views.
        click(R.id.onBackButton);
        assertTrue(fragment.isRemoving() || !fragment.isAdded());
        controller.pause().stop().destroy();
        open();
        // view(id).toString() is the assertion message, naming the switch that fails.
        switches.forEach((id, stored) -> assertEquals(view(id).toString(), !before.get(id), ((CompoundButton) view(id)).isChecked()));
    }

    @Test
    public void nightModeSwitchStoresAndAppliesTheMode() {
        open();
        CompoundButton night = view(R.id.nightModeSwitch);
        night.setPressed(true);
        // No idle() follows, so the stored flag and the global night mode are both set within the
        // click itself.
        night.performClick();
        assertTrue(settings.isNightMode());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void testnetSwitchAsksFirstAndCancelPutsItBack() {
        open();
        // Tapping the switch does not store the mode by itself; it opens a MaterialDialog, and
        // only its positive button stores true.
        tap(R.id.testnetSwitch);
        assertFalse(settings.isTestModeEnabled());
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(settings.isTestModeEnabled());

        // Tapping again to turn the mode off and then cancelling keeps the stored true and puts
        // the switch back to checked.
        tap(R.id.testnetSwitch);
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(settings.isTestModeEnabled());
        assertTrue(((CompoundButton) view(R.id.testnetSwitch)).isChecked());
    }

    @Test
    public void amountFieldCommitsOnFocusLossAndRefusesAnInvalidValue() {
        open();
        EditText field = view(R.id.defaultBuyAmountPercEditText);
        field.requestFocus();
        // The value is committed when the field loses focus; the comma in 12,5 is read as a
        // decimal point, giving 12.5, which is shown back as 12.50.
        field.setText("12,5");
        field.clearFocus();
        assertEquals(12.5, settings.getDefaultBuyAmountPerc(), 1e-6);
        assertEquals("12.50", field.getText().toString());

        // Empty, non-numeric and above-100 input each keep the stored 12.5 and restore the field's
        // text; the last one, 150, leaves a dialog that names the value.
        for (String invalid : new String[]{"", "abc", "150"}) {
            field.requestFocus();
            field.setText(invalid);
            field.clearFocus();
            assertEquals(12.5, settings.getDefaultBuyAmountPerc(), 1e-6);
            assertEquals("12.50", field.getText().toString());
        }
        assertTrue(dialog().getContentView().getText().toString().contains("150"));
    }

    @Test
    public void languagePickerStoresTheChosenLanguage() {
        open();
        click(R.id.languageButton);
        // Position 2 of the language list gives the code de, and the sheet's row shows Deutsch.
        pick(ShadowDialog.getLatestDialog().findViewById(R.id.selectorRecyclerView), 2);
        assertEquals("de", AccountManager.getInstance(RuntimeEnvironment.getApplication()).getLanguageCode());
        assertEquals("Deutsch", ((TextView) view(R.id.languageValue)).getText().toString());
    }

    @Test
    public void aTaiwaneseDeviceShowsTraditionalChineseUntilALanguageIsPicked() {
        Locale device = Locale.getDefault();
        // The default Locale is global to the JVM, so it is restored in finally even if the
        // assertion fails; with no language picked, the sheet follows the device locale.
        Locale.setDefault(Locale.TAIWAN);
        try {
            open();
            assertEquals("繁體中文", ((TextView) view(R.id.languageValue)).getText().toString());
        } finally {
            Locale.setDefault(device);
        }
    }

    private void pickPositionMode(int which) throws InterruptedException {
        click(R.id.positionModeButton);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        // 25 sleeps of 100 ms give 2.5 s of real time, with the looper idled after each, for the
        // exchange request to run off the main thread and its result to be posted back.
        for (int i = 0; i < 25; i++) { // real time for the exchange's answer
            Thread.sleep(100);
            idle();
        }
    }

    @Test
    public void positionModePickerChangesTheExchangesModeAndShowsItsRefusal() throws Exception {
        // The repositories' static instances are cleared so fresh ones are made for this test's
        // application, and OrdersRepository is built at once.
        for (Class<?> type : new Class<?>[]{com.zalvelio.forbittrex.modules.trading.domain.repository.TradingRepository2.class,
                com.zalvelio.forbittrex.modules.trading.domain.repository.OrdersRepository.class}) { // an earlier test's
            java.lang.reflect.Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        com.zalvelio.forbittrex.modules.trading.domain.repository.OrdersRepository.getInstance(RuntimeEnvironment.getApplication());
        String url = stubs.exchange.ExchangeServer.start();
        try {
            settings.setServerAddress(url);
            // The key, secret and passphrase are set once with each trading mode current, since
            // keys are stored per mode.
            for (String mode : new String[]{"EXCHANGE", "FUTURES"}) { // as the start stores them
                settings.setTradingMode(mode);
                settings.setApiKey("bg_standin_key_0001");
                settings.setApiSecret("standin-secret-0001");
                settings.setPassphrase("standinpass");
            }
            // The builder keeps its headers, so every request built from it carries the key and
            // passphrase, and only the URL or method changes.
            okhttp3.Request.Builder request = new okhttp3.Request.Builder().header("ACCESS-KEY", "bg_standin_key_0001").header("ACCESS-PASSPHRASE", "standinpass");
            okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
            String account = url + "api/v2/mix/account/account?symbol=BTCUSDT&productType=USDT-FUTURES&marginCoin=USDT";
            open();
            // Item 1 of the picker is hedge mode: the setting becomes HEDGE, the sheet shows Hedge
            // mode, and the server's account reports hedge_mode.
            pickPositionMode(1);
            assertEquals("HEDGE", settings.getPositionMode());
            assertEquals("Hedge mode", ((TextView) view(R.id.positionModeValue)).getText().toString());
            assertTrue(client.newCall(request.url(account).build()).execute().body().string().contains("\"posMode\":\"hedge_mode\""));
            // with a position open the exchange refuses, and the mode stays
            client.newCall(request.url(url + "api/v2/mix/order/place-order").post(okhttp3.RequestBody.create("{\"symbol\":\"BTCUSDT\","
                    + "\"productType\":\"USDT-FUTURES\",\"marginCoin\":\"USDT\",\"size\":\"0.01\",\"side\":\"buy\",\"tradeSide\":\"open\","
                    + "\"orderType\":\"market\"}", okhttp3.MediaType.get("application/json"))).build()).execute().close();
            // Asking for item 0 while a position is open is refused by the server, so the stored
            // mode stays HEDGE and a dialog with the refusal is left showing.
            pickPositionMode(0);
            assertEquals("HEDGE", settings.getPositionMode());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // get() is needed because the builder still holds the POST from the order request
            // above.
            assertTrue(client.newCall(request.url(account).get().build()).execute().body().string().contains("\"posMode\":\"hedge_mode\""));
        } finally {
            stubs.exchange.ExchangeServer.stop();
        }
    }

    @Test
    public void restrictedIpsAreCopiedAndReset() {
        settings.setRestrictedIps("10.0.0.1,10.0.0.2");
        open();
        assertEquals("10.0.0.1,10.0.0.2", ((TextView) view(R.id.restrictedIPListValue)).getText().toString());
        // Copy puts the list on the clipboard exactly as stored, and reset stores an empty string
        // and hides the container.
        click(R.id.restrictedIPsCopyButton);
        ClipboardManager clipboard = (ClipboardManager) controller.get().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("10.0.0.1,10.0.0.2", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click(R.id.restrictedIPsResetButton);
        assertEquals("", settings.getRestrictedIps());
        assertEquals(View.GONE, view(R.id.restrictedIPContainer).getVisibility());
    }

    @Test
    public void linksMailAndShareStartTheirApps() {
        open();
        click(R.id.webButton);
        // getNextStartedActivity removes each intent as it returns it, in start order, so each
        // click's intent is read right after that click.
        Intent web = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://forbittrex.example", web.getDataString());

        click(R.id.supportContainerButton);
        // Mail and share are started through a chooser, so the intent they carry is taken from its
        // EXTRA_INTENT.
        Intent mail = shadowOf(controller.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:help@mail.example", mail.getDataString());

        // Share is an activity menu item, so it is clicked through the activity's shadow and not
        // by a view id.
        shadowOf(controller.get()).clickMenuItem(R.id.share);
        Intent share = shadowOf(controller.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.zalvelio.forbittrex"));
    }
}
