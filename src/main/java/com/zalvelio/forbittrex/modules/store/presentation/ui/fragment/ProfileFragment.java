/*
 * Drives a profile screen made of a tab strip over a ViewPager of child fragments, a login overlay
 * hosted in a child container, a right-side navigation drawer and a set of badge views. The class
 * is the view half of a presenter pair. The lifecycle binds the views in onCreateView, then
 * onActivityCreated builds the ProfilePresenter and starts it, and the presenter calls back into
 * setupTabs, updateBadges and the show, hide and refresh methods. Page selection, hidden-state
 * forwarding and analytics all pick pages by index, using one position map without the referral
 * tabs and another with them. Pause, resume and destroy are passed on to the presenter.
 */
package com.zalvelio.forbittrex.modules.store.presentation.ui.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.bots.presentation.ui.fragment.PumpRDFragment;
import com.zalvelio.forbittrex.modules.bots.presentation.ui.fragment.TradingBotRDV2Fragment;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;
import com.zalvelio.forbittrex.modules.markets.presentation.ui.fragment.SignalsProvidersRDFragment;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTNavDrawerInfoItem;

import java.util.List;

import app.util.AnalyticsLogger;
import app.util.FormatUtils;
import app.util.NavDrawerHelper;

import contract.ProfileView;
import presenters.ProfilePresenter;
import adapters.ProfilePagerAdapter;
import store.StoreRDFragment;
import base.BackPressFragment;
import base.BackPressParentFragment;
import base.BaseFragment;
import base.ReferralTabCallback;

import rewards.ReferralRDFragment;
import rewards.TradingPointsRDFragment;

/**
 * The presenter is used directly in onPause, onResume, onHiddenChanged and the pager listener, so
 * all of these rely on onActivityCreated having created it first.
 */
public class ProfileFragment extends BaseFragment implements ProfileView {

    // Variables
    private int currentPage = 0;
    /**
     * Last pager position reported to analytics. It starts at 0, so settling on the first tab at
     * start logs nothing; an event is logged only after the pager settles somewhere else.
     * currentPage above holds the last selected position and is read by the page listener to
     * detect a change.
     */
    private int loggedPage = 0;
    /**
     * Returned by ButterKnife.bind in onCreateView and released in onDestroy; after unbind the
     * bound view fields are cleared, which is what the null checks in the view methods guard
     * against.
     */
    private Unbinder unbinder;
    /**
     * Created in onActivityCreated and null until then.
     */
    private ProfilePresenter presenter;
    /**
     * Host activity, cast from getActivity() in onActivityCreated; used for the section title and
     * toolbar refresh, and handed to the presenter, the pager adapter and the drawer helper.
     */
    private MainRDActivity activity;

    // Views
    @BindView(R.id.drawerLayout)
    DrawerLayout mDrawerLayout;
    @BindView(R.id.navView)
    NavigationView mNavigationView;
    @BindView(R.id.customIconButton)
    @Nullable
    ImageView mCustomIconButton;
    @BindView(R.id.accountTitle)
    @Nullable
    TextView mAccountTitle;
    @BindView(R.id.testnetLabel)
    @Nullable
    TextView mTestnetLabel;
    @BindView(R.id.tab_layout)
    TabLayout mTabLayout;
    @BindView(R.id.viewpager)
    ViewPager mPager;
    /**
     * While this container is visible, the login fragment is placed in R.id.loginRootLayout by
     * showLoginView.
     */
    @BindView(R.id.loginView)
    ViewGroup mLoginView;
    @BindView(R.id.menuButton)
    ImageView mMenuButton;
    /**
     * The container holds the drawer's referral option badge, while mReferralBadge marks the
     * referral tab; updateBadges drives them from separate flags.
     */
    @BindView(R.id.referral_badge_container)
    ViewGroup mReferralBadgeContainer;
    @BindView(R.id.referral_badge)
    TextView mReferralBadge;
    @BindView(R.id.store_badge)
    TextView mStoreBadge;
    @BindView(R.id.other_apps_badge)
    TextView mOtherAppsBadge;
    @BindView(R.id.surveys_badge)
    TextView mSurveysBadge;
    @BindView(R.id.announcements_badge)
    TextView mAnnouncementsBadge;
    /**
     * Child fragment currently placed for login, or null; hideLoginView removes exactly the
     * instance that showLoginView added and then clears this field.
     */
    private LoginRDFragment loginFragment = null;
    /**
     * Built only in setupTabs, so it stays null until the presenter has called that method.
     */
    private ProfilePagerAdapter pagerAdapter;

    /*
     * INTERFACE METHODS
     */

    /**
     * Shows the login form
     */
    @Override
    public void showLoginView() {
        // Any exception while showing the container or adding the child fragment is swallowed, so
        // this call never throws back to the presenter.
        try {
            mLoginView.setVisibility(View.VISIBLE);
            // A fresh instance is created on each call and kept here so it can be removed later.
            loginFragment = new LoginRDFragment();
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.loginRootLayout, loginFragment);
            // commitAllowingStateLoss lets the add go through even after the host has saved its
            // state, where commit() would throw; such a transaction can be lost if state is later
            // restored.
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Refreshes the nav drawer option of the given item
     */
    @Override
    public void refreshTrialNavDrawerItem(KTNavDrawerInfoItem trialNavDrawerInfoItem) {
        // Skipped when the views are unbound or no context is present, so a presenter callback
        // arriving after onDestroy does nothing.
        if (mNavigationView != null && mDrawerLayout != null && context != null) {
            NavDrawerHelper.NavDrawerActions.refreshTrialItem(
                    mNavigationView, mDrawerLayout, trialNavDrawerInfoItem, context
            );
        }
    }

    /**
     * Refreshes the nav drawer option of the given item
     */
    @Override
    public void refreshTokenNavDrawerItem(KTNavDrawerInfoItem tokenNavDrawerInfoItem) {
        // Same guard as the trial item; only the helper method that applies the item differs.
        if (mNavigationView != null && mDrawerLayout != null && context != null) {
            NavDrawerHelper.NavDrawerActions.refreshTokenItem(
                    mNavigationView, mDrawerLayout, tokenNavDrawerInfoItem, context
            );
        }
    }

    /**
     * Shows the custom icon button with the given image
     */
    @Override
    public void showCustomIcon(String iconUrl) {
        // When the layout has no custom icon view the whole call does nothing.
        if (mCustomIconButton != null) {
            // If the URL is empty, hide the button
            if (FormatUtils.isNotEmpty(iconUrl)) {
                // Glide loads the URL asynchronously and crops it to a circle; the button is made
                // visible straight away, before the image has arrived.
                Glide.with(context)
                        .load(iconUrl)
                        .apply(RequestOptions.circleCropTransform())
                        .into(mCustomIconButton);
                mCustomIconButton.setVisibility(View.VISIBLE);
            } else {
                mCustomIconButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the account title and the testnet label
     */
    @Override
    public void showAccountTitle(String exchangeName, boolean testnet) {
        // The whole update is skipped when the layout lacks the title view.
        if (mAccountTitle != null) {
            // An empty exchange name clears the title and hides the testnet label whatever the
            // testnet flag says; only a non-empty name lets the flag show the label.
            if (FormatUtils.isNotEmpty(exchangeName)) {
                mAccountTitle.setText(exchangeName);
                if (testnet) {
                    mTestnetLabel.setVisibility(View.VISIBLE);
                } else {
                    mTestnetLabel.setVisibility(View.GONE);
                }
            } else {
                mAccountTitle.setText("");
                mTestnetLabel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handler for the back press
     */
    @Override
    public boolean handleBackPressed() {
        // Children are asked in the order the child FragmentManager lists them, and the first one
        // that reports handled stops the loop with true. Children of neither back-press type are
        // skipped, so with none handling it the result is false and the caller can apply its
        // default behaviour.
        boolean handled = false;
        List<Fragment> list = getChildFragmentManager().getFragments();
        for (Fragment fragment :
                list) {
            // The parent type is tested first, so a fragment that is of both types is asked only
            // once, through BackPressParentFragment.
            if (fragment instanceof BackPressParentFragment) {
                handled = ((BackPressParentFragment) fragment).handleBackPressed();
                if (handled) {
                    break;
                }
            } else if (fragment instanceof BackPressFragment) {
                handled = ((BackPressFragment) fragment).handleBackPressed();
                if (handled) {
                    break;
                }
            }
        }
        return handled;
    }

    /**
     * Selects the first one tab if is available
     */
    public void selectFirstTab() {
        // Does nothing before the views are bound or after they are unbound.
        if (mPager != null) {
            mPager.setCurrentItem(0);
        }
    }

    /**
     * Hides the login form
     */
    @Override
    public void hideLoginView() {
        // The fragment is removed only while the container is bound; resetting the field to null
        // makes a second call a no-op for the transaction.
        if (mLoginView != null) {
            mLoginView.setVisibility(View.GONE);
            if (loginFragment != null) {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.remove(loginFragment);
                transaction.commitAllowingStateLoss();
                loginFragment = null;
            }
        }
    }

    /**
     * Hides the custom icon button
     */
    @Override
    public void hideCustomIcon() {
        if (mCustomIconButton != null) {
            mCustomIconButton.setVisibility(View.GONE);
        }
    }

    /**
     * Handler for the onActivityCreated() method, called by the Android framework after the
     * onCreateView() method
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Updates the locale of the application
        activity = (MainRDActivity) getActivity();
        // The cast requires the host to be MainRDActivity; any other host throws
        // ClassCastException here. The locale is applied before the section title string is read
        // just below.
        FormatUtils.applyAppLocale(activity.getBaseContext());

        // Sets the section title
        activity.setSectionTitle(getString(R.string.profile_section_title));

        // Resets the current page
        currentPage = 0;

        // Creates the presenter
        presenter = new ProfilePresenter(this, context, activity, this);

        // Starts the presenter
        presenter.start();

        // Called after presenter.start() has returned, so the activity is told the section is
        // ready only once the presenter has begun.
        activity.onSectionReady();
    }

    /**
     * Handler for the onCreate() method, called by the Android framework to initialize the fragment
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setHasOptionsMenu makes the framework call this fragment's options-menu callbacks.
        super.onCreate(savedInstanceState);

        // Enable the Options Menu for this fragment
        setHasOptionsMenu(true);
    }

    /**
     * Handler for the onCreateView() method, inflates the layout and binds the views
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Loads the layout
        View rootView = inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_profile_rd);

        //Binding views
        unbinder = ButterKnife.bind(this, rootView);

        // Returns the content view
        return rootView;
    }

    /**
     * Handler for the onDestroy method, called by the Android framework before onDetach()
     */
    @Override
    public void onDestroy() {
        // Views are unbound before the presenter is destroyed; a presenter callback landing in
        // between meets null views, which the null-checking methods skip.
        super.onDestroy();

        // Unbinds the views
        if (unbinder != null) {
            unbinder.unbind();
        }

        // Destroys the presenter
        if (presenter != null) {
            presenter.destroy();
        }
    }

    /**
     * Handler for the onHiddenChanged() method, called when the hidden state of this fragment
     * changes
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Checks if the Fragment currently is not hidden
        if (!hidden) {
            // On becoming visible the title is set again, and the presenter and toolbar are
            // refreshed only when page 0 can be obtained from the adapter and the presenter
            // exists.
            activity.setSectionTitle(getString(R.string.profile_section_title));

            // instantiateItem is used as a lookup for the page fragment at a given position, here
            // the store page at 0.
            StoreRDFragment fragment = (StoreRDFragment) (pagerAdapter.instantiateItem(mPager, 0));
            if (fragment != null) {
                if (presenter != null) {
                    presenter.refresh();
                    activity.refreshToolbar();
                }
            }
        }

        // Forwards the hidden state to every page fragment. The six-page order is store, trading
        // points, referral, other apps, surveys, announcements; the four-page order drops trading
        // points and referral.
        if (pagerAdapter != null && mPager != null) {
            boolean showReferralTabOption = true;
            Fragment fragment = (Fragment) (pagerAdapter.instantiateItem(mPager, 2));
            // The class of the fragment at page 2 is checked directly, so the casts below follow
            // the adapter's real layout even when the presenter's referral answer does not match
            // it.
            if (fragment == null || !(fragment instanceof ReferralRDFragment)) {
                showReferralTabOption = false;
            }

            // Without the referral tabs the pager holds four pages, with them six
            if (!presenter.isReferralAvailable() || !showReferralTabOption) {
                // Example: with the four-page layout, position 2 is the surveys page and position
                // 3 announcements; with six pages, position 2 is referral and surveys moves to 4.
                StoreRDFragment storeFragment = (StoreRDFragment) (pagerAdapter.instantiateItem(mPager, 0));
                if (storeFragment != null) {
                    storeFragment.onHiddenChanged(hidden);
                }

                OtherAppsRDFragment otherAppsRDFragment = (OtherAppsRDFragment) (pagerAdapter.instantiateItem(mPager, 1));
                if (otherAppsRDFragment != null) {
                    otherAppsRDFragment.onHiddenChanged(hidden);
                }

                SurveysRDFragment surveysRDFragment = (SurveysRDFragment) (pagerAdapter.instantiateItem(mPager, 2));
                if (surveysRDFragment != null) {
                    surveysRDFragment.onHiddenChanged(hidden);
                }

                AnnouncementsRDFragment announcementsRDFragment = (AnnouncementsRDFragment) (pagerAdapter.instantiateItem(mPager, 3));
                if (announcementsRDFragment != null) {
                    announcementsRDFragment.onHiddenChanged(hidden);
                }
            } else {
                StoreRDFragment storeFragment = (StoreRDFragment) (pagerAdapter.instantiateItem(mPager, 0));
                if (storeFragment != null) {
                    storeFragment.onHiddenChanged(hidden);
                }

                TradingPointsRDFragment tradingPointsRDFragment = (TradingPointsRDFragment) (pagerAdapter.instantiateItem(mPager, 1));
                if (tradingPointsRDFragment != null) {
                    tradingPointsRDFragment.onHiddenChanged(hidden);
                }

                ReferralRDFragment referralRDFragment = (ReferralRDFragment) (pagerAdapter.instantiateItem(mPager, 2));
                if (referralRDFragment != null) {
                    referralRDFragment.onHiddenChanged(hidden);
                }

                OtherAppsRDFragment otherAppsRDFragment = (OtherAppsRDFragment) (pagerAdapter.instantiateItem(mPager, 3));
                if (otherAppsRDFragment != null) {
                    otherAppsRDFragment.onHiddenChanged(hidden);
                }

                SurveysRDFragment surveysRDFragment = (SurveysRDFragment) (pagerAdapter.instantiateItem(mPager, 4));
                if (surveysRDFragment != null) {
                    surveysRDFragment.onHiddenChanged(hidden);
                }

                AnnouncementsRDFragment announcementsRDFragment = (AnnouncementsRDFragment) (pagerAdapter.instantiateItem(mPager, 5));
                if (announcementsRDFragment != null) {
                    announcementsRDFragment.onHiddenChanged(hidden);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // onActivityCreated runs before onResume and onPause in the fragment lifecycle, so the
        // presenter exists by the time these calls reach it.
        presenter.pause();
    }

    /**
     * Handler for the onResume() method, called by the Android framework to put the fragment in
     * the resume state
     */
    @Override
    public void onResume() {
        super.onResume();

        presenter.resume();
    }

    /**
     * Opens the navigation drawer
     */
    @Override
    public void openDrawer() {
        // Opens the drawer
        mDrawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Refreshes the nav drawer option of the given item
     */
    @Override
    public void refreshTradingBotNavDrawerItem(KTNavDrawerInfoItem tradingBotNavDrawerInfoItem) {
        // Same guards as the other drawer refreshes, but this item also gets a listener. Each
        // callback looks up the page currently shown and refreshes it only if it is of the
        // matching type, so a drawer action has no effect on the pager while another page is
        // selected.
        if (mNavigationView != null && mDrawerLayout != null && context != null) {
            NavDrawerHelper.NavDrawerActions.refreshTradingBotItem(
                    mNavigationView, mDrawerLayout, tradingBotNavDrawerInfoItem, context, activity, new NavDrawerHelper.NavDrawerCallbacks.NavDrawerListener() {
                        @Override
                        public void onTradingBotAction() {
                            // getCurrentItem picks the visible page, and the instanceof test skips
                            // every other page type.
                            Fragment fragment = (Fragment) (pagerAdapter.instantiateItem(mPager, mPager.getCurrentItem()));
                            if (fragment instanceof TradingBotRDV2Fragment) {
                                ((TradingBotRDV2Fragment) fragment).refreshTradingBots();
                            }
                        }

                        @Override
                        public void onPumpAction() {
                            Fragment fragment = (Fragment) (pagerAdapter.instantiateItem(mPager, mPager.getCurrentItem()));
                            if (fragment instanceof PumpRDFragment) {
                                ((PumpRDFragment) fragment).refreshPumps();
                            }
                        }

                        @Override
                        public void onSignalsProvidersAction() {
                            Fragment fragment = (Fragment) (pagerAdapter.instantiateItem(mPager, mPager.getCurrentItem()));
                            if (fragment instanceof SignalsProvidersRDFragment) {
                                ((SignalsProvidersRDFragment) fragment).refreshSignalsProviders();
                            }
                        }
                    }
            );
        }
    }

    @Override
    public void setupTabs(boolean showReferralOption, boolean showEnterAnnouncementsData, boolean showEnterNewSurveysOption) {
        // Click handlers only pass the event on to the presenter, which decides what to do.
        mCustomIconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onCustomIconClicked();
            }
        });
        mMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onMenuButtonClicked();
            }
        });
        // GRAVITY_FILL spreads the tabs across the full width of the strip.
        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // The adapter gets the child FragmentManager, so the page fragments are children of this
        // fragment and are reached by the loop in handleBackPressed.
        pagerAdapter = new ProfilePagerAdapter(getChildFragmentManager(), activity, showReferralOption, showEnterAnnouncementsData, showEnterNewSurveysOption);
        mPager.setAdapter(pagerAdapter);

        // setupWithViewPager builds the tabs from the adapter's pages and keeps tab and page
        // selection in sync both ways.
        mTabLayout.setupWithViewPager(mPager);
        // Keeps one page on each side of the current one alive.
        mPager.setOffscreenPageLimit(1);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // currentPage still holds the previous position at this point, so leaving index 2
                // in the referral layout tells the referral page it is hidden before currentPage
                // is overwritten.
                if (currentPage != position) {
                    // Tells the referral tab that it is being left
                    if (currentPage == 2 && showReferralOption) {
                        ReferralTabCallback tabCallback = (ReferralRDFragment) (pagerAdapter.instantiateItem(mPager, 2));
                        if (tabCallback != null) {
                            tabCallback.setTabHidden(true);
                        }
                    }
                }

                currentPage = position;
                // The six-page mapping is used only when both the presenter and the flag passed to
                // setupTabs allow referral. Example: position 3 opens other apps in that layout
                // but announcements in the four-page one.
                if (presenter.isReferralAvailable() && showReferralOption) {
                    // The store page gets a content refresh as well as the selection notice; the
                    // other pages only get the notice.
                    if (position == 0) {
                        StoreRDFragment fragment = (StoreRDFragment) (pagerAdapter.instantiateItem(mPager, 0));
                        if (fragment != null) {
                            fragment.refreshContent();
                            fragment.onTabSelected();
                        }
                    } else if (position == 1) {
                        TradingPointsRDFragment fragment = (TradingPointsRDFragment) (pagerAdapter.instantiateItem(mPager, 1));
                    } else if (position == 2) {
                        // Tells the referral tab that it is shown
                        ReferralTabCallback tabCallback = (ReferralRDFragment) (pagerAdapter.instantiateItem(mPager, 2));
                        if (tabCallback != null) {
                            // setTabHidden(false) here pairs with the setTabHidden(true) sent when
                            // this page is left.
                            tabCallback.setTabHidden(false);
                        }
                    } else if (position == 3) {
                        OtherAppsRDFragment fragment = (OtherAppsRDFragment) (pagerAdapter.instantiateItem(mPager, 3));
                        if (fragment != null) {
                            fragment.onTabSelected();
                        }
                    } else if (position == 4) {
                        SurveysRDFragment fragment = (SurveysRDFragment) (pagerAdapter.instantiateItem(mPager, 4));
                        if (fragment != null) {
                            fragment.onTabSelected();
                        }
                    } else if (position == 5) {
                        AnnouncementsRDFragment fragment = (AnnouncementsRDFragment) (pagerAdapter.instantiateItem(mPager, 5));
                        if (fragment != null) {
                            fragment.onTabSelected();
                        }
                    }
                } else {
                    // Four-page mapping: store, other apps, surveys, announcements at positions 0
                    // to 3.
                    if (position == 0) {
                        StoreRDFragment fragment = (StoreRDFragment) (pagerAdapter.instantiateItem(mPager, 0));
                        if (fragment != null) {
                            fragment.refreshContent();
                            fragment.onTabSelected();
                        }
                    } else if (position == 1) {
                        OtherAppsRDFragment fragment = (OtherAppsRDFragment) (pagerAdapter.instantiateItem(mPager, 1));
                        if (fragment != null) {
                            fragment.onTabSelected();
                        }
                    } else if (position == 2) {
                        SurveysRDFragment fragment = (SurveysRDFragment) (pagerAdapter.instantiateItem(mPager, 2));
                        if (fragment != null) {
                            fragment.onTabSelected();
                        }
                    } else if (position == 3) {
                        AnnouncementsRDFragment fragment = (AnnouncementsRDFragment) (pagerAdapter.instantiateItem(mPager, 3));
                        if (fragment != null) {
                            fragment.onTabSelected();
                        }
                    }
                }
                // The toolbar is refreshed after each selection whichever page it lands on.
                activity.refreshToolbar();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // An analytics event is logged only when the pager has settled (idle) on a
                // position different from the last one logged. The event names follow the same
                // four-page or six-page mapping as the tabs.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (mPager.getCurrentItem() != loggedPage) {
                        loggedPage = mPager.getCurrentItem();
                        // currentPage is kept in step with the settled page, so the referral leave
                        // check in onPageSelected compares against where the pager actually
                        // stopped.
                        currentPage = loggedPage;
                        // Example: settling on position 2 logs referral_tab with the referral flag
                        // on, or surveys_tab with it off.
                        if (showReferralOption) {
                            if (currentPage == 0) {
                                AnalyticsLogger.logSimpleEvent(context, "store_tab");
                            } else if (currentPage == 1) {
                                AnalyticsLogger.logSimpleEvent(context, "trading_points_tab");
                            } else if (currentPage == 2) {
                                AnalyticsLogger.logSimpleEvent(context, "referral_tab");
                            } else if (currentPage == 3) {
                                AnalyticsLogger.logSimpleEvent(context, "other_apps_tab");
                            } else if (currentPage == 4) {
                                AnalyticsLogger.logSimpleEvent(context, "surveys_tab");
                            } else if (currentPage == 5) {
                                AnalyticsLogger.logSimpleEvent(context, "announcements_tab");
                            }
                        } else {
                            if (currentPage == 0) {
                                AnalyticsLogger.logSimpleEvent(context, "store_tab");
                            } else if (currentPage == 1) {
                                AnalyticsLogger.logSimpleEvent(context, "other_apps_tab");
                            } else if (currentPage == 2) {
                                AnalyticsLogger.logSimpleEvent(context, "surveys_tab");
                            } else if (currentPage == 3) {
                                AnalyticsLogger.logSimpleEvent(context, "announcements_tab");
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Updates the item badges
     */
    @Override
    public void updateBadges(boolean showReferralBadge, boolean showTokenBadge, boolean showReferralTabBadge, boolean showOtherAppsBadge, boolean showAnnouncementsBadge, boolean showSurveysBadge) {
        // Updates the referral option
        if (showReferralBadge) {
            // These views are used without null checks, so the presenter must call this between
            // onCreateView and onDestroy; with every flag false all six badges are gone.
            mReferralBadgeContainer.setVisibility(View.VISIBLE);
        } else {
            mReferralBadgeContainer.setVisibility(View.GONE);
        }

        // Updates the store badge
        if (showTokenBadge) {
            // The token flag drives the store tab's badge.
            mStoreBadge.setVisibility(View.VISIBLE);
        } else {
            mStoreBadge.setVisibility(View.GONE);
        }

        // Updates the referral tab option
        if (showReferralTabBadge) {
            // This tab badge is separate from the drawer referral badge container set above.
            mReferralBadge.setVisibility(View.VISIBLE);
        } else {
            mReferralBadge.setVisibility(View.GONE);
        }

        // Updates the other apps badge
        if (showOtherAppsBadge) {
            mOtherAppsBadge.setVisibility(View.VISIBLE);
        } else {
            mOtherAppsBadge.setVisibility(View.GONE);
        }

        // Updates the announcements badge
        if (showAnnouncementsBadge) {
            // Announcements and surveys are applied in the same show-or-gone way, each from its
            // own flag.
            mAnnouncementsBadge.setVisibility(View.VISIBLE);
        } else {
            mAnnouncementsBadge.setVisibility(View.GONE);
        }

        // Updates the surveys badge
        if (showSurveysBadge) {
            mSurveysBadge.setVisibility(View.VISIBLE);
        } else {
            mSurveysBadge.setVisibility(View.GONE);
        }
    }
}
