/*
 * Drives the settings screen: start fills the fixed parts (social links, app version), then
 * refresh copies every stored value from AppSettings and AccountManager into the view and picks
 * which optional rows to show from the login and demo state. Switch handlers write their value to
 * AppSettings at once. Numeric handlers parse the typed text and store it only when it passes a
 * range check. Pickers for language, fiat currency, default prices and position mode are lists
 * indexed in step with constant value tables. An IP lookup runs on a background thread between
 * onResume and onPause, and onDestroy drops the view so late callbacks skip the screen.
 */
package presenters;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.Resource;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTPositionModeType;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTUpdatePositionModeRequest;
import com.zalvelio.forbittrex.modules.trading.domain.repository.TradingRepository;
import com.zalvelio.forbittrex.modules.trading.domain.repository.TradingRepository2;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.util.AppConstants;
import app.util.DialogUtils;
import app.util.FormatUtils;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import settings.AccountManager;
import settings.AppSettings;
import views.SettingsView;

/**
 * Presenter of the settings screen. Every setting is stored through AppSettings (the language
 * through AccountManager) as soon as the user changes it, and read back from there whenever the
 * screen is filled, so a change outlives the screen and the activity.
 */
public class SettingsPresenter {

    /**
     * Recipient of the support mail that sendSupportEmail builds as a mailto URI.
     */
    static final String SUPPORT_EMAIL = "help@mail.example";

    /** Languages the app can be shown in: resource qualifier and name in that language. */
    static final List<String> LANGUAGE_CODES = Arrays.asList("en", "es", "de", "fr", "it", "pt", "ru", "tr", "zh-rCN", "zh-rTW");
    /**
     * Matches LANGUAGE_CODES position by position, so index 3 gives the code fr and the name
     * Français; both lists must keep the same order and length, because languageName,
     * onLanguageButtonPressed and onLanguageSelected translate between them by index.
     */
    static final List<String> LANGUAGE_NAMES = Arrays.asList("English", "Español", "Deutsch", "Français", "Italiano",
            "Português", "Русский", "Türkçe", "简体中文", "繁體中文");

    /**
     * Stored values of the default buy and sell price. A picker position indexes this list
     * directly, and priceName turns each value into its label.
     */
    static final List<String> PRICE_VALUES = Arrays.asList("LAST", "BID", "ASK");
    /**
     * Enum names in the order the position-mode picker lists them: position 0 is one-way and
     * position 1 is hedge.
     */
    static final List<String> POSITION_MODE_VALUES = Arrays.asList(
            AppConstants.PositionMode.ONE_WAY.name(), AppConstants.PositionMode.HEDGE.name());

    /**
     * Set to null by onDestroy; async results, picker choices and the reset dialog check it before
     * touching the screen.
     */
    private SettingsView view;
    private final Context context;
    private final MainRDActivity activity;
    private final AppSettings settings;
    /**
     * The running IP lookup, or null; kept so stopIpLookup can cancel it before a new lookup
     * starts or when the screen goes away.
     */
    private Subscription ipSubscription;

    public SettingsPresenter(SettingsView view, Context context, MainRDActivity activity, Fragment fragment) {
        this.view = view;
        this.context = context;
        this.activity = activity;
        this.settings = AppSettings.getInstance(context);
    }

    public void start() {
        // refresh runs synchronously, so hideLoading comes only after every field has been set.
        view.showLoading();
        view.setSocialLinks(context.getString(R.string.settings_url_web), context.getString(R.string.settings_url_twitter),
                context.getString(R.string.settings_url_telegram), context.getString(R.string.settings_url_facebook),
                context.getString(R.string.settings_url_youtube), context.getString(R.string.settings_url_medium));
        view.setAppVersion(appVersion());
        refresh();
        view.hideLoading();
    }

    /**
     * versionName of this package from PackageManager. It is the empty string when the package
     * info or its versionName is missing, so it can be shown and appended to the mail subject
     * without a null check.
     */
    private String appVersion() {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version != null ? version : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Fills the screen from the stored settings. */
    public void refresh() {
        // refresh can be reached after onDestroy; with no view there is nothing to fill.
        if (view == null) {
            return;
        }
        boolean loggedIn = AccountManager.isLoggedIn();
        boolean demo = AccountManager.getInstance(context).isDemo();

        view.setLanguage(languageName(AccountManager.getInstance(context).getLanguageCode()));
        view.setFiatValue(settings.getBaseCurrency());
        view.setNightMode(settings.isNightMode());

        view.setSkipProxies(settings.isSkipProxies());
        view.showSkipProxies();
        view.setSkipProxyValidation(settings.isSkipProxyValidation());
        view.showSkipProxyValidation();
        view.setForceUseProxies(settings.isForceUseProxies());
        view.showForceUseProxies();
        view.setUseBKIPs(settings.isUseBKIPs());

        // A demo account trades on no exchange: it has neither a testnet nor position settings.
        view.setTestnet(settings.isTestModeEnabled());
        if (demo) {
            view.hideTestnet();
            view.hidePositions();
        }
        view.setPositionMode(positionModeName(settings.getPositionMode()));

        // An empty list means no IP restriction is stored, so the row is hidden; otherwise the
        // stored text is shown as it is.
        String restrictedIps = settings.getRestrictedIps();
        if (restrictedIps.isEmpty()) {
            view.hideRestrictedIp();
        } else {
            view.setRestrictedIpList(restrictedIps);
        }

        view.setPriceAnimations(settings.isPriceAnimations());
        view.setSmallDevice(settings.isSmallDevice());
        view.setFavoriteAtLaunch(settings.isFavoriteAtLaunch());
        view.setChartShowTradeLines(settings.isChartShowTradeLines());
        view.setOldTradingInterface(settings.isOldTradingInterface());
        view.setOldChartDetails(settings.isOldChartDetails());
        // The old chart details row is shown together with the old trading interface, the same
        // rule that onOldTradingInterfaceChanged applies.
        if (settings.isOldTradingInterface()) {
            view.showOldChartDetails();
        }
        view.setSecurityAccess(settings.isSecurityAccess());
        view.setLocalFilledOrdersNotifications(settings.isLocalFilledOrdersNotifications());
        view.setOrdersPushNotifications(settings.isOrdersPushNotifications());
        view.setAskTradeConfirmation(settings.isAskTradeConfirmation());
        view.setRealTimePrices(settings.isUsingSocketData());

        view.setDefaultAmounts(settings.getDefaultBuyAmountPerc(), settings.getDefaultSellAmountPerc());
        view.setDefaultBuyPrice(priceName(settings.getDefaultBuyPrice()));
        view.setDefaultSellPrice(priceName(settings.getDefaultSellPrice()));

        // Copy trading and bot notifications belong to a signed-in account; paying fees with the
        // exchange's token needs the exchange keys.
        if (!loggedIn) {
            view.hideRalvoVoParams();
        }
        view.setTradingBotsSettings(loggedIn, settings.isTbNotifDefault(), settings.isTbNotifSound(), settings.isTbNotifVibration(),
                settings.hasSavedKeys(), settings.isTbPayFees(), settings.isTbBotsExpanded(), settings.isTbBotsOldDesign(),
                settings.isTbShowAccounts(), settings.isTbRepeatWithLoss());
        view.setTbBuyDefaultMult(settings.getTbBuyDefaultMult());
        view.setTbSellDefaultMult(settings.getTbSellDefaultMult());
        view.setTbSignalBuyAmount(settings.getTbSignalBuyAmountPerc());
        view.showRepeatLoss();
        view.setRepeatMaxLossCycles(settings.getTbRepeatMaxLossCycles());
        view.setRepeatMaxLossConsecutive(settings.isTbRepeatMaxLossConsecutive());
        // Applies the rule of onTbRepeatWithLossChanged, so the cycle-limit row follows the stored
        // repeat-with-loss flag.
        showRepeatMaxLossCycles(settings.isTbRepeatWithLoss());
    }

    private void showRepeatMaxLossCycles(boolean repeatWithLoss) {
        if (repeatWithLoss) {
            view.showRepeatMaxLossCycles();
        } else {
            view.hideRepeatMaxLossCycles();
        }
    }

    public void onResume() {
        // A new lookup starts on each resume; loadCurrentIp cancels any lookup that is still
        // running first.
        loadCurrentIp();
    }

    public void onPause() {
        stopIpLookup();
    }

    /**
     * Hiding a fragment does not pause it, so hiding stops the lookup here and showing the
     * fragment again starts a fresh one.
     */
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            stopIpLookup();
        } else {
            loadCurrentIp();
        }
    }

    public void onDestroy() {
        stopIpLookup();
        // After this, the IP result, the position-mode result, picker choices and the reset alert
        // all find no view and leave the screen alone.
        view = null;
    }

    /* Current IP: the device's address on its network, looked up off the main thread. */

    private void loadCurrentIp() {
        stopIpLookup();
        // fromCallable runs findDeviceIp on an io thread and hands the result to the main thread.
        // A null result (no address found) or a view that is gone leaves the row untouched, and
        // the empty error handler means a failed lookup just shows no IP.
        ipSubscription = Observable.fromCallable(SettingsPresenter::findDeviceIp)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ip -> {
                    if (view != null && ip != null) {
                        view.setCurrentIp(ip);
                        view.showCurrencyIp();
                    }
                }, error -> { });
    }

    private void stopIpLookup() {
        if (ipSubscription != null) {
            ipSubscription.unsubscribe();
            ipSubscription = null;
        }
    }

    /** The first IPv4 address of an interface that is up and not the loopback; null when there is none. */
    static String findDeviceIp() throws Exception {
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                continue;
            }
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    return address.getHostAddress();
                }
            }
        }
        return null;
    }

    /* Switches */

    public void onNightModeChanged(boolean value) {
        settings.setNightMode(value);
        // Stores the choice and changes AppCompat's default night mode right away; AppCompat then
        // recreates its running activities to apply the new mode.
        AppCompatDelegate.setDefaultNightMode(value ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }

    public void onSkipProxiesChanged(boolean value) {
        settings.setSkipProxies(value);
    }

    public void onSkipProxyValidationChanged(boolean value) {
        settings.setSkipProxyValidation(value);
    }

    public void onForceUseProxiesChanged(boolean value) {
        settings.setForceUseProxies(value);
    }

    public void onUseBKIPsChanged(boolean value) {
        settings.setUseBKIPs(value);
    }

    /** The testnet moves every request to other hosts, so the switch asks first. */
    public void onTestnetChanged(boolean value) {
        // Nothing is stored here. The view shows the prompt for the new value, and the value is
        // stored in onTestnetChangeConfirmed, which the view calls after that prompt.
        view.confirmRestrictedIpChange(context.getString(value ? R.string.settings_testnet_on_confirm
                : R.string.settings_testnet_off_confirm), value);
    }

    public void onTestnetChangeConfirmed(boolean value) {
        settings.setTestModeEnabled(value);
    }

    public void onPriceAnimationsChanged(boolean value) {
        settings.setPriceAnimations(value);
    }

    public void onSmallDeviceChanged(boolean value) {
        settings.setSmallDevice(value);
    }

    public void onFavoriteAtLaunchChanged(boolean value) {
        settings.setFavoriteAtLaunch(value);
    }

    public void onChartShowTradeLinesChanged(boolean value) {
        settings.setChartShowTradeLines(value);
    }

    public void onOldChartDetailsChanged(boolean value) {
        settings.setOldChartDetails(value);
    }

    public void onSecurityAccessChanged(boolean value) {
        settings.setSecurityAccess(value);
    }

    public void onLocalFilledOrdersNotificationsChanged(boolean value) {
        settings.setLocalFilledOrdersNotifications(value);
    }

    public void onOrdersPushNotificationsChanged(boolean value) {
        settings.setOrdersPushNotifications(value);
    }

    public void onAskTradeConfirmationChanged(boolean value) {
        settings.setAskTradeConfirmation(value);
    }

    public void onRealTimePricesChanged(boolean value) {
        settings.setUsingSocketData(value);
    }

    /** The old chart details apply to the old trading interface only. */
    public void onOldTradingInterfaceChanged(boolean value) {
        settings.setOldTradingInterface(value);
        if (value) {
            view.showOldChartDetails();
        }
    }

    public void onTbPayFeesChanged(boolean value) {
        settings.setTbPayFees(value);
    }

    public void onTbBotsExpandedChanged(boolean value) {
        settings.setTbBotsExpanded(value);
    }

    public void onTbBotsOldDesignChanged(boolean value) {
        settings.setTbBotsOldDesign(value);
    }

    public void onTbShowAccountsChanged(boolean value) {
        settings.setTbShowAccounts(value);
    }

    public void onTbNotifDefaultChanged(boolean value) {
        settings.setTbNotifDefault(value);
    }

    public void onTbNotifSoundChanged(boolean value) {
        settings.setTbNotifSound(value);
    }

    public void onTbNotifVibrationChanged(boolean value) {
        settings.setTbNotifVibration(value);
    }

    /** The loss-cycle limit only matters while bots repeat after a loss. */
    public void onTbRepeatWithLossChanged(boolean value) {
        // Stores the flag first, then shows or hides the loss-cycle row for the new value.
        settings.setTbRepeatWithLoss(value);
        showRepeatMaxLossCycles(value);
    }

    public void onTbRepeatMaxLossCyclesConsecutiveChanged(boolean value) {
        settings.setTbRepeatMaxLossConsecutive(value);
    }

    /* Numeric fields: the text as typed, with either '.' or ',' as decimal separator. A value out
     * of range, empty or not a number is refused with a warning and the field shows the stored
     * value again; an accepted one is stored and shown in the app's format. */

    static Double parseDecimal(String text) {
        // Null or blank text yields null, and every range check below rejects null.
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            // Trims the text and turns a comma into a dot before parsing, so "2,5" and " 2.5 "
            // both give 2.5. Text that is still not a number, such as "1,000.5", which becomes
            // "1.000.5", gives null.
            return Double.parseDouble(text.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean isPercent(Double value) {
        // Accepts values above 0 up to and including 100: 0 and 150 are refused, 0.5 and 100 pass.
        // Null is rejected first, and a NaN from parsing "NaN" fails because every comparison with
        // NaN is false.
        return value != null && value > 0 && value <= 100;
    }

    private static boolean isPositive(Double value) {
        // Strictly above zero with no upper bound: 0 is refused and 0.1 passes.
        return value != null && value > 0;
    }

    /**
     * The warning quotes the text exactly as it was typed, not the parsed value.
     */
    private void refuse(String text) {
        view.showWarning(context.getString(R.string.settings_invalid_value, text));
    }

    public void onDefaultBuyAmountPercChanged(String text) {
        Double value = parseDecimal(text);
        if (isPercent(value)) {
            settings.setDefaultBuyAmountPerc(value);
        } else {
            refuse(text);
        }
        view.setDefaultBuyAmount(settings.getDefaultBuyAmountPerc());
    }

    public void onDefaultSellAmountPercChanged(String text) {
        Double value = parseDecimal(text);
        if (isPercent(value)) {
            settings.setDefaultSellAmountPerc(value);
        } else {
            refuse(text);
        }
        view.setDefaultSellAmount(settings.getDefaultSellAmountPerc());
    }

    public void onTbBuyDefaultMultChanged(String text) {
        Double value = parseDecimal(text);
        if (isPositive(value)) {
            settings.setTbBuyDefaultMult(value);
        } else {
            refuse(text);
        }
        view.setTbBuyDefaultMult(settings.getTbBuyDefaultMult());
    }

    public void onTbSellDefaultMultChanged(String text) {
        Double value = parseDecimal(text);
        if (isPositive(value)) {
            settings.setTbSellDefaultMult(value);
        } else {
            refuse(text);
        }
        view.setTbSellDefaultMult(settings.getTbSellDefaultMult());
    }

    public void onTbSignalBuyAmountPercChanged(String text) {
        Double value = parseDecimal(text);
        if (isPercent(value)) {
            settings.setTbSignalBuyAmountPerc(value);
        } else {
            refuse(text);
        }
        view.setTbSignalBuyAmount(settings.getTbSignalBuyAmountPerc());
    }

    /** A whole number of cycles, at least one. */
    public void onTbRepeatMaxLossCyclesChanged(String text) {
        Double value = parseDecimal(text);
        // Accepts "1", "2.0" or "3,0", and refuses 0, -1 and 2.5, since floor(2.5) is 2.0 and
        // differs from 2.5. intValue then drops the zero fraction, so 2.0 is stored as 2.
        if (value != null && value >= 1 && value == Math.floor(value)) {
            settings.setTbRepeatMaxLossCycles(value.intValue());
        } else {
            refuse(text);
        }
        view.setRepeatMaxLossCycles(settings.getTbRepeatMaxLossCycles());
    }

    /* Language and currency */

    private static String languageName(String code) {
        // An unknown or null code falls back to the first name, English; for example "zh-rTW" sits
        // at index 9 and gives 繁體中文.
        int index = LANGUAGE_CODES.indexOf(code);
        return index >= 0 ? LANGUAGE_NAMES.get(index) : LANGUAGE_NAMES.get(0);
    }

    public void onLanguageButtonPressed() {
        String code = AccountManager.getInstance(context).getLanguageCode();
        // Math.max turns a missing code (index -1) into a preselection of position 0, which
        // matches the English label that languageName shows for it.
        view.showLanguageSelector(new ArrayList<>(LANGUAGE_NAMES), Math.max(0, LANGUAGE_CODES.indexOf(code)));
    }

    public void onLanguageSelected(int index) {
        // A position outside the list is ignored, so an index of -1 changes nothing.
        if (index < 0 || index >= LANGUAGE_CODES.size()) {
            return;
        }
        AccountManager.getInstance(context).setLanguageCode(LANGUAGE_CODES.get(index));
        // The code is stored before the app locale is applied. Only the language label is updated
        // on this screen.
        FormatUtils.applyAppLocale(context);
        view.setLanguage(LANGUAGE_NAMES.get(index));
    }

    public void onFiatButtonPressed() {
        List<String> currencies = Arrays.asList(AppConstants.fiatCurrencies);
        // The preselection is the stored currency's position. A currency that is not in the list
        // gives -1, which leaves no item checked in the dialog.
        showPicker(context.getString(R.string.settings_fiat_title), currencies, currencies.indexOf(settings.getBaseCurrency()), which -> {
            settings.setBaseCurrency(currencies.get(which));
            view.setFiatValue(settings.getBaseCurrency());
        });
    }

    /* Trading defaults */

    private String priceName(String value) {
        // A switch on a String needs a non-null value. Any stored value other than BID or ASK,
        // LAST included, is shown as the last price.
        switch (value) {
            case "BID":
                return context.getString(R.string.settings_price_bid);
            case "ASK":
                return context.getString(R.string.settings_price_ask);
            default:
                return context.getString(R.string.settings_price_last);
        }
    }

    /**
     * Labels are built in PRICE_VALUES order, so one picker position indexes both the label and
     * the value to store.
     */
    private List<String> priceNames() {
        List<String> names = new ArrayList<>();
        for (String value : PRICE_VALUES) {
            names.add(priceName(value));
        }
        return names;
    }

    public void onDefaultBuyPriceButtonPressed() {
        showPicker(context.getString(R.string.settings_default_buy_price), priceNames(), PRICE_VALUES.indexOf(settings.getDefaultBuyPrice()), which -> {
            settings.setDefaultBuyPrice(PRICE_VALUES.get(which));
            view.setDefaultBuyPrice(priceName(settings.getDefaultBuyPrice()));
        });
    }

    public void onDefaultSellPriceButtonPressed() {
        showPicker(context.getString(R.string.settings_default_sell_price), priceNames(), PRICE_VALUES.indexOf(settings.getDefaultSellPrice()), which -> {
            settings.setDefaultSellPrice(PRICE_VALUES.get(which));
            view.setDefaultSellPrice(priceName(settings.getDefaultSellPrice()));
        });
    }

    private String positionModeName(String value) {
        // Any value other than the hedge name, including an unset or unknown one, is shown as
        // one-way.
        return context.getString(AppConstants.PositionMode.HEDGE.name().equals(value)
                ? R.string.settings_position_mode_hedge : R.string.settings_position_mode_one_way);
    }

    public void onPositionModeButtonPressed() {
        List<String> names = Arrays.asList(positionModeName(POSITION_MODE_VALUES.get(0)), positionModeName(POSITION_MODE_VALUES.get(1)));
        // indexOf gives -1 when the stored mode is neither name, and then no item starts checked.
        showPicker(context.getString(R.string.settings_position_mode), names, POSITION_MODE_VALUES.indexOf(settings.getPositionMode()), which -> {
            String mode = POSITION_MODE_VALUES.get(which);
            // The exchange's futures account takes the mode first; a refusal (e.g. with positions open) is shown and
            // the stored mode stays.
            ExchangeInfoItem infoItem = new ExchangeInfoItem();
            infoItem.setTradingMode(settings.getTradingMode());
            // valueOf cannot fail here, because mode comes from POSITION_MODE_VALUES, which holds
            // the enum's own names.
            KTUpdatePositionModeRequest request = new KTUpdatePositionModeRequest(infoItem, new KTPositionModeType(AppConstants.PositionMode.valueOf(mode)));
            TradingRepository repository = TradingRepository2.getInstance(context).getTradingRepository();
            // runBlocking turns the suspending updatePositionMode into a blocking call on an io
            // thread, and the Resource it returns is handled on the main thread.
            Observable.fromCallable(() -> BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                            (scope, continuation) -> repository.updatePositionMode(request, continuation)))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> {
                        if (view == null) {
                            return;
                        }
                        if (result instanceof Resource.Failure) {
                            String message = ((Resource.Failure) result).getGenericError().getMessage();
                            // Falls back to the generic error text when the failure carries no
                            // message.
                            view.showErrorMessage(FormatUtils.isNotEmpty(message) ? message : context.getString(R.string.generic_error));
                            return;
                        }
                        settings.setPositionMode(mode);
                        view.setPositionMode(positionModeName(settings.getPositionMode()));
                    }, error -> {
                        if (view != null) {
                            view.showErrorMessage(context.getString(R.string.generic_error));
                        }
                    });
        });
    }

    public void onResetIndicatorsButtonPressed() {
        DialogUtils.showConfirmDialog(context, context.getString(R.string.attention), context.getString(R.string.settings_reset_indicators_confirm),
                (dialog, which) -> {
                    // The reset runs only after the user confirms, and it runs even when the view
                    // is gone; only the alert needs the view.
                    settings.resetChartIndicators();
                    if (view != null) {
                        view.showAlert(context.getString(R.string.settings_reset_indicators_done));
                    }
                });
    }

    private interface PickListener {
        void onPicked(int which);
    }

    /** A single-choice list; a pick closes it and hands over the position picked. */
    private void showPicker(String title, List<String> items, int selected, PickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(items.toArray(new String[0]), selected, (dialog, which) -> {
                    // The dialog closes before the listener runs, and the listener is skipped once
                    // onDestroy has dropped the view, so a late pick stores nothing.
                    dialog.dismiss();
                    if (view != null) {
                        listener.onPicked(which);
                    }
                })
                .show();
    }

    /* Restricted IPs */

    public void onRestrictedIPsCopyButtonPressed() {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies the stored list as plain text, labelled with the restricted-IPs title.
        clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.settings_restricted_ips), settings.getRestrictedIps()));
        view.showAlert(context.getString(R.string.settings_restricted_ips_copied));
    }

    /** Forgets the IP list of the key, e.g. after the restriction was lifted on the exchange. */
    public void onRestrictedIPsResetButtonPressed() {
        // refresh treats empty text as no restriction, so the row stays hidden on later refreshes
        // too.
        settings.setRestrictedIps("");
        view.setRestrictedIpList("");
        view.hideRestrictedIp();
    }

    /* Links, mail, share, close */

    private void open(Intent intent) {
        try {
            // When no app can handle the intent, an error message is shown instead of the
            // exception propagating.
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            view.showErrorMessage(context.getString(R.string.settings_no_app));
        }
    }

    private void openUrl(int urlRes) {
        open(new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(urlRes))));
    }

    public void onWebButtonClicked() {
        openUrl(R.string.settings_url_web);
    }

    public void onTwitterButtonClicked() {
        openUrl(R.string.settings_url_twitter);
    }

    public void onTelegramButtonClicked() {
        openUrl(R.string.settings_url_telegram);
    }

    public void onFacebookButtonClicked() {
        openUrl(R.string.settings_url_facebook);
    }

    public void onYoutubeButtonClicked() {
        openUrl(R.string.settings_url_youtube);
    }

    public void onMediumButtonClicked() {
        openUrl(R.string.settings_url_medium);
    }

    public void onPrivacyPolicyClicked() {
        openUrl(R.string.settings_url_privacy_policy);
    }

    public void onTermsAndConditionsClicked() {
        openUrl(R.string.settings_url_terms);
    }

    /** The app's page in the store app, or on the store's web site when no store app is there. */
    public void onRateButtonClicked() {
        try {
            // The market URI opens the store app. If none is installed, the catch opens the
            // store's web page, and open reports an error when nothing handles that either.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException e) {
            open(new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.settings_url_store, context.getPackageName()))));
        }
    }

    private void sendSupportEmail() {
        // ACTION_SENDTO with a mailto URI is offered only to mail apps. The subject is the app
        // name, a space and the version, so an empty version leaves a trailing space.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + SUPPORT_EMAIL));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " " + appVersion());
        open(Intent.createChooser(intent, context.getString(R.string.settings_email)));
    }

    public void onSupportButtonPressed() {
        sendSupportEmail();
    }

    public void onEmailSelected() {
        sendSupportEmail();
    }

    public void onShareSelected() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The share text is formatted with the app name and the store web URL for this package.
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.settings_share_text, context.getString(R.string.app_name),
                context.getString(R.string.settings_url_store, context.getPackageName())));
        open(Intent.createChooser(intent, context.getString(R.string.settings_share)));
    }

    public void onBackPressed() {
        // Closing needs no save step, since each setting was stored when it was changed.
        view.close();
    }
}
