/*
 * Gives the Bk master account card's child views as typed fields, so code that fills the card
 * looks each one up only once. bind does no inflating: it takes a card root that already exists,
 * and the private constructor runs one findViewById per field, each searching the root and
 * everything below it. No lookup is checked, so an id absent from the card leaves its field null,
 * and the error shows up only where that field is used. FragmentRalvoVoBkUsersBinding builds this
 * binding from its included card.
 */
package com.zalvelio.forbittrex.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvelio.forbittrex.R;

/**
 * View binding of layout/bk_master_user_view (the Bk master account card), written by hand: the build has no
 * binding compiler. The card is the layout's root, whose id an include replaces.
 */
public final class BkMasterUserViewBinding {
    private final View rootView;
    public final View cardContainer;
    public final View userConfigView;
    public final View configureUserButton;
    public final View configButton;
    /**
     * findViewById is generic, so assigning its result to an ImageView or TextView field casts it
     * during construction: a view of another class under this id makes bind throw
     * ClassCastException.
     */
    public final ImageView userAccountImage;
    public final View noUserConfigContainer;
    public final View userConfigValueContainerView;
    public final TextView alias;
    public final View tradingModeSeparator;
    public final View tradingModeSpotLabel;
    public final View tradingModeFuturesLabel;
    public final View tradingModeDisabledLabel;
    public final TextView isPausedLabel;
    public final TextView nROEValue;
    public final TextView nProfitValue;
    public final TextView openProfitValue;
    public final TextView winRateValue;
    public final View seeOpenPositionsButton;
    public final View seeClosedPositionsButton;
    public final ImageView spotStatusImage;
    public final ImageView futuresStatusImage;
    public final TextView apiKeyTitle;
    public final TextView apiKeyStatusTitle;
    public final TextView apiKeyShortValue;
    public final TextView lastCheckedValue;

    private BkMasterUserViewBinding(View rootView) {
        this.rootView = rootView;
        // Not a lookup: cardContainer and getRoot both return the view passed to bind, so a
        // visibility or click change made through either one acts on the whole card.
        this.cardContainer = rootView;
        this.userConfigView = rootView.findViewById(R.id.userConfigView);
        this.configureUserButton = rootView.findViewById(R.id.configureUserButton);
        this.configButton = rootView.findViewById(R.id.configButton);
        this.userAccountImage = rootView.findViewById(R.id.userAccountImage);
        this.noUserConfigContainer = rootView.findViewById(R.id.noUserConfigContainer);
        this.userConfigValueContainerView = rootView.findViewById(R.id.userConfigValueContainerView);
        this.alias = rootView.findViewById(R.id.alias);
        this.tradingModeSeparator = rootView.findViewById(R.id.tradingModeSeparator);
        this.tradingModeSpotLabel = rootView.findViewById(R.id.tradingModeSpotLabel);
        this.tradingModeFuturesLabel = rootView.findViewById(R.id.tradingModeFuturesLabel);
        this.tradingModeDisabledLabel = rootView.findViewById(R.id.tradingModeDisabledLabel);
        this.isPausedLabel = rootView.findViewById(R.id.isPausedLabel);
        this.nROEValue = rootView.findViewById(R.id.nROEValue);
        this.nProfitValue = rootView.findViewById(R.id.nProfitValue);
        this.openProfitValue = rootView.findViewById(R.id.openProfitValue);
        this.winRateValue = rootView.findViewById(R.id.winRateValue);
        this.seeOpenPositionsButton = rootView.findViewById(R.id.seeOpenPositionsButton);
        this.seeClosedPositionsButton = rootView.findViewById(R.id.seeClosedPositionsButton);
        this.spotStatusImage = rootView.findViewById(R.id.spotStatusImage);
        this.futuresStatusImage = rootView.findViewById(R.id.futuresStatusImage);
        this.apiKeyTitle = rootView.findViewById(R.id.apiKeyTitle);
        this.apiKeyStatusTitle = rootView.findViewById(R.id.apiKeyStatusTitle);
        this.apiKeyShortValue = rootView.findViewById(R.id.apiKeyShortValue);
        this.lastCheckedValue = rootView.findViewById(R.id.lastCheckedValue);
    }

    public View getRoot() {
        return rootView;
    }

    /**
     * rootView must not be null, or the first child lookup in the constructor throws
     * NullPointerException.
     */
    public static BkMasterUserViewBinding bind(View rootView) {
        return new BkMasterUserViewBinding(rootView);
    }
}
