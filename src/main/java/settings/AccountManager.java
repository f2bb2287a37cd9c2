package settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvelio.forbittrex.modules.main.presentation.Application;

import java.util.Locale;

/**
 * The signed-in account: whether one is signed in, the language the user chose, its demo state,
 * and one pending stored value. Kept in SharedPreferences.
 */
public class AccountManager {

    private static final String PREFS_NAME = "account";
    private static AccountManager instance;

    private final SharedPreferences prefs;

    private AccountManager(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized AccountManager getInstance(Context context) {
        if (instance == null) {
            instance = new AccountManager(context != null ? context : Application.getInstance());
        }
        return instance;
    }

    public static AccountManager getInstance() {
        return getInstance(Application.getInstance());
    }

    /** True once an account has signed in (its user id is stored in the settings). */
    public static boolean isLoggedIn() {
        String userId = AppSettings.getInstance().getUserId();
        return userId != null && !userId.isEmpty();
    }

    /**
     * Language the app is shown in, as a resource qualifier ("es", "zh-rCN", "zh-rTW"); the
     * device's language until the user picks one.
     */
    public String getLanguageCode() {
        return prefs.getString("language_code", defaultLanguageCode());
    }

    private static String defaultLanguageCode() {
        Locale locale = Locale.getDefault();
        String code = locale.getLanguage() + "-r" + locale.getCountry();
        return code.equals("zh-rCN") || code.equals("zh-rTW") ? code : locale.getLanguage();
    }

    public void setLanguageCode(String languageCode) {
        prefs.edit().putString("language_code", languageCode).apply();
    }

    public boolean isDemo() {
        return prefs.getBoolean("demo", false);
    }

    public String getValue() {
        return pendingValue != null ? pendingValue : prefs.getString("value", null);
    }

    /** Keeps the value in memory until {@link #flush()} writes it. */
    private String pendingValue;

    public void setValue(String value) {
        pendingValue = value;
    }

    public void flush() {
        if (pendingValue != null) {
            prefs.edit().putString("value", pendingValue).commit();
            pendingValue = null;
        }
    }
}
