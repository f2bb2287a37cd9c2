package billing;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

import base.SchedulerBase;
import rx.Scheduler;
import settings.AccountManager;
import settings.AppSettings;

/**
 * The user's choices that the trading screens read: defaults of the close panel, chart options,
 * and whether the paid analysis tools are open to this user.
 */
public class UserSettings extends SchedulerBase {

    private final Context context;
    private final SharedPreferences prefs;

    public UserSettings(Scheduler observeScheduler, Scheduler subscribeScheduler, Context context) {
        super(observeScheduler, subscribeScheduler);
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("user_settings", Context.MODE_PRIVATE);
    }

    /** The paid analysis tools are open only to a subscriber. */
    public boolean isEnabled() {
        return AppSettings.getInstance(context).isPremium();
    }

    public int getPeriodIndex() {
        return prefs.getInt("chart_period_index", 0);
    }

    public void setPeriodIndex(int index) {
        prefs.edit().putInt("chart_period_index", index).apply();
    }

    public int getTypeIndex() {
        return prefs.getInt("chart_type_index", 0);
    }

    public void setTypeIndex(int index) {
        prefs.edit().putInt("chart_type_index", index).apply();
    }

    /** Trading mode the positions screen opens in. */
    public String getDefaultExchange() {
        return AppSettings.getInstance(context).getTradingMode();
    }

    public String getDefaultMarket() {
        return prefs.getString("default_market", "BTC");
    }

    public String getDefaultQuote() {
        return AppSettings.getInstance(context).getDefaultQuoteCoin();
    }

    public boolean isBrokerUser() {
        return AppSettings.getInstance(context).isBrokerMode();
    }

    public boolean isBrokerLoggedIn() {
        return isBrokerUser() && AccountManager.isLoggedIn();
    }

    public boolean isConfirmRequired() {
        return prefs.getBoolean("confirm_close", true);
    }

    /** A market code as shown to the user ("usdt" → "USDT"). */
    public String getMarketPrettyName(String market) {
        return market != null ? market.toUpperCase(Locale.US) : "";
    }

    public boolean isRoundToLot() {
        return prefs.getBoolean("round_to_lot", false);
    }

    /** Trigger price of a new close order: "LAST_PRICE", "MARK_PRICE" or "INDEX_PRICE". */
    public String getDefaultTriggerType() {
        return prefs.getString("trigger_type", "LAST_PRICE");
    }

    public void saveTriggerType(String triggerType) {
        prefs.edit().putString("trigger_type", triggerType).apply();
    }

    /** Forgets the trigger type chosen on the closing screen, back to the default. */
    public void clearSettings() {
        prefs.edit().remove("trigger_type").apply();
    }
}
