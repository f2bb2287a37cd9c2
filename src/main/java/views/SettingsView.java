/*
 * Lets a presenter drive the settings screen. Set methods push stored values in, show and hide
 * methods choose which optional rows appear, and showLoading, hideLoading, showAlert, showWarning,
 * showErrorMessage and close drive the screen's state.
 */
package views;

import java.util.ArrayList;

/**
 * The settings screen as its presenter sees it: the presenter pushes the stored settings in
 * through these setters and shows or hides the sections that apply.
 */
public interface SettingsView {

    void setSocialLinks(String webUrl, String twitterUrl, String telegramUrl, String facebookUrl, String youtubeUrl, String mediumUrl);

    void setAppVersion(String version);

    void close();

    void showLoading();

    void hideLoading();

    void showAlert(String message);

    void showWarning(String message);

    void showErrorMessage(String message);

    void setLanguage(String language);

    /**
     * languages is a raw list; selectedIndex is the position in it to mark as chosen.
     */
    void showLanguageSelector(ArrayList languages, int selectedIndex);

    void setFiatValue(String fiatValue);

    void setNightMode(boolean value);

    void setOrdersPushNotifications(boolean value);

    void setLocalFilledOrdersNotifications(boolean value);

    void setAskTradeConfirmation(boolean value);

    void setForceUseProxies(boolean value);

    void showForceUseProxies();

    /**
     * Setting a value and showing its row are separate calls; a value can be set whether or not
     * showSkipProxies is called.
     */
    void setSkipProxies(boolean value);

    void showSkipProxies();

    void setSkipProxyValidation(boolean value);

    void showSkipProxyValidation();

    /**
     * setTestnet fills the flag, while hideTestnet removes the row, the opposite direction from
     * the show methods above.
     */
    void setTestnet(boolean value);

    void hideTestnet();

    /** Asks to confirm a change that moves requests to other hosts; OK hands {@code value} back. */
    void confirmRestrictedIpChange(String message, boolean value);

    void setRealTimePrices(boolean value);

    void setPriceAnimations(boolean value);

    void setSmallDevice(boolean value);

    void setFavoriteAtLaunch(boolean value);

    void setChartShowTradeLines(boolean value);

    void setOldChartDetails(boolean value);

    void showOldChartDetails();

    void setOldTradingInterface(boolean value);

    void setSecurityAccess(boolean value);

    void setUseBKIPs(boolean value);

    void setCurrentIp(String currentIP);

    void showCurrencyIp();

    void setRestrictedIpList(String restrictedIpList);

    void hideRestrictedIp();

    void hideRalvoVoParams();

    void setPositionMode(String positionMode);

    void hidePositions();

    /**
     * Sets both default amounts in one call; the two single setters below change one side only.
     */
    void setDefaultAmounts(double buyAmount, double sellAmount);

    void setDefaultBuyAmount(double amount);

    void setDefaultSellAmount(double amount);

    void setDefaultBuyPrice(String defaultBuyPrice);

    void setDefaultSellPrice(String defaultSellPrice);

    /**
     * Ten trading bot flags in one call, passed by position: two swapped arguments still compile
     * and set the wrong switches.
     */
    void setTradingBotsSettings(boolean showTBNotif, boolean tbNotifDefault, boolean tbNotifSound, boolean tbNotifVibration,
                                boolean showTBPayFees, boolean tbPayFees, boolean tbBotsExpanded, boolean showTbBotOldDesign,
                                boolean tbShowAccountsSelector, boolean tbRepeatWithLoss);

    void setTbBuyDefaultMult(double tbBuyDefaultMult);

    void setTbSellDefaultMult(double tbSellDefaultMult);

    void setTbSignalBuyAmount(double tbSignalBuyAmount);

    /**
     * The repeat-on-loss rows each have a show and a hide method, so their visibility can be
     * switched both ways as related settings change.
     */
    void showRepeatLoss();

    void hideRepeatLoss();

    void showRepeatMaxLossCycles();

    void hideRepeatMaxLossCycles();

    void setRepeatMaxLossCycles(int repeatMaxLossCycles);

    void setRepeatMaxLossConsecutive(boolean value);
}
