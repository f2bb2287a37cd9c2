package contract;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTNavDrawerInfoItem;

/** What ProfilePresenter asks of the profile screen. */
public interface ProfileView {

    /** Builds the pager: six pages with the referral tabs, four without them. */
    void setupTabs(boolean showReferralOption, boolean showEnterAnnouncementsData, boolean showEnterNewSurveysOption);

    void updateBadges(boolean showReferralBadge, boolean showTokenBadge, boolean showReferralTabBadge,
                      boolean showOtherAppsBadge, boolean showAnnouncementsBadge, boolean showSurveysBadge);

    void showLoginView();

    void hideLoginView();

    void showCustomIcon(String iconUrl);

    void hideCustomIcon();

    void showAccountTitle(String exchangeName, boolean testnet);

    void openDrawer();

    void refreshTrialNavDrawerItem(KTNavDrawerInfoItem trialNavDrawerInfoItem);

    void refreshTokenNavDrawerItem(KTNavDrawerInfoItem tokenNavDrawerInfoItem);

    void refreshTradingBotNavDrawerItem(KTNavDrawerInfoItem tradingBotNavDrawerInfoItem);

    /** @return true when one of the screen's pages handled the Back press */
    boolean handleBackPressed();
}
