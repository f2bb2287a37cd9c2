package settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvelio.forbittrex.modules.main.presentation.Application;

/**
 * Settings of the selected account (API-key slot), beside the app-wide AppSettings; each value is
 * kept per account index.
 */
public class AccountSettings {

    private static final String PREFS_NAME = "account_settings";
    private static AccountSettings instance;

    private final SharedPreferences prefs;

    private AccountSettings(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized AccountSettings getInstance() {
        if (instance == null) {
            instance = new AccountSettings(Application.getInstance());
        }
        return instance;
    }

    /** Whether the selected account shares its trades. */
    public boolean isTradeSharingEnabled() {
        return prefs.getBoolean("trade_sharing_" + AppSettings.getInstance().getAccountIndex(), false);
    }
}
