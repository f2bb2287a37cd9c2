package settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvelio.forbittrex.modules.main.presentation.Application;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.zalvelio.forbittrex.modules.settings.domain.model.APIKeyStatus;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoAccountItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTUserUUIDItem;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import app.util.AccountSections;
import app.util.FormatUtils;

/**
 * The app's settings, kept in SharedPreferences so that every instance (and every start) reads
 * what was written before. One name per setting; the trading mode values are "EXCHANGE",
 * "MARGIN", "MARGIN_ISO", "FUTURES", "FUT_USDC", "FUT_COIN_M".
 */
public class AppSettings {

    private static final String PREFS_NAME = "app_settings";
    private static AppSettings instance;

    private final SharedPreferences prefs;

    private AppSettings(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context != null ? context : Application.getInstance());
        }
        return instance;
    }

    public static AppSettings getInstance() {
        return getInstance(Application.getInstance());
    }

    // ---- server address -------------------------------------------------------------------

    /**
     * Base address ("http://127.0.0.1:8080") that takes the place of every exchange and service
     * host the code names; null or empty means the named hosts are used.
     */
    public String getServerAddress() {
        return prefs.getString("server_address", null);
    }

    public void setServerAddress(String address) {
        prefs.edit().putString("server_address", address).apply();
    }

    // ---- account and trading mode ---------------------------------------------------------

    /** The selected account slot; slots count from 1 (0 stands for every account where a caller scans them). */
    public int getAccountIndex() {
        return prefs.getInt("account_index", 1);
    }

    /** The account slot whose keys the trading repository signs with; like getAccountIndex(), from 1. */
    public int getSelectedExchangeId() {
        return prefs.getInt("exchange_id", 1);
    }

    public String getTradingMode() {
        return prefs.getString("trading_mode", "EXCHANGE");
    }

    public boolean isFuturesSelected() {
        String mode = getTradingMode();
        return mode != null && mode.startsWith("FUT");
    }

    public boolean isUsdcMode() {
        return "FUT_USDC".equals(getTradingMode());
    }

    public String getMarginMode() {
        return prefs.getString("margin_mode", "CROSS");
    }

    public String getPositionMode() {
        return prefs.getString("position_mode", "ONE_WAY");
    }

    public int getLeverage() {
        return prefs.getInt("leverage", 10);
    }

    public int getMaxAccounts() {
        return prefs.getInt("max_accounts", 10);
    }

    public String getWalletName(String walletType) {
        return prefs.getString("wallet_name_" + walletType, walletType);
    }

    // ---- API keys: one set per account slot, spot and futures -------------------------------

    private static String keyName(String what, int slot, boolean futures) {
        return what + (futures ? "_fut_" : "_spot_") + slot;
    }

    public String getApiKey(int slot, boolean futures) {
        return prefs.getString(keyName("api_key", slot, futures), "");
    }

    public String getApiSecret(int slot, boolean futures) {
        return prefs.getString(keyName("api_secret", slot, futures), "");
    }

    public String getPassphrase(int slot, boolean futures) {
        return prefs.getString(keyName("api_pass", slot, futures), "");
    }

    public void setApiKey(String key, int slot, boolean futures) {
        prefs.edit().putString(keyName("api_key", slot, futures), key).apply();
    }

    public void setApiSecret(String secret, int slot, boolean futures) {
        prefs.edit().putString(keyName("api_secret", slot, futures), secret).apply();
    }

    public void setPassphrase(String passphrase, int slot, boolean futures) {
        prefs.edit().putString(keyName("api_pass", slot, futures), passphrase).apply();
    }

    /** Keys of the selected account for the selected trading mode. */
    public String getApiKey() {
        return getApiKey(getAccountIndex(), isFuturesSelected());
    }

    public String getApiSecret() {
        return getApiSecret(getAccountIndex(), isFuturesSelected());
    }

    public String getPassphrase() {
        return getPassphrase(getAccountIndex(), isFuturesSelected());
    }

    public void setApiKey(String key) {
        setApiKey(key, getAccountIndex(), isFuturesSelected());
    }

    public void setApiSecret(String secret) {
        setApiSecret(secret, getAccountIndex(), isFuturesSelected());
    }

    public void setPassphrase(String passphrase) {
        setPassphrase(passphrase, getAccountIndex(), isFuturesSelected());
    }

    public boolean hasSavedKeys() {
        return !getApiKey().isEmpty() && !getApiSecret().isEmpty();
    }

    public void setApiKeyAlias(String alias) {
        prefs.edit().putString("api_key_alias_" + getAccountIndex(), alias).apply();
    }

    /** Whether the stored keys were last seen valid. */
    public boolean areApiKeysValid() {
        return prefs.getBoolean("keys_valid", false);
    }

    public void setCredentialsValid(boolean valid) {
        prefs.edit().putBoolean("keys_valid", valid).apply();
    }

    public void setSpotKeyValid(boolean valid) {
        prefs.edit().putBoolean("spot_key_valid_" + getAccountIndex(), valid).apply();
    }

    public void setFuturesKeyValid(boolean valid) {
        prefs.edit().putBoolean("fut_key_valid_" + getAccountIndex(), valid).apply();
    }

    public void setMarginKeyValid(boolean valid) {
        prefs.edit().putBoolean("margin_key_valid_" + getAccountIndex(), valid).apply();
    }

    /** Forgets what the last key checks of the selected account found. */
    public void clearKeyError() {
        int slot = getAccountIndex();
        prefs.edit().remove("spot_key_valid_" + slot).remove("fut_key_valid_" + slot)
                .remove("margin_key_valid_" + slot).apply();
    }

    public String getBrokerId() {
        return prefs.getString("broker_id", "");
    }

    public String getUserId() {
        return prefs.getString("user_id", "");
    }

    /** Signing in turns on the online copy of the user's data, which lives under the user (getBrokerStatusReference). */
    public void setUserId(String userId) {
        prefs.edit().putString("user_id", userId).putBoolean("online_sync", userId != null && !userId.isEmpty()).apply();
    }

    public String getEmail() {
        return prefs.getString("email", "");
    }

    /** Name of the analytics event sent when an order is placed; empty for none. */
    public String getTrackingId() {
        return prefs.getString("tracking_id", "");
    }

    public String getStoreCountry() {
        return prefs.getString("store_country", "");
    }

    // ---- client order ids ----------------------------------------------------------------

    public void saveLastClientOrderId(String clientOrderId) {
        prefs.edit().putString("last_client_order_id", clientOrderId).apply();
    }

    /** Remembers which exchange order id a client order id got in an account slot. */
    public void saveOrderIdMapping(String clientOrderId, String orderId, int slot) {
        prefs.edit().putString("order_id_" + slot + "_" + clientOrderId, orderId).apply();
    }

    public String getStoredOrderId(String clientOrderId, int slot) {
        return prefs.getString("order_id_" + slot + "_" + clientOrderId, "");
    }

    // ---- currency ------------------------------------------------------------------------

    /** The fiat currency the user shows values in (ISO code). */
    public String getBaseCurrency() {
        return prefs.getString("base_currency", "USD");
    }

    public void setBaseCurrency(String currency) {
        prefs.edit().putString("base_currency", normalizeCurrency(currency)).apply();
    }

    public String normalizeCurrency(String currency) {
        if (currency == null || currency.trim().isEmpty()) {
            return "USD";
        }
        return currency.trim().toUpperCase(Locale.US);
    }

    /** The currency a wallet's total is counted in: its quote coin (USDT for spot and USDT-M futures, USDC for USDC-M). */
    public String getWalletTotalCurrency(String wallet) {
        return FormatUtils.getQuoteCurrency(wallet);
    }

    /** Symbol of the fiat currency values are shown in. */
    public String getFiatSymbol() {
        return FormatUtils.getCurrencySymbol(getBaseCurrency());
    }

    public String getDefaultQuoteCoin() {
        return prefs.getString("default_quote_coin", "USDT");
    }

    // ---- wallet history and virtual balances ---------------------------------------------

    public String getVirtualBalances() {
        return prefs.getString("virtual_balances", "");
    }

    public void setVirtualBalances(String balances) {
        prefs.edit().putString("virtual_balances", balances).apply();
    }

    public long getLastUpdateTime() {
        return prefs.getLong("last_update_time", 0L);
    }

    public void setLastUpdateTime(long time) {
        prefs.edit().putLong("last_update_time", time).apply();
    }

    private static String marketKey(int accountId, String market, boolean demo) {
        return "market_enabled_" + (demo ? "demo_" : "") + accountId + "_" + market;
    }

    public boolean isMarketEnabled(int accountId, String market, boolean demo) {
        return prefs.getBoolean(marketKey(accountId, market, demo), false);
    }

    public void setMarketEnabled(int accountId, String market, boolean enabled, boolean demo) {
        prefs.edit().putBoolean(marketKey(accountId, market, demo), enabled).apply();
    }

    // ---- coin images ---------------------------------------------------------------------

    public String getCoinIconBaseUrl() {
        return prefs.getString("coin_icon_base_url", "");
    }

    public String getCoinIconUrl() {
        return prefs.getString("coin_icon_url", getCoinIconBaseUrl());
    }

    public String getCoinImageUrl() {
        return prefs.getString("coin_image_url", getCoinIconBaseUrl());
    }

    // ---- web certificates ----------------------------------------------------------------

    public boolean isInvalidCertificateAccepted() {
        return prefs.getBoolean("invalid_certificate_accepted", false);
    }

    public void acceptInvalidCertificate() {
        prefs.edit().putBoolean("invalid_certificate_accepted", true).apply();
    }

    // ---- rate limit ----------------------------------------------------------------------

    /** Time (ms) until which the exchange refuses requests; 0 when none. */
    public long getRateLimitUntil() {
        return prefs.getLong("rate_limit_until", 0L);
    }

    public void setRateLimitUntil(long time) {
        prefs.edit().putLong("rate_limit_until", time).apply();
    }

    public void clearRateLimitUntil() {
        prefs.edit().remove("rate_limit_until").apply();
    }

    // ---- settings screen -------------------------------------------------------------------

    public boolean isNightMode() { return flag("night_mode", false); }
    public void setNightMode(boolean value) { setFlag("night_mode", value); }

    public boolean isSkipProxies() { return flag("skip_proxies", false); }
    public void setSkipProxies(boolean value) { setFlag("skip_proxies", value); }

    public boolean isSkipProxyValidation() { return flag("skip_proxy_validation", false); }
    public void setSkipProxyValidation(boolean value) { setFlag("skip_proxy_validation", value); }

    public boolean isForceUseProxies() { return flag("force_use_proxies", false); }
    public void setForceUseProxies(boolean value) { setFlag("force_use_proxies", value); }

    public void setTestModeEnabled(boolean value) { setFlag("test_mode", value); }

    /** Real-time prices come from the exchange's websocket. */
    public void setUsingSocketData(boolean value) { setFlag("socket_data", value); }

    public boolean isPriceAnimations() { return flag("price_animations", true); }
    public void setPriceAnimations(boolean value) { setFlag("price_animations", value); }

    public boolean isSmallDevice() { return flag("small_device", false); }
    public void setSmallDevice(boolean value) { setFlag("small_device", value); }

    public boolean isFavoriteAtLaunch() { return flag("favorite_at_launch", false); }
    public void setFavoriteAtLaunch(boolean value) { setFlag("favorite_at_launch", value); }

    public boolean isChartShowTradeLines() { return flag("chart_show_trade_lines", true); }
    public void setChartShowTradeLines(boolean value) { setFlag("chart_show_trade_lines", value); }

    public boolean isOldChartDetails() { return flag("old_chart_details", false); }
    public void setOldChartDetails(boolean value) { setFlag("old_chart_details", value); }

    public boolean isSecurityAccess() { return flag("security_access", false); }
    public void setSecurityAccess(boolean value) { setFlag("security_access", value); }

    public boolean isLocalFilledOrdersNotifications() { return flag("local_filled_orders_notifications", true); }
    public void setLocalFilledOrdersNotifications(boolean value) { setFlag("local_filled_orders_notifications", value); }

    public boolean isOrdersPushNotifications() { return flag("orders_push_notifications", true); }
    public void setOrdersPushNotifications(boolean value) { setFlag("orders_push_notifications", value); }

    public boolean isAskTradeConfirmation() { return flag("ask_trade_confirmation", true); }
    public void setAskTradeConfirmation(boolean value) { setFlag("ask_trade_confirmation", value); }

    public boolean isOldTradingInterface() { return flag("old_trading_interface", false); }
    public void setOldTradingInterface(boolean value) { setFlag("old_trading_interface", value); }

    /** Requests go out through the broker's IPs (the ones a restricted API key must allow). */
    public boolean isUseBKIPs() { return flag("use_bk_ips", false); }
    public void setUseBKIPs(boolean value) { setFlag("use_bk_ips", value); }

    public void setPositionMode(String positionMode) { prefs.edit().putString("position_mode", positionMode).apply(); }

    /** IPs the API key is restricted to, as the exchange lists them ("1.2.3.4,5.6.7.8"); empty for none. */
    public String getRestrictedIps() { return prefs.getString("restricted_ips", ""); }
    public void setRestrictedIps(String ips) { prefs.edit().putString("restricted_ips", ips).apply(); }

    /** Percent of the available balance a new buy / sell order starts with. */
    public double getDefaultBuyAmountPerc() { return prefs.getFloat("default_buy_amount_perc", 100f); }
    public void setDefaultBuyAmountPerc(double value) { prefs.edit().putFloat("default_buy_amount_perc", (float) value).apply(); }

    public double getDefaultSellAmountPerc() { return prefs.getFloat("default_sell_amount_perc", 100f); }
    public void setDefaultSellAmountPerc(double value) { prefs.edit().putFloat("default_sell_amount_perc", (float) value).apply(); }

    /** Price a new buy / sell order starts with: "LAST", "BID" or "ASK". */
    public String getDefaultBuyPrice() { return prefs.getString("default_buy_price", "LAST"); }
    public void setDefaultBuyPrice(String value) { prefs.edit().putString("default_buy_price", value).apply(); }

    public String getDefaultSellPrice() { return prefs.getString("default_sell_price", "LAST"); }
    public void setDefaultSellPrice(String value) { prefs.edit().putString("default_sell_price", value).apply(); }

    /** Forgets the chart indicators the user added (kept under "chart_indicators"). */
    public void resetChartIndicators() { prefs.edit().remove("chart_indicators").apply(); }

    // ---- trading bots --------------------------------------------------------------------

    public boolean isTbPayFees() { return flag("tb_pay_fees", false); }
    public void setTbPayFees(boolean value) { setFlag("tb_pay_fees", value); }

    public boolean isTbBotsExpanded() { return flag("tb_bots_expanded", false); }
    public void setTbBotsExpanded(boolean value) { setFlag("tb_bots_expanded", value); }

    public boolean isTbBotsOldDesign() { return flag("tb_bots_old_design", false); }
    public void setTbBotsOldDesign(boolean value) { setFlag("tb_bots_old_design", value); }

    public boolean isTbShowAccounts() { return flag("tb_show_accounts", true); }
    public void setTbShowAccounts(boolean value) { setFlag("tb_show_accounts", value); }

    public boolean isTbNotifDefault() { return flag("tb_notif_default", true); }
    public void setTbNotifDefault(boolean value) { setFlag("tb_notif_default", value); }

    public boolean isTbNotifSound() { return flag("tb_notif_sound", true); }
    public void setTbNotifSound(boolean value) { setFlag("tb_notif_sound", value); }

    public boolean isTbNotifVibration() { return flag("tb_notif_vibration", true); }
    public void setTbNotifVibration(boolean value) { setFlag("tb_notif_vibration", value); }

    /** A bot starts a new cycle after one that closed with a loss. */
    public boolean isTbRepeatWithLoss() { return flag("tb_repeat_with_loss", false); }
    public void setTbRepeatWithLoss(boolean value) { setFlag("tb_repeat_with_loss", value); }

    /** Loss cycles after which a bot stops repeating; counted only in a row when consecutive. */
    public int getTbRepeatMaxLossCycles() { return prefs.getInt("tb_repeat_max_loss_cycles", 3); }
    public void setTbRepeatMaxLossCycles(int value) { prefs.edit().putInt("tb_repeat_max_loss_cycles", value).apply(); }

    public boolean isTbRepeatMaxLossConsecutive() { return flag("tb_repeat_max_loss_consecutive", false); }
    public void setTbRepeatMaxLossConsecutive(boolean value) { setFlag("tb_repeat_max_loss_consecutive", value); }

    public double getTbBuyDefaultMult() { return prefs.getFloat("tb_buy_default_mult", 1f); }
    public void setTbBuyDefaultMult(double value) { prefs.edit().putFloat("tb_buy_default_mult", (float) value).apply(); }

    public double getTbSellDefaultMult() { return prefs.getFloat("tb_sell_default_mult", 1f); }
    public void setTbSellDefaultMult(double value) { prefs.edit().putFloat("tb_sell_default_mult", (float) value).apply(); }

    /** Percent of the balance a signal's buy uses. */
    public double getTbSignalBuyAmountPerc() { return prefs.getFloat("tb_signal_buy_amount_perc", 10f); }
    public void setTbSignalBuyAmountPerc(double value) { prefs.edit().putFloat("tb_signal_buy_amount_perc", (float) value).apply(); }

    // ---- switches ------------------------------------------------------------------------

    private boolean flag(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    private void setFlag(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public boolean isDemoMode() { return flag("demo_mode", false); }

    public boolean isTestModeEnabled() { return flag("test_mode", false); }

    public boolean isBrokerMode() { return flag("broker_mode", false); }

    public boolean isReadOnlyMode() { return flag("read_only", false); }

    public boolean isLiveTradingEnabled() { return flag("live_trading", true); }

    public boolean isAutoRefreshEnabled() { return flag("auto_refresh", true); }

    public boolean isOnlineSyncEnabled() { return flag("online_sync", false); }

    public boolean isOrderSyncEnabled() { return flag("order_sync", false); }

    public boolean isOpenOrdersSyncEnabled() { return flag("open_orders_sync", false); }

    public boolean isUsingSocketData() { return flag("socket_data", true); }

    public boolean hasCustomSettings() { return flag("custom_settings", false); }

    public boolean isAlternativeApiEnabled() { return flag("alternative_api", false); }

    public boolean isAutoCloseEnabled() { return flag("auto_close", false); }

    public boolean isCloseOnCancelEnabled() { return flag("close_on_cancel", false); }

    public boolean isHideInverseEnabled() { return flag("hide_inverse", false); }

    public boolean isDecimalsFixed() { return flag("decimals_fixed", false); }

    public boolean isCountryRestricted() { return flag("country_restricted", false); }

    public boolean isAutoTranslateEnabled() { return flag("auto_translate", false); }

    public boolean isOrderTrackingEnabled() { return flag("order_tracking", false); }

    public boolean isOrderHistoryEnabled() { return flag("order_history", true); }

    public boolean isTrackingEnabled() { return flag("tracking", false); }

    public boolean isTradeLoggingEnabled() { return flag("trade_logging", false); }

    public boolean isTradeSharingEnabled() { return flag("trade_sharing", false); }

    public boolean isTradeSharingPaused() { return flag("trade_sharing_paused", false); }

    public int getTradeSharingLimit() { return prefs.getInt("trade_sharing_limit", 0); }

    public boolean isSubaccountSelected() { return flag("subaccount_selected", false); }

    public boolean isPremium() { return flag("premium", false); }
    public void setPremium(boolean value) { setFlag("premium", value); }

    public boolean isSubscribed() { return flag("subscribed", false); }
    public void setSubscribed(boolean value) { setFlag("subscribed", value); }
    public boolean isAllBrokersEnabled() { return flag("all_brokers", false); }

    public boolean isBrokerStatusEnabled() { return flag("broker_status", false); }

    public boolean isConsentManaged() { return flag("consent_managed", false); }

    public boolean isUserConsentOn() { return flag("user_consent", false); }

    public boolean isEventFlagEnabled() { return flag("event_flag", false); }

    public boolean isFeatureEnabled() { return flag("feature_enabled", false); }

    public boolean isGlobalLogEnabled() { return flag("global_log", false); }

    public boolean isOrderLogEnabled() { return flag("order_log", false); }


    public boolean isSpotEnabled() { return flag("spot_enabled", true); }

    public boolean isSyncAllowed() { return flag("sync_allowed", false); }

    public boolean isSyncEnabled() { return flag("sync_enabled", false); }

    public boolean isTradeSharingAllowed() { return flag("trade_sharing_allowed", false); }

    public boolean isUseAccountSettings() { return flag("use_account_settings", false); }

    public boolean useAccountTradeSharing() { return flag("account_trade_sharing", false); }

    public boolean useAlternateLeverage() { return flag("alternate_leverage", false); }


    public boolean isDefaultAccountEnabled() { return flag("default_account", false); }

    public boolean isUsdtMarginMode() { return flag("usdt_margin_mode", true); }
    public boolean isAutoResubscribeEnabled() { return flag("auto_resubscribe", true); }

    public boolean isExchangeErrorCodesEnabled() { return flag("exchange_error_codes", false); }

    // ---- trading repository and its streams ----------------------------------------------

    /** Hex SHA-256 of an API key: the key's name where something is stored per key. */
    public String getKeyHash(String apiKey) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((apiKey == null ? "" : apiKey).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds the exchange user id behind a checked API key to the ids seen so far. */
    public void saveUserUUID(KTUserUUIDItem item) {
        if (item == null || !item.hasUuid()) {
            return;
        }
        Set<String> uuids = new HashSet<>(prefs.getStringSet("user_uuids", new HashSet<>()));
        uuids.add(item.getUuid());
        prefs.edit().putStringSet("user_uuids", uuids).apply();
    }

    /** Marks the settings as changed: a private stream started with the stored keys. */
    public void markDirty() {
        prefs.edit().putBoolean("settings_dirty", true).apply();
    }

    // ---- orders repository: broker status, account slots, wallet values, client ids ----------

    /** The signed-in user's node in the realtime database, or null when no user id is stored. */
    public DatabaseReference getBrokerStatusReference() {
        String userId = getUserId();
        if (userId == null || userId.isEmpty()) {
            return null;
        }
        return FirebaseDatabase.getInstance().getReference("users").child(userId);
    }

    /** The "|"-separated broker status entries last published, e.g. "acn7SptNoReb|acn12SptFutReb". */
    public String getBrokerStatusHistory() {
        return prefs.getString("broker_status_history", null);
    }

    public void setBrokerStatusHistory(String history) {
        prefs.edit().putString("broker_status_history", history).apply();
    }

    /** Broker flags of an API key (by the key's last seven characters) for a trading mode. */
    public void saveBrokerInfo(BrokerInfoItem item, String keySuffix, String tradingMode) {
        prefs.edit().putString("broker_info_" + tradingMode + "_" + keySuffix, item.toString()).apply();
    }

    /** Exchange and symbol whose orders the orders list shows. */
    public String getOrdersExchange() {
        return prefs.getString("orders_exchange", "");
    }

    public String getOrdersSymbol() {
        return prefs.getString("orders_symbol", "");
    }

    public int getUsdtMarginValue() {
        return prefs.getInt("usdt_margin_value", 0);
    }

    public int getCoinMarginValue() {
        return prefs.getInt("coin_margin_value", 0);
    }

    /** Markets last opened in a trading mode, oldest first (stored as comma-separated symbols). */
    public ArrayList<MarketItem> getRecentMarkets(String tradingMode) {
        ArrayList<MarketItem> markets = new ArrayList<>();
        String stored = prefs.getString("recent_markets_" + tradingMode, "");
        for (String symbol : stored.split(",")) {
            if (!symbol.trim().isEmpty()) {
                MarketItem market = new MarketItem();
                market.setSymbol(symbol.trim());
                markets.add(market);
            }
        }
        return markets;
    }

    /** Leverage used instead of getLeverage() while useAlternateLeverage() is on. */
    public int getAlternateLeverage() {
        return prefs.getInt("alternate_leverage_value", getLeverage());
    }

    /** Account slot used while isDefaultAccountEnabled() is on. */
    public int getDefaultAccountIndex() {
        return prefs.getInt("default_account_index", 0);
    }

    /** Account slot of the subaccount used while isSubaccountSelected() is on. */
    public int getSubaccountSlot() {
        return prefs.getInt("subaccount_slot", 0);
    }

    /** The selected account's keys for the selected trading mode. */
    public APICredentials getCredentials() {
        return new APICredentials(getApiKey(), getApiSecret(), getPassphrase(), getTradingMode(), getAccountIndex());
    }

    public double getAvailableBtc(String tradingMode) {
        return prefs.getFloat("available_btc_" + tradingMode, 0f);
    }

    public String getBtcPriceDecimalValue() {
        return prefs.getString("btc_price_decimal_value", "");
    }

    /** The alias given to the account slot that holds this API key (spot or futures), or "". */
    public String getAccountLabel(String apiKey) {
        for (int slot = 0; slot <= getMaxAccounts(); slot++) {
            if (apiKey != null && !apiKey.isEmpty()
                    && (apiKey.equals(getApiKey(slot, false)) || apiKey.equals(getApiKey(slot, true)))) {
                return prefs.getString("api_key_alias_" + slot, "");
            }
        }
        return "";
    }

    /** The last seven characters of an API key, the label its broker entries carry. */
    public String getAccountSuffix(String apiKey) {
        if (apiKey == null || apiKey.length() < 7) {
            return apiKey != null ? apiKey : "";
        }
        return apiKey.substring(apiKey.length() - 7);
    }

    /** Text every generated client order id starts with. */
    public String getClientIdPrefix() {
        return prefs.getString("client_id_prefix", "");
    }

    /** Whether the last API-key lookup was answered from the cache. */
    public void setFetching(boolean fetching) {
        prefs.edit().putBoolean("fetching", fetching).apply();
    }

    /** The last message an API-key lookup of an account slot gave. */
    public void saveApiKeyLog(int slot, String message) {
        prefs.edit().putString("api_key_log_" + slot, message).apply();
    }

    // ---- key checks and account info (orders interactor, wallet history) --------------------

    /** Sub-account the selected keys act for; "" for the main account. */
    public String getSubAccount() {
        return prefs.getString("sub_account_" + getAccountIndex(), "");
    }

    /** Stores credentials into the selected account slot (futures or spot keys). */
    public void saveCredentials(APICredentials credentials, boolean futures, boolean margin, boolean subAccount, boolean broker) {
        int slot = getAccountIndex();
        setApiKey(credentials.getApiKey(), slot, futures);
        setApiSecret(credentials.getApiSecret(), slot, futures);
        setPassphrase(credentials.getPassphrase(), slot, futures);
    }

    private static String statusKey(int accountId, String market, boolean demo) {
        return "api_key_status_" + (demo ? "demo_" : "") + accountId + "_" + market;
    }

    /** Remembers whether an account slot's keys last worked for a trading mode. */
    public void setApiKeyStatus(APIKeyStatus status) {
        prefs.edit().putBoolean(statusKey(status.getAccountId(), status.getMarketName(), isDemoMode()), status.isEnabled()).apply();
    }

    /** The stored key status of an account slot for a trading mode, or null when never checked. */
    public APIKeyStatus getApiKeyStatus(int accountId, String market) {
        String key = statusKey(accountId, market, isDemoMode());
        return prefs.contains(key) ? new APIKeyStatus(accountId, market, prefs.getBoolean(key, false)) : null;
    }

    /** The stored key statuses of an account slot, one per checked trading mode. */
    public ArrayList<APIKeyStatus> getApiKeyStatuses(int accountId, boolean demo) {
        ArrayList<APIKeyStatus> statuses = new ArrayList<>();
        for (String market : AccountSections.accountTypes) {
            String key = statusKey(accountId, market, demo);
            if (prefs.contains(key)) {
                statuses.add(new APIKeyStatus(accountId, market, prefs.getBoolean(key, false)));
            }
        }
        return statuses;
    }

    private void saveAccountInfo(String kind, BrokerInfoAccountItem item) {
        prefs.edit().putString(kind + "_account_info_" + item.getAccountIndex(), new Gson().toJson(item)).apply();
    }

    public void setSpotAccountInfo(BrokerInfoAccountItem item) {
        saveAccountInfo("spot", item);
    }

    public void setFuturesAccountInfo(BrokerInfoAccountItem item) {
        saveAccountInfo("futures", item);
    }

    // ---- wallet screens ----
    public void setDemoMode(boolean value) { setFlag("demo_mode", value); }
    public void setTradingMode(String mode) { prefs.edit().putString("trading_mode", mode).apply(); }

    // ---- copy-trading screens' listeners (told by the copy-trading interactors) ----
    /** The copy-trading account was loaded or changed; hidden: its copy trading can't be used. */
    public interface AccountItemListener {
        void onAccountItemUpdated(com.zalvelio.forbittrex.modules.trading.domain.model.generic.InfoAccountItem accountItem);

        void onAccountStateChanged(boolean hidden);
    }

    /** A copy (or an order of a copy) was added or changed. */
    public interface OrderListener {
        void onOrderAdded();

        void onOrderChanged();
    }

    /** The user the copy-trading server is asked for changed. */
    public interface TelUserListener {
        void onTelUserUpdated(String telUser);
    }
}
