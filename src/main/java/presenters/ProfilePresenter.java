package presenters;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import com.zalvelio.forbittrex.modules.main.presentation.Application;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;
import com.zalvelio.forbittrex.modules.store.presentation.ui.fragment.ProfileFragment;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTNavDrawerInfoItem;

import contract.ProfileView;
import settings.AccountManager;
import settings.AppSettings;

/**
 * Presenter of the profile section. It decides the pager's layout (the referral tabs need a
 * signed-in account), the login overlay, the account title, the tab badges (a tab keeps its badge
 * until the user has opened it once) and the entries of the profile's drawer.
 */
public class ProfilePresenter {

    /** Names of the pages whose badge goes away once the page has been opened. */
    public static final String PAGE_STORE = "store";
    public static final String PAGE_REFERRAL = "referral";
    public static final String PAGE_OTHER_APPS = "other_apps";
    public static final String PAGE_SURVEYS = "surveys";
    public static final String PAGE_ANNOUNCEMENTS = "announcements";

    private static final String PREFS_NAME = "profile";
    private static final String EXCHANGE_NAME = "Bitget";

    private ProfileView view;
    private final Context context;
    private final Fragment fragment;
    private final SharedPreferences prefs;
    private boolean referralAvailable;

    private final SharedPreferences.OnSharedPreferenceChangeListener seenListener =
            (sharedPreferences, key) -> refreshBadges();

    public ProfilePresenter(ProfileView view, Context context, MainRDActivity activity, Fragment fragment) {
        this.view = view;
        this.context = context;
        this.fragment = fragment;
        this.prefs = seenPrefs(context);
    }

    /** Records that the user has opened a page, which takes its badge away. */
    public static void markSeen(String page) {
        seenPrefs(Application.getInstance()).edit().putBoolean(page, true).apply();
    }

    private static SharedPreferences seenPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private boolean isSeen(String page) {
        return prefs.getBoolean(page, false);
    }

    public void start() {
        // The page layout is fixed for the life of the screen, so the page lookups always match it.
        referralAvailable = AccountManager.isLoggedIn();
        view.setupTabs(referralAvailable, AccountManager.isLoggedIn(), AccountManager.isLoggedIn());
        view.hideCustomIcon();
        refresh();
    }

    /** True when the pager was built with the referral tabs (six pages). */
    public boolean isReferralAvailable() {
        return referralAvailable;
    }

    public void refresh() {
        if (view == null) {
            return;
        }
        AppSettings settings = AppSettings.getInstance(context);
        boolean loggedIn = AccountManager.isLoggedIn();
        if (loggedIn) {
            view.hideLoginView();
        } else {
            view.showLoginView();
        }
        view.showAccountTitle(settings.hasSavedKeys() ? EXCHANGE_NAME : "", settings.isTestModeEnabled());

        boolean paid = settings.isPremium() || settings.isSubscribed();
        KTNavDrawerInfoItem trial = new KTNavDrawerInfoItem();
        trial.setVisible(!paid);
        view.refreshTrialNavDrawerItem(trial);

        KTNavDrawerInfoItem token = new KTNavDrawerInfoItem();
        token.setVisible(loggedIn);
        view.refreshTokenNavDrawerItem(token);

        KTNavDrawerInfoItem bots = new KTNavDrawerInfoItem();
        bots.setEnabled(settings.hasSavedKeys());
        bots.setCollapsible(true);
        bots.setExpanded(settings.hasSavedKeys());
        view.refreshTradingBotNavDrawerItem(bots);

        refreshBadges();
    }

    private void refreshBadges() {
        if (view == null) {
            return;
        }
        boolean referralNew = referralAvailable && !isSeen(PAGE_REFERRAL);
        view.updateBadges(referralAvailable, !isSeen(PAGE_STORE), referralNew,
                !isSeen(PAGE_OTHER_APPS), !isSeen(PAGE_ANNOUNCEMENTS), !isSeen(PAGE_SURVEYS));
    }

    public void resume() {
        prefs.registerOnSharedPreferenceChangeListener(seenListener);
        refresh();
    }

    public void pause() {
        prefs.unregisterOnSharedPreferenceChangeListener(seenListener);
    }

    public void destroy() {
        prefs.unregisterOnSharedPreferenceChangeListener(seenListener);
        view = null;
    }

    public void onMenuButtonClicked() {
        if (view != null) {
            view.openDrawer();
        }
    }

    /** The custom icon promotes the store, so it leads to the store page. */
    public void onCustomIconClicked() {
        if (fragment instanceof ProfileFragment) {
            ((ProfileFragment) fragment).selectFirstTab();
        }
    }
}
