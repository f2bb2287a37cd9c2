/*
 * Decides, from remote flags and country codes, whether trading is allowed for the current user.
 * It also decides whether trading sections are hidden and whether an exchange link is shown.
 * isTradingAllowed is the core rule, with a fixed order of checks; isTradingForbidden negates it,
 * and shouldHideSections builds on that. The setters must fill the country fields and the flags
 * before any of these are read, because each call works from the current field values.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import app.util.FormatUtils;

public class TradingNotAllowedInfoItem {
    String exchangeUrl = "";
    String forbiddenTradingCountries;
    String forbiddenTradingMessage = "";
    String forbiddenTradingReviewMessage = "";
    String forbiddenTradingMoreUrl = "";
    /**
     * By default sections are hidden once trading is forbidden, and every override flag starts
     * off.
     */
    boolean forbiddenTradingHideSectionsEnabled = true,
            forbiddenTradingAllEnabled = false, forbiddenTradingAllowedEnabled = false, forbiddenTradingUserAllowedEnabled = false,
            forbiddenTradingShowExchangeEnabled = false;
    private String userStoreCountry = "";
    private String currentCountry = "";
    private boolean reviewModeEnabled = false;

    public String getExchangeUrl() {
        return exchangeUrl;
    }

    public String getForbiddenTradingMessage() {
        return forbiddenTradingMessage;
    }

    public String getForbiddenTradingMoreUrl() {
        return forbiddenTradingMoreUrl;
    }

    public String getForbiddenTradingReviewMessage() {
        return forbiddenTradingReviewMessage;
    }

    public boolean hasMoreUrl() {
        return FormatUtils.isNotEmpty(this.forbiddenTradingMoreUrl);
    }

    public boolean isReviewModeEnabled() {
        return reviewModeEnabled;
    }

    public void setCurrentCountry(String currentCountry){
        this.currentCountry = currentCountry;
    }

    public void setExchangeUrl(String exchangeUrl) {
        this.exchangeUrl = exchangeUrl;
    }

    public void setForbiddenTradingAllEnabled(boolean forbiddenTradingAllEnabled) {
        this.forbiddenTradingAllEnabled = forbiddenTradingAllEnabled;
    }

    public void setForbiddenTradingAllowedEnabled(boolean forbiddenTradingAllowedEnabled) {
        this.forbiddenTradingAllowedEnabled = forbiddenTradingAllowedEnabled;
    }

    public void setForbiddenTradingCountries(String forbiddenTradingCountries) {
        this.forbiddenTradingCountries = forbiddenTradingCountries;
    }

    public void setForbiddenTradingHideSectionsEnabled(boolean forbiddenTradingHideSectionsEnabled) {
        this.forbiddenTradingHideSectionsEnabled = forbiddenTradingHideSectionsEnabled;
    }

    public void setForbiddenTradingMessage(String forbiddenTradingMessage) {
        this.forbiddenTradingMessage = forbiddenTradingMessage;
    }

    public void setForbiddenTradingMoreUrl(String forbiddenTradingMoreUrl) {
        this.forbiddenTradingMoreUrl = forbiddenTradingMoreUrl;
    }

    public void setForbiddenTradingReviewMessage(String forbiddenTradingReviewMessage) {
        this.forbiddenTradingReviewMessage = forbiddenTradingReviewMessage;
    }

    public void setForbiddenTradingShowExchangeEnabled(boolean forbiddenTradingShowExchangeEnabled) {
        this.forbiddenTradingShowExchangeEnabled = forbiddenTradingShowExchangeEnabled;
    }

    public void setForbiddenTradingUserAllowedEnabled(boolean forbiddenTradingUserAllowedEnabled) {
        this.forbiddenTradingUserAllowedEnabled = forbiddenTradingUserAllowedEnabled;
    }

    public void setReviewModeEnabled(boolean reviewModeEnabled) {

        this.reviewModeEnabled = reviewModeEnabled;
    }

    public void setUserStoreCountry(String userStoreCountry) {
        this.userStoreCountry = userStoreCountry;
    }

    public boolean shouldHideSections(){
        // Both must hold: hiding has to be enabled and isTradingAllowed has to say no.
        return this.forbiddenTradingHideSectionsEnabled && isTradingForbidden();
    }

    public boolean shouldShowExchange(){
        // Review mode hides the exchange link even when the flag enables it.
        return this.forbiddenTradingShowExchangeEnabled && !reviewModeEnabled;
    }

    public boolean isTradingAllowed() {
        // The checks run in order, and the first match wins. Either allow flag beats the block-all
        // flag, which beats every country check.
        if (forbiddenTradingAllowedEnabled) return true;
        if (forbiddenTradingUserAllowedEnabled) return true;
        if (forbiddenTradingAllEnabled) return false;
        // Without a store country the answer is "not allowed", even when no countries are listed.
        if (FormatUtils.isNullOrEmpty(this.userStoreCountry)) return false;
        // An empty or null forbidden list allows everyone who has a store country.
        if (FormatUtils.isNullOrEmpty(this.forbiddenTradingCountries)) return true;
        // The forbidden list is one String searched with contains. With "US,CA", store "DE" and
        // current "FR", trading is allowed, but a current country of "CA" forbids it before the
        // store country is checked.
        if (this.forbiddenTradingCountries.contains(this.currentCountry)) return false;
        if (this.forbiddenTradingCountries.contains(this.userStoreCountry)) return false;

        return true;
    }

    public boolean isTradingForbidden() {
        return !isTradingAllowed();
    }
}
