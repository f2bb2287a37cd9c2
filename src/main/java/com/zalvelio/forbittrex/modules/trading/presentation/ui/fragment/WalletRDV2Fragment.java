/*
 * Wallet screen that serves as the view for WalletPresenter and can also be shown as a
 * bottom-sheet dialog. User actions (toolbar items, swipe refresh, tab picks, popup menu choices,
 * clicks bound through ButterKnife) are forwarded to the presenter. The presenter calls back
 * through the NavigationListener overrides to change view visibility, fill the header totals and
 * put a new adapter into the shared wallet list. The lifecycle order matters: views are bound in
 * onCreateView, and onActivityCreated reads the arguments, builds the presenter and calls
 * onPresenterCreate. Resume and pause are forwarded to the presenter, and onDestroy releases the
 * presenter before unbinding the views. Amounts are formatted with locale-aware DecimalFormats
 * that round down, and a fiat value of -1 is treated as "no value" and usually shown as N/A.
 */
package com.zalvelio.forbittrex.modules.trading.presentation.ui.fragment;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.MPPointF;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.FuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.GenericBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarginBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.WalletHistoryBackupItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.WalletHistoryItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTNavDrawerInfoItem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import base.BaseDialogFragment;

import app.trading.listener.NavigationListener;

import app.positions.presenter.WalletPresenter;

import openpositions.ui.FuturesBalanceAdapter;
import openpositions.ui.WalletBackupAdapter;
import openpositions.ui.MarginBalanceAdapter;
import openpositions.ui.MarginDebtAdapter;
import openpositions.ui.GenericBalanceAdapter;
import openpositions.ui.MarginCoinAdapter;

import app.util.AppConstants;
import app.util.StringResources;
import app.util.FormatUtils;
import app.util.AccountSections;
import app.util.NavDrawerHelper;
import app.util.DialogUtils;

import app.security.PieValueFormatter;

import settings.AccountManager;

public class WalletRDV2Fragment extends BaseDialogFragment implements NavigationListener {

    /**
     * Holds the binding returned by ButterKnife.bind in onCreateView; onDestroy calls unbind on it
     * after the presenter has been destroyed.
     */
    private Unbinder unbinder;

    /**
     * Bound container view; nothing in this class reads it after binding.
     */
    @BindView(R.id.mainContainerView)
    View mMainContainerView;

    @BindView(R.id.swipe_refresh_layout) SwipeRefreshLayout mSwipeRefreshLayout;
    @BindView(R.id.navView) NavigationView mNavigationView;

    @BindView(R.id.titleLabel) TextView mTitleLabel;
    @BindView(R.id.receivePaymentsText) TextView mReceivePaymentsText;
    @BindView(R.id.accountTitle) @Nullable TextView mAccountTitle;
    @BindView(R.id.aliasLabel) TextView mAliasLabel;
    /**
     * Drawer that onQuit opens from the right edge and that the nav-drawer helper calls receive
     * along with mNavigationView.
     */
    @BindView(R.id.drawerLayout) DrawerLayout mDrawerLayout;
    @BindView(R.id.connectExchangeView) ViewGroup mConnectExchangeView;
    @BindView(R.id.connectText) TextView mConnectText;
    @BindView(R.id.menuButton) ImageView mMenuButton;
    @BindView(R.id.transferButton) ImageView mTransferButton;
    @BindView(R.id.logoView) ViewGroup mLogoView;
    @BindView(R.id.backButton) ImageView mBackButton;
    @BindView(R.id.virtualWalletLabel) TextView mVirtualWalletLabel;

    /**
     * Trading-mode tabs, filled by onTitleChanged from AccountSections.accountTypes.
     */
    @BindView(R.id.tradingModeTabLayout)
    TabLayout mTradingModeTabLayout;

    /**
     * Wallet-type tabs, filled by onNavListUpdated from the list the presenter passes in.
     */
    @BindView(R.id.walletTypeTabLayout)
    TabLayout mWalletTypeTabLayout;

    @BindView(R.id.headerView) ViewGroup mHeaderView;
    @BindView(R.id.selectTradingModeViewCont) ViewGroup mSelectTradingModeViewCont;
    @BindView(R.id.selectWalletTypeViewCont) ViewGroup mSelectWalletTypeViewCont;
    @BindView(R.id.optionsButton) FloatingActionButton mOptionsButton;

    @BindView(R.id.fiatBalance) TextView mFiatBalance;
    @BindView(R.id.fiatBalanceSymbol) TextView mFiatBalanceSymbol;
    @BindView(R.id.btcBalance) TextView mBtcBalance;
    @BindView(R.id.btcSymbol) TextView mBtcSymbol;
    @BindView(R.id.usdtSymbol) TextView mUsdtSymbol;

    @BindView(R.id.btcIncrementView) ViewGroup mBtcIncrementView;
    @BindView(R.id.btcBalanceIncrement) TextView mBtcBalanceIncrement;
    @BindView(R.id.btcSymbolIncrement) ImageView mBtcSymbolIncrement;
    @BindView(R.id.sinceBTCIncrement) TextView mSinceBTCIncrement;

    /**
     * One RecyclerView shared by every balance mode. Each balance callback installs its own
     * adapter type here, so whichever callback ran last decides what the list shows.
     */
    @BindView(R.id.walletRecyclerView) RecyclerView mWalletRecyclerView;
    @BindView(R.id.walletTypeContainer) ViewGroup mWalletTypeContainer;

    @BindView(R.id.walletHistoryContainer) ViewGroup mWalletHistoryContainer;
    @BindView(R.id.walletHistoryReducedChartView) ViewGroup mWalletHistoryReducedChartView;
    /**
     * Small history chart. onRowLongClick makes it non-interactive and onSectionsLoaded fills it
     * with two lines.
     */
    @BindView(R.id.walletHistoryReducedChart) LineChart mWalletHistoryReducedChart;

    @BindView(R.id.walletHistoryLastIncrementView) ViewGroup mWalletHistoryLastIncrementView;
    @BindView(R.id.walletHistoryLastIncrementValue) TextView mWalletHistoryLastIncrementValue;
    @BindView(R.id.walletHistoryLastIncrementValueFiat) TextView mWalletHistoryLastIncrementValueFiat;

    @BindView(R.id.walletHistoryAllTimeIncrementView) ViewGroup mWalletHistoryAllTimeIncrementView;
    @BindView(R.id.walletHistoryAllTimeIncrementValue) TextView mWalletHistoryAllTimeIncrementValue;
    @BindView(R.id.walletHistoryAllTimeIncrementValueFiat) TextView mWalletHistoryAllTimeIncrementValueFiat;

    @BindView(R.id.walletHistoryNotEnoughDataView) ViewGroup mWalletHistoryNotEnoughDataView;
    @BindView(R.id.walletHistoryErrorView) ViewGroup mWalletHistoryErrorView;
    @BindView(R.id.walletHistoryNotEnabledView) ViewGroup mWalletHistoryNotEnabledView;
    @BindView(R.id.walletHistoryErrorLabel) TextView mWalletHistoryErrorLabel;

    @BindView(R.id.marginHeaderView) ViewGroup mMarginHeaderView;
    @BindView(R.id.totalSymbolSelector) ViewGroup mTotalSymbolSelector;
    @BindView(R.id.totalSymbolLabel) TextView mTotalSymbolLabel;

    @BindView(R.id.riskView) ViewGroup mRiskView;
    @BindView(R.id.riskLabel) TextView mRiskLabel;
    @BindView(R.id.riskValueLabel) TextView mRiskValueLabel;
    @BindView(R.id.riskStatusLabel) TextView mRiskStatusLabel;

    @BindView(R.id.accountEquityView) ViewGroup mAccountEquityView;
    @BindView(R.id.accountEquityValueLabel) TextView mAccountEquityValueLabel;
    @BindView(R.id.accountEquityFiatValueLabel) TextView mAccountEquityFiatValueLabel;

    @BindView(R.id.totalDebtValueLabel) TextView mTotalDebtValueLabel;
    @BindView(R.id.totalDebtFiatValueLabel) TextView mTotalDebtFiatValueLabel;

    @BindView(R.id.maintenanceMarginValueLabel) TextView mMaintenanceMarginValueLabel;
    @BindView(R.id.maintenanceMarginFiatValueLabel) TextView mMaintenanceMarginFiatValueLabel;

    @BindView(R.id.walletFuturesModeContainer) ViewGroup mWalletFuturesModeContainer;

    @BindView(R.id.marginUsedFiatValueLabel) TextView mMarginUsedFiatValueLabel;
    @BindView(R.id.unrealizedPNLFiatValueLabel) TextView mUnrealizedPNLFiatValueLabel;
    @BindView(R.id.walletBalanceFiatValueLabel) TextView mWalletBalanceFiatValueLabel;

    @BindView(R.id.marginUsedValueLabel) TextView mMarginUsedValueLabel;
    @BindView(R.id.unrealizedPNLValueLabel) TextView mUnrealizedPNLValueLabel;
    @BindView(R.id.walletBalanceValueLabel) TextView mWalletBalanceValueLabel;

    @BindView(R.id.marginUsedLabel) TextView mMarginUsedLabel;
    @BindView(R.id.unrealizedPNLLabel) TextView mUnrealizedPNLLabel;
    @BindView(R.id.walletBalanceLabel) TextView mWalletBalanceLabel;

    @BindView(R.id.maintenanceMarginLabel) TextView mMaintenanceMarginLabel;

    @BindView(R.id.walletPieContainer) ViewGroup mWalletPieContainer;
    @BindView(R.id.walletPieChart) PieChart mWalletPieChart;

    @BindView(R.id.walletValuesContainer) ViewGroup mWalletValuesContainer;
    @BindView(R.id.priceTitleRD) TextView mPriceTitle;
    @BindView(R.id.priceSortIcon) ImageView mPriceSortIcon;
    @BindView(R.id.coinTitleRD) TextView mCoinTitle;
    @BindView(R.id.coinSortIcon) ImageView mCoinSortIcon;
    @BindView(R.id.holdingsSortIcon) ImageView mHoldingsSortIcon;
    @BindView(R.id.holdingsTitleRD) TextView mHoldingsTitle;

    @BindView(R.id.selectedPieCurrencyIcon) ImageView mSelectedPieCurrencyIcon;
    @BindView(R.id.selectedPieAmountValue) TextView mSelectedPieAmountValue;
    @BindView(R.id.selectedPieFiatValue) TextView mSelectedPieFiatValue;

    @BindView(R.id.walletFuturesModeUsdtM) TextView mWalletFuturesModeUsdtM;
    @BindView(R.id.walletFuturesModeCoinM) TextView mWalletFuturesModeCoinM;

    @BindView(R.id.walletTypeAll) TextView mWalletTypeAll;
    @BindView(R.id.walletTypeSplit) TextView mWalletTypeSplit;
    @BindView(R.id.testnetLabel) @Nullable TextView mTestnetLabel;

    @BindView(R.id.futuresHeaderView) ViewGroup mFuturesHeaderView;

    @BindView(R.id.emptyView) ViewGroup mEmptyView;
    @BindView(R.id.empty_text) TextView mEmptyText;
    @BindView(R.id.loadingView) View mLoadingView;
    @BindView(R.id.loadingImage) ImageView mLoadingImage;
    @BindView(R.id.errorView) ViewGroup mErrorView;
    @BindView(R.id.error_text) TextView mErrorText;

    @BindView(R.id.backupView) ViewGroup mBackupView;
    @BindView(R.id.emptyBackupsContainer) ViewGroup mEmptyBackupsContainer;
    @BindView(R.id.backupLoadingView) View mBackupLoadingView;
    @BindView(R.id.backupLoadingImage) ImageView mBackupLoadingImage;
    @BindView(R.id.backupsRecyclerView) RecyclerView mBackupsRecyclerView;

    /**
     * Created in onActivityCreated and null before that, which is why the refresh paths, setup
     * listeners and some click handlers check it before calling.
     */
    private WalletPresenter presenter;
    /**
     * Cast from getActivity() in onActivityCreated. onCreateOptionsMenu builds the menu only once
     * this is set, and onDrawerItemChanged passes it to the nav-drawer helper.
     */
    private MainRDActivity hostActivity;

    /**
     * The adapter fields keep the last adapter created for each mode. Each non-null balance update
     * builds a fresh adapter, and the null-response branches empty the current one instead by
     * passing an empty list to setBalances. balanceAdapter is shared by the generic, full-nav and
     * futures margin-row callbacks.
     */
    private GenericBalanceAdapter balanceAdapter;
    private WalletBackupAdapter backupAdapter;
    private MarginCoinAdapter coinMAdapter;
    private MarginDebtAdapter debtAdapter;
    private MarginBalanceAdapter marginAdapter;
    private FuturesBalanceAdapter futuresAdapter;

    /**
     * Shared formatter created with the app locale, so the decimal separator follows that locale.
     * onActivityCreated switches it to pattern "0.00" with round-down, so 12.349 becomes "12.34".
     * onFuturesMarginRowChanged uses it for the fiat header.
     */
    DecimalFormat valueFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);

    //menu
    private MenuItem virtualMenuItem;
    /**
     * Set when the menu is inflated. onSetVisible and hidePieMenuItem do nothing while it is still
     * null.
     */
    private MenuItem pieMenuItem;
    /**
     * Comes from the isHidden argument, is updated by onHiddenChanged, and is forced to false when
     * opened from a new trade. The presenter reads it through isHiddenMode, and it also decides
     * whether the options menu is built.
     */
    private boolean hiddenMode;
    /**
     * Passed into each GenericBalanceAdapter this class creates.
     */
    private boolean fromNewTrading = false;
    /**
     * Chooses between the main-section header (menu button and logo) and the sub-screen header,
     * and gates the account title in onNavSelected.
     */
    private boolean mainSection = false;

    /**
     * The pending-icon pair records an updateVirtualIcon call that arrived before the menu
     * existed. onCreateOptionsMenu replays it once with the stored selected state and then clears
     * the flag.
     */
    private boolean pendingVirtualIcon = false;
    private boolean pendingVirtualIconSelected = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the framework does not call onCreateOptionsMenu or onOptionsItemSelected
        // for this fragment.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates the wallet layout through the base class helper. Every @BindView field refers
        // to a view inside this layout, so binding has to follow inflation.
        View view = inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wallet_v2_rd);

        // Binding happens here, before any lifecycle method below touches a bound field. The
        // returned Unbinder is kept so onDestroy can release the views.
        unbinder = ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getDialog() is non-null only when the fragment is shown as a dialog. In that case the
        // sheet is fully expanded and dragging is turned off, so the user cannot swipe it down to
        // collapse or dismiss it. The cast expects the dialog to be a BottomSheetDialog.
        if (getDialog() != null) {
            ((BottomSheetDialog) getDialog()).getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
            ((BottomSheetDialog) getDialog()).getBehavior().setDraggable(false);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Recorded so that isHiddenMode and the next onCreateOptionsMenu see the current
        // visibility.
        hiddenMode = hidden;

        // Becoming visible again triggers a presenter refresh so the balances are current. The
        // null check covers a hidden-state change that arrives before onActivityCreated has
        // created the presenter.
        if (!hidden) {
            if (presenter != null) {
                presenter.refresh();
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host has to be a MainRDActivity; any other activity makes this cast throw
        // ClassCastException.
        hostActivity = (MainRDActivity) getActivity();
        // Applies the app locale before any number or date formatting happens on this screen.
        FormatUtils.applyAppLocale(hostActivity.getBaseContext());

        // The same primary color is passed three times, so the refresh spinner does not cycle
        // through colors.
        mSwipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(context, R.color.colorPrimary), ContextCompat.getColor(context, R.color.colorPrimary), ContextCompat.getColor(context, R.color.colorPrimary));
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The pull-to-refresh spinner is stopped at once, and the actual reload goes
                // through presenter.refresh.
                mSwipeRefreshLayout.setRefreshing(false);
                presenter.refresh();
            }
        });

        Bundle args = getArguments();
        // An empty string is what the presenter receives when no tradingMode argument is supplied.
        String tradingMode = "";

        APICredentials credentials = null;

        if (args != null) {
            // Read without a containsKey check; Bundle.getBoolean returns false when the key is
            // absent.
            hiddenMode = args.getBoolean("isHidden");

            if (args.containsKey("fromNewTrading")) {
                fromNewTrading = args.getBoolean("fromNewTrading", false);
            }

            if (args.containsKey("tradingMode")) {
                // Bundle.getString can still return null here if the key is present but holds a
                // null value.
                tradingMode = args.getString("tradingMode");
            }

            if (args.containsKey("API_CREDENTIALS_EXTRA")) {
                // When present, these credentials go to the presenter and also hide the transfer
                // button further down.
                credentials = args.getParcelable("API_CREDENTIALS_EXTRA");
            }

            if (args.containsKey("IS_MAIN_SECTION")) {
                mainSection = args.getBoolean("IS_MAIN_SECTION");
            }
        }

        // Opened from a new trade, the screen is never hidden; otherwise the isHidden argument
        // holds until onHiddenChanged changes it. onCreateOptionsMenu builds the menu only while
        // it is false.
        if (fromNewTrading) {
            hiddenMode = false;
        }

        // The presenter is built only after all arguments are parsed, because it receives
        // tradingMode and credentials. The fragment is passed in two of the parameter slots, and
        // onPresenterCreate runs immediately after construction.
        presenter = new WalletPresenter(this, context, hostActivity, this, tradingMode, credentials);
        presenter.onPresenterCreate();

        // The shared formatter gets its pattern and rounding here. Any use before
        // onActivityCreated would format with the locale's default pattern instead.
        valueFormat.setRoundingMode(RoundingMode.DOWN);
        valueFormat.applyPattern("0.00");

        // Main section: show the menu button and logo, hide the title and back button. Otherwise:
        // hide the menu button and account title, and leave the title and back button as the
        // layout defines them.
        if (mainSection) {
            mMenuButton.setVisibility(View.VISIBLE);
            mTitleLabel.setVisibility(View.GONE);
            mLogoView.setVisibility(View.VISIBLE);

            mBackButton.setVisibility(View.GONE);
        } else {
            mMenuButton.setVisibility(View.GONE);
            mAccountTitle.setVisibility(View.GONE);
        }

        // With explicit credentials the transfer button starts hidden. onNavOpened can show it
        // again if presenter.canTransfer() allows it.
        if (credentials != null) {
            mTransferButton.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean isHiddenMode() {
        // Lets the presenter read the same hidden flag that gates menu creation.
        return hiddenMode;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Three conditions: hostActivity is null before onActivityCreated, the inflater may be
        // null, and hidden mode skips the menu entirely. When skipped, virtualMenuItem and
        // pieMenuItem keep their earlier values, which are null on the first pass.
        if (hostActivity != null && inflater != null && !hiddenMode) {
            // Removes items contributed by the host or other fragments before this fragment's own
            // menu is inflated.
            menu.clear();
            inflater.inflate(R.menu.wallet_fragment_menu, menu);

            // References are kept so later presenter callbacks can change these items' icons and
            // visibility without searching the menu again.
            this.virtualMenuItem = menu.findItem(R.id.virtual);
            this.pieMenuItem = menu.findItem(R.id.pie_chart);

            // Applies an icon state requested while no menu existed. The flag is cleared so the
            // replay happens only once.
            if (pendingVirtualIcon) {
                updateVirtualIcon(pendingVirtualIconSelected);
                pendingVirtualIcon = false;
            }

            // The presenter reapplies its menu state (virtual and pie icons) each time the menu is
            // rebuilt.
            if (this.presenter != null) {
                presenter.refreshMenuState();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each known item forwards to the presenter and returns true to consume the event. Unknown
        // ids return false so the host can handle them.
        switch (item.getItemId()) {
            case R.id.refresh_wallet:
                this.presenter.refresh();
                return true;
            case R.id.virtual:
                this.presenter.toggleVirtualMode();
                return true;
            case R.id.pie_chart:
                this.presenter.onPieChartToggled();
                return true;
        }

        return false;
    }

    /**
     * Makes the virtual item visible and sets its on or off icon, tinted white. If the menu has
     * not been inflated yet, the request is stored for onCreateOptionsMenu to replay.
     */
    public void updateVirtualIcon(boolean selected) {
        if (virtualMenuItem != null) {
            virtualMenuItem.setVisible(true);

            if (selected) {
                Drawable needsRefreshIcon = ContextCompat.getDrawable(context, R.drawable.icn_virtual_on);
                int color = getResources().getColor(R.color.white);
                Drawable wrapped = DrawableCompat.wrap(needsRefreshIcon);
                DrawableCompat.setTint(wrapped, color);
                virtualMenuItem.setIcon(needsRefreshIcon);
            } else {
                Drawable needsRefreshIcon = ContextCompat.getDrawable(context, R.drawable.icn_virtual_off);
                // Alpha ranges from 0 to 255, so 125 draws the off icon at roughly 49% opacity,
                // making the off state look dimmed next to the on icon.
                needsRefreshIcon.setAlpha(125);
                int color = getResources().getColor(R.color.white);
                Drawable wrapped = DrawableCompat.wrap(needsRefreshIcon);
                DrawableCompat.setTint(wrapped, color);
                virtualMenuItem.setIcon(needsRefreshIcon);
            }
        } else {
            // Only the latest request is kept; a second call before the menu exists overwrites the
            // stored selected value.
            pendingVirtualIcon = true;
            pendingVirtualIconSelected = selected;
        }
    }

    /**
     * Public entry point for other screens to trigger a reload. It does nothing until
     * onActivityCreated has created the presenter.
     */
    public void refreshWallet() {
        if (presenter != null) {
            presenter.refresh();
        }
    }

    @Override
    public void onSaveState() {
        if (virtualMenuItem != null) {
            virtualMenuItem.setVisible(false);
        }
    }

    @Override
    public void hidePieMenuItem() {
        if (pieMenuItem != null) {
            pieMenuItem.setVisible(false);
        }
    }

    @Override
    public void onRestoreState() {
        if (mWalletPieContainer != null) {
            mWalletPieContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRefreshPrices() {
        if (mWalletHistoryErrorView != null) {
            mWalletHistoryErrorView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSelect() {
        if (mOptionsButton != null) {
            mOptionsButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onShowMargin() {
        if (mWalletTypeContainer != null) {
            mWalletTypeContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void showMarginLayout() {
        if (mOptionsButton != null) {
            mOptionsButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showWalletHistoryContainer() {
        if (mWalletHistoryContainer != null) {
            mWalletHistoryContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDisableSort() {
        if (mBackupView != null) {
            mBackupView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void close() {
        dismiss();
    }

    @Override
    public void setupView(String alias, String title, boolean hideMenu, boolean showReceivePayments) {
        // The alias is shown in parentheses only when non-empty; for example, alias "main" is
        // shown as "(main)", and an empty alias leaves the label unchanged.
        if (FormatUtils.isNotEmpty(alias)) {
            mAliasLabel.setText("(" + alias + ")");
        }

        // Holdings-descending is the sort icon shown at setup, before onCoinsLoaded reports the
        // actual order.
        mHoldingsSortIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sort_down));
        // An empty no-data text keeps the reduced chart blank instead of drawing the library's
        // default message while there is no history.
        mWalletHistoryReducedChart.setNoDataText("");

        // hideMenu can only hide the menu button; passing false keeps whatever visibility
        // onActivityCreated set.
        if (hideMenu) {
            mMenuButton.setVisibility(View.GONE);
        }

        // The prompt is built from a string resource with the exchange name filled in; tapping the
        // view forwards to the presenter once it exists.
        mConnectText.setText(StringResources.getString(R.string.press_to_connect_exchange_account, "Bitget"));
        mConnectExchangeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (presenter != null) {
                    presenter.onConnectExchangeClicked();
                }
            }
        });

        // Receive-payments text visibility follows the flag directly in both directions.
        if (showReceivePayments) {
            mReceivePaymentsText.setVisibility(View.VISIBLE);
        } else {
            mReceivePaymentsText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onHideAll() {
        // Wrapping the context applies PopupMenuStyle to the popup without changing the fragment's
        // own theme.
        ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.PopupMenuStyle);
        PopupMenu popup = new PopupMenu(ctw, mOptionsButton);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.wallet_history:
                        WalletRDV2Fragment.this.presenter.openWalletHistory();
                        return true;
                    case R.id.borrow:
                        // The borrow entry calls canBorrowAction, which is a different method from
                        // the canBorrow check used below to decide visibility.
                        WalletRDV2Fragment.this.presenter.canBorrowAction();
                        return true;
                    case R.id.repay:
                        WalletRDV2Fragment.this.presenter.repay();
                        return true;
                    case R.id.transfer:
                        WalletRDV2Fragment.this.presenter.transfer();
                        return true;
                }
                return false;
            }
        });

        // The click listener is attached before inflating; only the ids listed in the switch do
        // anything, and any other id returns false.
        popup.inflate(R.menu.margin_wallet_options_menu);

        // Each findItem result is null-checked, so an id missing from the menu resource is skipped
        // rather than crashing.
        MenuItem historyMenuItem = popup.getMenu().findItem(R.id.wallet_history);
        if (historyMenuItem != null) {
            historyMenuItem.setVisible(false);
        }

        MenuItem borrowMenuItem = popup.getMenu().findItem(R.id.borrow);
        if (borrowMenuItem != null) {
            if (presenter.canBorrow()) {
                borrowMenuItem.setVisible(true);
            } else {
                borrowMenuItem.setVisible(false);
            }
        }

        MenuItem repayMenuItem = popup.getMenu().findItem(R.id.repay);
        if (repayMenuItem != null) {
            if (presenter.canRepay()) {
                repayMenuItem.setVisible(true);
            } else {
                repayMenuItem.setVisible(false);
            }
        }

        MenuItem transferMenuItem = popup.getMenu().findItem(R.id.transfer);
        if (transferMenuItem != null) {
            if (presenter.canTransfer()) {
                transferMenuItem.setVisible(true);
            } else {
                transferMenuItem.setVisible(false);
            }
        }

        popup.show();
    }

    @Override
    public void onRefreshAll() {
        ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.PopupMenuStyle);
        PopupMenu popup = new PopupMenu(ctw, mOptionsButton);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.wallet_history:
                        WalletRDV2Fragment.this.presenter.openWalletHistory();
                        return true;
                    case R.id.transfer:
                        WalletRDV2Fragment.this.presenter.transfer();
                        return true;
                }
                return false;
            }
        });

        popup.inflate(R.menu.exchange_wallet_options_menu);

        MenuItem historyMenuItem = popup.getMenu().findItem(R.id.wallet_history);
        if (historyMenuItem != null) {
            if (presenter.canOpenWalletHistory()) {
                historyMenuItem.setVisible(true);
            } else {
                historyMenuItem.setVisible(false);
            }
        }

        MenuItem transferMenuItem = popup.getMenu().findItem(R.id.transfer);
        if (transferMenuItem != null) {
            if (presenter.canTransfer()) {
                transferMenuItem.setVisible(true);
            } else {
                transferMenuItem.setVisible(false);
            }
        }

        popup.show();
    }

    @Override
    public void onHide() {
        ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.PopupMenuStyle);
        PopupMenu popup = new PopupMenu(ctw, mOptionsButton);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.wallet_history:
                        WalletRDV2Fragment.this.presenter.openWalletHistory();
                        return true;
                    case R.id.transfer:
                        WalletRDV2Fragment.this.presenter.transfer();
                        return true;
                }
                return false;
            }
        });

        popup.inflate(R.menu.futures_wallet_options_menu);

        MenuItem historyMenuItem = popup.getMenu().findItem(R.id.wallet_history);
        if (historyMenuItem != null) {
            if (presenter.canOpenWalletHistory()) {
                historyMenuItem.setVisible(true);
            } else {
                historyMenuItem.setVisible(false);
            }
        }

        MenuItem transferMenuItem = popup.getMenu().findItem(R.id.transfer);
        if (transferMenuItem != null) {
            if (presenter.canTransfer()) {
                transferMenuItem.setVisible(true);
            } else {
                transferMenuItem.setVisible(false);
            }
        }

        popup.show();
    }

    @Override
    public void showFuturesCoinMOptionsMenu() {
        ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.PopupMenuStyle);
        PopupMenu popup = new PopupMenu(ctw, mOptionsButton);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.wallet_history:
                        WalletRDV2Fragment.this.presenter.openWalletHistory();
                        return true;
                    case R.id.transfer:
                        WalletRDV2Fragment.this.presenter.transfer();
                        return true;
                }
                return false;
            }
        });

        popup.inflate(R.menu.futures_coin_m_wallet_options_menu);

        MenuItem historyMenuItem = popup.getMenu().findItem(R.id.wallet_history);
        if (historyMenuItem != null) {
            if (presenter.canOpenWalletHistory()) {
                historyMenuItem.setVisible(true);
            } else {
                historyMenuItem.setVisible(false);
            }
        }

        MenuItem transferMenuItem = popup.getMenu().findItem(R.id.transfer);
        if (transferMenuItem != null) {
            if (presenter.canTransfer()) {
                transferMenuItem.setVisible(true);
            } else {
                transferMenuItem.setVisible(false);
            }
        }

        popup.show();
    }

    @Override
    public void onDestroy() {
        // Presenter teardown runs before unbind, so any view call the presenter makes while being
        // destroyed still finds bound views.
        super.onDestroy();

        if (presenter != null) {
            presenter.onPresenterDestroy();
        }

        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    @Override
    public void hideLoading() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showLoading() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume2() {
        if (mBackupLoadingView != null) {
            mBackupLoadingView.setVisibility(View.VISIBLE);
            Glide.with(context).asGif().load(R.raw.loading).into(mBackupLoadingImage);
        }
    }

    @Override
    public void onPause2() {
        ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.PopupMenuStyle);
        PopupMenu popup = new PopupMenu(ctw, mOptionsButton);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.show_wallet_history:
                        presenter.showWalletHistory();
                        return true;
                    case R.id.enable_wallet_history:
                        presenter.enableWalletHistory();
                        return true;
                    case R.id.disable_wallet_history:
                        presenter.disableWalletHistory();
                        return true;
                    case R.id.reset_wallet_history:
                        presenter.resetWalletHistory();
                        return true;
                    case R.id.restore_wallet_history:
                        presenter.restoreWalletHistory();
                        return true;
                    case R.id.tutorial_wallet_history:
                        presenter.openWalletHistoryTutorial();
                        return true;
                }
                return false;
            }
        });

        popup.inflate(R.menu.wallet_history_options_menu);

        // Enable and disable are checked separately, so the presenter decides whether one, both or
        // neither appear.
        MenuItem enableHistoryMenutItem = popup.getMenu().findItem(R.id.enable_wallet_history);
        if (enableHistoryMenutItem != null) {
            if (presenter.canEnableWalletHistory()) {
                enableHistoryMenutItem.setVisible(true);
            } else {
                enableHistoryMenutItem.setVisible(false);
            }
        }

        MenuItem disableHistoryMenutItem = popup.getMenu().findItem(R.id.disable_wallet_history);
        if (disableHistoryMenutItem != null) {
            if (presenter.canDisableWalletHistory()) {
                disableHistoryMenutItem.setVisible(true);
            } else {
                disableHistoryMenutItem.setVisible(false);
            }
        }

        MenuItem showHistoryMenutItem = popup.getMenu().findItem(R.id.show_wallet_history);
        if (showHistoryMenutItem != null) {
            if (presenter.canShowWalletHistory()) {
                showHistoryMenutItem.setVisible(true);
            } else {
                showHistoryMenutItem.setVisible(false);
            }
        }

        MenuItem resetHistoryMenutItem = popup.getMenu().findItem(R.id.reset_wallet_history);
        if (resetHistoryMenutItem != null) {
            if (presenter.canResetWalletHistory()) {
                resetHistoryMenutItem.setVisible(true);
            } else {
                resetHistoryMenutItem.setVisible(false);
            }
        }

        MenuItem restoreHistoryMenutItem = popup.getMenu().findItem(R.id.restore_wallet_history);
        if (restoreHistoryMenutItem != null) {
            if (presenter.canRestoreWalletHistory()) {
                restoreHistoryMenutItem.setVisible(true);
            } else {
                restoreHistoryMenutItem.setVisible(false);
            }
        }

        popup.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // No null check is needed because the framework runs onActivityCreated, which creates the
        // presenter, before onResume.
        presenter.onPresenterResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.onPresenterPause();
    }

    @Override
    public void onRetry() {
        if (mWalletPieContainer != null) {
            mWalletPieContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onError(String message) {

        // Only mErrorText is checked, but mErrorView is bound from the same layout in the same
        // call, so both are present together.
        if (mErrorText != null) {
            mErrorText.setText(message);
            mErrorView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onFinish() {
        // Hides the error view and also clears its text, so a later onError starts from a blank
        // message.
        if (mErrorView != null) {
            mErrorView.setVisibility(View.GONE);
            mErrorText.setText("");
        }
    }

    @Override
    public void onEmptyState() {
        if (mWalletHistoryContainer != null) {
            mWalletHistoryContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMessage(String message) {
        if (mEmptyText != null) {
            mEmptyText.setText(message);
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onShow() {
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.GONE);
            // The selectors show at each load; the presenter hides those the mode doesn't use.
            mWalletFuturesModeContainer.setVisibility(View.VISIBLE);
            mWalletTypeContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onWarning(String warningMessage) {
        // Shows a warning dialog; confirming it calls presenter.onWarningAcknowledged so the
        // presenter can continue.
        DialogUtils.showMessageDialog(context, context.getString(R.string.attention), warningMessage, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                presenter.onWarningAcknowledged();
            }
        });
    }

    @Override
    public void onQuit() {
        // Gravity.RIGHT opens the drawer attached to the right edge.
        mDrawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onNavSelected(String label, boolean isTestnet) {
        if (mAccountTitle != null) {
            if (mainSection) {
                mAccountTitle.setVisibility(View.VISIBLE);

                if (FormatUtils.isNotEmpty(label)) {
                    mAccountTitle.setText(label);

                    if (isTestnet) {
                        mTestnetLabel.setVisibility(View.VISIBLE);
                    } else {
                        mTestnetLabel.setVisibility(View.GONE);
                    }
                } else {
                    mAccountTitle.setVisibility(View.GONE);
                    mAccountTitle.setText("");
                    mTestnetLabel.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onNavReady() {
        if (mConnectExchangeView != null) {
            mConnectExchangeView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNavListUpdated(ArrayList<AppConstants.ExtraType> walletTypes) {

        if (mSelectWalletTypeViewCont != null) {
            mSelectWalletTypeViewCont.setVisibility(View.VISIBLE);

            // Tabs are added before the listener is registered. That way, the first tab being
            // selected automatically by addTab does not call onWalletTypeSelected.
            for (AppConstants.ExtraType type : walletTypes) {
                mWalletTypeTabLayout.addTab(mWalletTypeTabLayout.newTab().setText(FormatUtils.walletLabel(type, false)));
            }

            try {
                mWalletTypeTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        // walletTypes is captured by the listener; a selection reports the entry
                        // at the tab's index.
                        presenter.onWalletTypeSelected(walletTypes.get(tab.getPosition()));
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {

                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {

                    }
                });

            } catch (Exception e) { }

        }
    }


    @Override
    public void onTitleChanged(String exchangeId) {
        // A list copy of the constant array is used so indexOf and get can map between tab
        // positions and type strings.
        ArrayList<String> accountTypes = new ArrayList<String>(Arrays.asList(AccountSections.accountTypes));

        for (String type : accountTypes) {
            mTradingModeTabLayout.addTab(mTradingModeTabLayout.newTab().setText(FormatUtils.getMarketTypeLabel(type, false)));
        }

        try {
            // For example, with types [a, b, c] and exchangeId "b", index 1 is selected. An id not
            // in the list gives -1 and leaves the first tab selected by default.
            int index = accountTypes.indexOf(exchangeId);
            if (index != -1) {
                // Selecting before the listener exists keeps the initial selection from reaching
                // onTradingModeSelected; only later user choices reach the presenter.
                mTradingModeTabLayout.getTabAt(index).select();
            }

            mTradingModeTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    presenter.onTradingModeSelected(accountTypes.get(tab.getPosition()));
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });

        } catch (Exception e) { }
    }

    @Override
    public void onShowAll() {

        if (mBtcBalance != null) {
            mBtcBalance.setText("0.00");
            mFiatBalance.setText("");
            mFiatBalanceSymbol.setText("");

            mMarginHeaderView.setVisibility(View.GONE);
            mFuturesHeaderView.setVisibility(View.GONE);
            mRiskView.setVisibility(View.GONE);
            mBtcIncrementView.setVisibility(View.GONE);
            mSinceBTCIncrement.setVisibility(View.GONE);

            if (balanceAdapter != null) {
                balanceAdapter.clear();
            }

            // Reuses onSelect to hide the options button.
            onSelect();
        }

    }

    @Override
    public void onShowTotals() {
        if (mWalletValuesContainer != null) {
            mWalletValuesContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onShowDetailsPanel() {
        mWalletHistoryReducedChart.clear();

        mWalletHistoryLastIncrementValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.textPrimaryColor));
        mWalletHistoryLastIncrementValue.setText("0.00");
        mWalletHistoryLastIncrementValueFiat.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.textPrimaryColor));
        mWalletHistoryLastIncrementValueFiat.setText("");

        mWalletHistoryAllTimeIncrementValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.textPrimaryColor));
        mWalletHistoryAllTimeIncrementValue.setText("0.00");
        mWalletHistoryAllTimeIncrementValueFiat.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.textPrimaryColor));
        mWalletHistoryAllTimeIncrementValueFiat.setText("");
    }

    @Override
    public void onHideDetailsPanel() {
        if (mWalletHistoryNotEnabledView != null) {
            mWalletHistoryNotEnabledView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onHideHistory() {
        if (mWalletRecyclerView != null) {
            mWalletRecyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onHideEmpty() {
        if (mWalletRecyclerView != null) {
            mWalletRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onOpenFilters() {
        if (mBackupView != null) {
            mBackupView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCloseFilters() {
        if (mWalletHistoryAllTimeIncrementView != null) {
            mWalletHistoryAllTimeIncrementView.setAlpha(1.0f);
        }
    }

    @Override
    public void onClearDisplay() {
        if (mWalletHistoryErrorView != null) {
            mWalletHistoryErrorView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRefreshFutures() {
        DialogUtils.showMessageDialog(context, context.getString(R.string.attention),
            context.getString(R.string.wallet_history_start_tracking_confirmation), new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                WalletRDV2Fragment.this.presenter.onStartTrackingConfirmed();
            }
        });
    }

    @Override
    public void onRefreshMargin() {

        if (mWalletValuesContainer != null) {
            mWalletValuesContainer.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onShowHistory() {
        if (mWalletHistoryNotEnoughDataView != null) {
            mWalletHistoryNotEnoughDataView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onShowChart() {
        DialogUtils.showMessageDialog(context, context.getString(R.string.attention), context.getString(R.string.wallet_history_reset_confirmation), new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                presenter.onResetConfirmed();
            }
        });
    }

    @Override
    public void onHideChart() {
        if (mWalletHistoryLastIncrementView != null) {
            mWalletHistoryLastIncrementView.setAlpha(1.0f);
        }
    }

    @Override
    public void onShowCurrencies() {
        if (mWalletHistoryAllTimeIncrementView != null) {
            mWalletHistoryAllTimeIncrementView.setAlpha(0.0f);
        }
    }

    @Override
    public void onSortNav() {
        if (mWalletHistoryNotEnabledView != null) {
            mWalletHistoryNotEnabledView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNavFilter(String value) {
        if (mWalletHistoryErrorView != null) {
            mWalletHistoryErrorView.setVisibility(View.VISIBLE);
            mWalletHistoryErrorLabel.setText(value);
        }
    }

    @Override
    public void onCollapseRows() {
        if (mWalletHistoryLastIncrementView != null) {
            mWalletHistoryLastIncrementView.setAlpha(0.0f);
        }
    }

    @Override
    public void onCollapsePanel() {
        if (mWalletHistoryReducedChartView != null) {
            mWalletHistoryReducedChartView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onShowLoader() {

        ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.PopupMenuStyle);
        PopupMenu popup = new PopupMenu(ctw, mOptionsButton);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.wallet_history:
                        WalletRDV2Fragment.this.presenter.openWalletHistory();
                        return true;
                    case R.id.borrow:
                        WalletRDV2Fragment.this.presenter.canBorrowAction();
                        return true;
                    case R.id.repay:
                        WalletRDV2Fragment.this.presenter.repay();
                        return true;
                    case R.id.transfer:
                        WalletRDV2Fragment.this.presenter.transfer();
                        return true;
                }
                return false;
            }
        });

        popup.inflate(R.menu.margin_wallet_options_menu);

        MenuItem historyMenuItem = popup.getMenu().findItem(R.id.wallet_history);
        if (historyMenuItem != null) {
            if (presenter.canOpenWalletHistory()) {
                historyMenuItem.setVisible(true);
            } else {
                historyMenuItem.setVisible(false);
            }
        }

        MenuItem borrowMenuItem = popup.getMenu().findItem(R.id.borrow);
        if (borrowMenuItem != null) {
            if (presenter.canBorrow()) {
                borrowMenuItem.setVisible(true);
            } else {
                borrowMenuItem.setVisible(false);
            }
        }

        MenuItem repayMenuItem = popup.getMenu().findItem(R.id.repay);
        if (repayMenuItem != null) {
            if (presenter.canRepay()) {
                repayMenuItem.setVisible(true);
            } else {
                repayMenuItem.setVisible(false);
            }
        }

        MenuItem transferMenuItem = popup.getMenu().findItem(R.id.transfer);
        if (transferMenuItem != null) {
            if (presenter.canTransfer()) {
                transferMenuItem.setVisible(true);
            } else {
                transferMenuItem.setVisible(false);
            }
        }

        popup.show();
    }

    @Override
    public void onHideLoader() {
        DialogUtils.showMessageDialog(context, context.getString(R.string.attention),
                context.getString(R.string.virtual_wallet_clone_error_api_keys_message),
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                    }
                });
    }

    @Override
    public void onOpenMenu() {
        if (mBackupLoadingView != null) {
            mBackupLoadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCloseMenu() {
        if (mEmptyBackupsContainer != null) {
            mEmptyBackupsContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDetailsClosed() {
        if (mEmptyBackupsContainer != null) {
            mEmptyBackupsContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDrawerItemAdded(KTNavDrawerInfoItem navDrawerItem) {

        if (mNavigationView != null && mDrawerLayout != null && context != null) {

            NavDrawerHelper.actions.addNavItem(mNavigationView,
                    mDrawerLayout,
                    navDrawerItem,
                    context);

        }

    }

    @Override
    public void onDrawerItemChanged(KTNavDrawerInfoItem navDrawerItem) {

        if (mNavigationView != null && mDrawerLayout != null && context != null) {

            NavDrawerHelper.actions.changeNavItem(mNavigationView,
                    mDrawerLayout,
                    navDrawerItem,
                    context,
                    hostActivity,
                    new NavDrawerHelper.NavDrawerCallbacks.NavDrawerListener() {
                        @Override
                        public void onItemAdded() {

                        }

                        @Override
                        public void onItemRemoved() {

                        }

                        @Override
                        public void onItemChanged() {

                        }
                    });
        }

    }

    @Override
    public void onDrawerItemRemoved(KTNavDrawerInfoItem navDrawerItem) {

        if (mNavigationView != null && mDrawerLayout != null && context != null) {

            NavDrawerHelper.actions.removeNavItem(mNavigationView,
                    mDrawerLayout,
                    navDrawerItem,
                    context);

        }

    }

    @Override
    public void onOpenDrawer() {
        if (mSelectTradingModeViewCont != null) {
            mSelectTradingModeViewCont.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCloseDrawer() {
        if (mConnectExchangeView != null) {
            mConnectExchangeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSyncComplete() {
        ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.PopupMenuStyle);
        PopupMenu popup = new PopupMenu(ctw, mOptionsButton);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.reset_wallet:
                        presenter.resetWallet();
                        return true;
                    case R.id.reset_profits:
                        presenter.resetProfits();
                        return true;
                    case R.id.clone_real_wallet:
                        presenter.cloneRealWallet();
                        return true;
                    case R.id.add_coin:
                        presenter.addCoin();
                        return true;
                    case R.id.tutorials:
                        presenter.openTutorials();
                        return true;
                }
                return false;
            }
        });

        popup.inflate(R.menu.virtual_wallet_options_menu);

        popup.show();
    }

    @Override
    public void onStatusChanged(String status) {
        DialogUtils.showMessageDialog(context, context.getString(R.string.attention), status, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                presenter.onStatusAcknowledged();
            }
        });
    }

    @Override
    public void onCoinsLoaded(ArrayList<CurrencyBalanceItem> items, String order) {
        if (mCoinTitle != null) {

            // A "_top_down" order shows sort_down on its column and a "_down_top" order shows
            // sort_up. Any other string leaves all icons unchanged. order must be non-null because
            // equalsIgnoreCase is called on it.
            if (order.equalsIgnoreCase("name_top_down")) {
                mCoinSortIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sort_down));
                mPriceSortIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sort_off));
                mHoldingsSortIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sort_off));

            } else if (order.equalsIgnoreCase("name_down_top")) {
                mCoinSortIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sort_up));
                mPriceSortIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sort_off));
                mHoldingsSortIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sort_off));

            } else if (order.equalsIgnoreCase("holdings_top_down")) {
                mCoinSortIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sort_off));
                mPriceSortIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sort_off));
                mHoldingsSortIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sort_down));

            } else if (order.equalsIgnoreCase("holdings_down_top")) {
                mCoinSortIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sort_off));
                mPriceSortIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sort_off));
                mHoldingsSortIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sort_up));

            } else if (order.equalsIgnoreCase("price_top_down")) {
                mCoinSortIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sort_off));
                mPriceSortIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sort_down));
                mHoldingsSortIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sort_off));

            } else if (order.equalsIgnoreCase("price_down_top")) {
                mCoinSortIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sort_off));
                mPriceSortIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sort_up));
                mHoldingsSortIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sort_off));
            }

            // Only the existing generic adapter receives the items. If the list currently uses a
            // margin or futures adapter, it is not refilled by this call.
            if (balanceAdapter != null) {
                balanceAdapter.setBalances(items);
            }
        }
    }

    @Override
    public void onGenericBalanceUpdated(GenericBalanceResponse info) {
        if (info == null) {
            if (mBtcBalance == null) {
                return;
            }
            mFiatBalance.setText("N/A");
            mBtcBalance.setText("0.00");

            if (balanceAdapter != null) {
                balanceAdapter.clear();
            }
            return;
        }

        if (mBtcBalance != null) {
            // The header total uses the currently selected total value and currency, not the raw
            // total.
            String fiatSymbol = info.getFiatSymbol();
            double fiatAmount = info.getWalletValueInBaseCurrency();
            double totalAmount = info.getSelectedTotalValue();
            String totalSymbol = info.getSelectedWalletTotalCurrency();

            mFiatBalance.setVisibility(View.VISIBLE);
            mFiatBalanceSymbol.setText(fiatSymbol);

            try {
                mFiatBalanceSymbol.setText(fiatSymbol);

                // A fiat amount of -1 is the no-value marker and shows as "N/A"; any formatting
                // failure also falls back to "N/A".
                if (fiatAmount == -1) {
                    mFiatBalance.setText("N/A");
                } else {
                    try {
                        mFiatBalance.setText(FormatUtils.formatPaddedTwoDecimals(fiatAmount));
                    } catch (Exception ignored) {
                        mFiatBalance.setText("N/A");
                    }
                }

                // new BigDecimal(double) keeps the double's exact binary value, so it is first
                // rounded to 10 places. For example, 0.29 is stored as 0.28999999999999998;
                // scaled, it becomes 0.2900000000 and prints "0.29" instead of being cut down to
                // "0.28".
                BigDecimal bigTotalValue = new BigDecimal(totalAmount).setScale(10, RoundingMode.HALF_DOWN);
                DecimalFormat totalFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
                totalFormat.setRoundingMode(RoundingMode.DOWN);

                // BTC totals show 2 to 8 decimals and all others show 2, both rounded down. For
                // example, 0.123456789 shows as "0.12345678" for BTC and as "0.12" otherwise.
                if (FormatUtils.isNotEmpty(totalSymbol)) {
                    if (totalSymbol.equalsIgnoreCase("BTC")) {
                        totalFormat.applyPattern("0.00######");
                    } else {
                        totalFormat.applyPattern("0.00");
                    }
                } else {
                    totalFormat.applyPattern("0.00");
                }

                mBtcBalance.setText(totalFormat.format(bigTotalValue));

            } catch (Exception ignored) {
                // If anything in the block throws, fiat shows "N/A" and the total is blanked, but
                // the list below is still rebuilt.
                mFiatBalance.setText("N/A");
                mBtcBalance.setText("");
            }

            // A new adapter replaces the previous one on every update, and item taps go back to
            // the presenter.
            balanceAdapter = new GenericBalanceAdapter(getActivity(), info.getBalances(), fiatSymbol, fromNewTrading);
            balanceAdapter.setOnItemClickListener(new GenericBalanceAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(CurrencyBalanceItem item) {
                    presenter.onBalanceItemClicked(item);
                }
            });

            // The wallet type goes to both the adapter and the holdings column title.
            balanceAdapter.setWalletType(info.getWalletType());

            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
            mWalletRecyclerView.setLayoutManager(mLayoutManager);
            // setHasFixedSize tells RecyclerView that item changes do not resize the list view
            // itself, so it can skip full layout passes.
            mWalletRecyclerView.setHasFixedSize(true);
            mWalletRecyclerView.setAdapter(balanceAdapter);

            mHoldingsTitle.setText(FormatUtils.walletLabel(info.getWalletType(), false));

            // A selected total currency shows the tappable selector with that label and hides both
            // fixed symbols. With no currency, the fixed "USDT" symbol is shown instead.
            if (FormatUtils.isNotEmpty(totalSymbol)) {
                mBtcSymbol.setVisibility(View.GONE);
                mUsdtSymbol.setVisibility(View.GONE);
                mTotalSymbolSelector.setVisibility(View.VISIBLE);
                mTotalSymbolLabel.setText(totalSymbol);
            } else {
                mBtcSymbol.setVisibility(View.GONE);
                mUsdtSymbol.setVisibility(View.VISIBLE);
                mUsdtSymbol.setText("USDT");
                mTotalSymbolSelector.setVisibility(View.GONE);
            }

            mBtcIncrementView.setVisibility(View.GONE);
            mSinceBTCIncrement.setVisibility(View.GONE);

            // The options button is shown only when the response reports options as available.
            if (info.isOptionsAvailable()) {
                showMarginLayout();
            } else {
                onSelect();
            }

            mMarginHeaderView.setVisibility(View.GONE);
            mFuturesHeaderView.setVisibility(View.GONE);
            mRiskView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onGenericNavUpdated(GenericBalanceResponse info, boolean isFirstValue, String zeroValues) {
        if (mBtcBalance != null && info != null) {
            String fiatSymbol = info.getFiatSymbol();
            double btcAmount = info.getTotalValue();
            double fiatAmount = info.getWalletValueInBaseCurrency();

            mFiatBalance.setVisibility(View.VISIBLE);
            mFiatBalanceSymbol.setText(fiatSymbol);

            try {
                mFiatBalanceSymbol.setText(fiatSymbol);

                if (fiatAmount == -1) {
                    mFiatBalance.setText("N/A");
                } else {
                    try {
                        // Same scale-then-truncate steps as the header total: 10 places HALF_DOWN
                        // first, then "0.00" rounding down.
                        BigDecimal bigFiatValue = new BigDecimal(fiatAmount).setScale(10, RoundingMode.HALF_DOWN);
                        DecimalFormat fiatFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
                        fiatFormat.setRoundingMode(RoundingMode.DOWN);
                        fiatFormat.applyPattern("0.00");
                        mFiatBalance.setText(fiatFormat.format(bigFiatValue));

                    } catch (Exception ignored) {
                        mFiatBalance.setText("N/A");
                    }
                }

                BigDecimal bigBTCValue = new BigDecimal(btcAmount).setScale(10, RoundingMode.HALF_DOWN);
                DecimalFormat btcFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
                btcFormat.setRoundingMode(RoundingMode.DOWN);

                // zeroValues "BTC" allows up to 8 decimals; any other value, empty or null, allows
                // 2.
                if (FormatUtils.isNotEmpty(zeroValues)) {
                    if (zeroValues.equalsIgnoreCase("BTC")) {
                        btcFormat.applyPattern("0.00######");
                    } else {
                        btcFormat.applyPattern("0.00");
                    }
                } else {
                    btcFormat.applyPattern("0.00");
                }

                mBtcBalance.setText(btcFormat.format(bigBTCValue));

            } catch (Exception ignored) {
                mFiatBalance.setText("N/A");
                mBtcBalance.setText("");
            }

            balanceAdapter = new GenericBalanceAdapter(getActivity(), info.getBalances(), fiatSymbol, fromNewTrading);
            balanceAdapter.setOnItemClickListener(new GenericBalanceAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(CurrencyBalanceItem item) {
                    presenter.onBalanceItemClicked(item);
                }
            });

            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
            mWalletRecyclerView.setLayoutManager(mLayoutManager);
            mWalletRecyclerView.setHasFixedSize(true);
            mWalletRecyclerView.setAdapter(balanceAdapter);
        }

        // This second check returns when views are not bound. If info was null but views are
        // bound, the symbol and visibility steps below still run.
        if (mBtcBalance == null) {
            return;
        }

        // A non-empty zeroValues shows the total-currency selector with that text. Otherwise the
        // fixed "USDT" symbol is shown.
        if (FormatUtils.isNotEmpty(zeroValues)) {
            mBtcSymbol.setVisibility(View.GONE);
            mUsdtSymbol.setVisibility(View.GONE);
            mTotalSymbolSelector.setVisibility(View.VISIBLE);
            mTotalSymbolLabel.setText(zeroValues);
        } else {
            mBtcSymbol.setVisibility(View.GONE);
            mUsdtSymbol.setVisibility(View.VISIBLE);
            mUsdtSymbol.setText("USDT");
            mTotalSymbolSelector.setVisibility(View.GONE);
        }

        mBtcIncrementView.setVisibility(View.GONE);
        mSinceBTCIncrement.setVisibility(View.GONE);

        // isFirstValue decides between showing and hiding the options button.
        if (isFirstValue) {
            showMarginLayout();
        } else {
            onSelect();
        }

        mMarginHeaderView.setVisibility(View.GONE);
        mFuturesHeaderView.setVisibility(View.GONE);
        mRiskView.setVisibility(View.GONE);
    }

    @Override
    public void onShowHome() {
        if (mWalletHistoryReducedChartView != null) {
            mWalletHistoryReducedChartView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFullNavUpdated(ArrayList<CurrencyBalanceItem> balances, double totalBTCAmount, double fiatAmount, String currenciesSymbol, double btcIncrementValue, long liveTimeValue, boolean isFirstValue) {
        if (mBtcBalance != null) {
            mFiatBalanceSymbol.setText(currenciesSymbol);

            if (fiatAmount == -1) {
                mFiatBalance.setText("N/A");
            } else {
                try {
                    BigDecimal bigFiatValue = new BigDecimal(fiatAmount).setScale(10, RoundingMode.HALF_DOWN);
                    DecimalFormat fiatFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
                    fiatFormat.setRoundingMode(RoundingMode.DOWN);
                    fiatFormat.applyPattern("0.00");
                    mFiatBalance.setText(fiatFormat.format(bigFiatValue));

                } catch (Exception e) {
                    mFiatBalance.setText("N/A");
                }
            }

            BigDecimal bigBTCValue = new BigDecimal(totalBTCAmount).setScale(10, RoundingMode.HALF_DOWN);
            DecimalFormat btcFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
            btcFormat.setRoundingMode(RoundingMode.DOWN);
            // The total allows 2 to 4 decimals, rounded down.
            btcFormat.applyPattern("0.00##");
            // This BTC-symbol choice is overridden further down, where the BTC symbol is hidden
            // and "USDT" is shown. The final state is therefore the USDT symbol.
            mBtcSymbol.setVisibility(View.VISIBLE);
            mUsdtSymbol.setVisibility(View.GONE);
            mBtcBalance.setText(btcFormat.format(bigBTCValue));

            balanceAdapter = new GenericBalanceAdapter(getActivity(), balances, currenciesSymbol, fromNewTrading);
            balanceAdapter.setOnItemClickListener(new GenericBalanceAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(CurrencyBalanceItem item) {
                    presenter.onBalanceItemClicked(item);
                }
            });

            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
            mWalletRecyclerView.setLayoutManager(mLayoutManager);
            mWalletRecyclerView.setHasFixedSize(true);
            mWalletRecyclerView.setAdapter(balanceAdapter);
        }

        if (mBtcBalance == null) {
            return;
        }

        // Increment views are shown only in this mode; every other balance callback hides them.
        mBtcIncrementView.setVisibility(View.VISIBLE);
        mSinceBTCIncrement.setVisibility(View.VISIBLE);

        if (isFirstValue) {
            showMarginLayout();
        } else {
            onSelect();
        }

        mMarginHeaderView.setVisibility(View.GONE);
        mFuturesHeaderView.setVisibility(View.GONE);
        mRiskView.setVisibility(View.GONE);

        BigDecimal bigIncrementValue = new BigDecimal(btcIncrementValue).setScale(10, RoundingMode.HALF_DOWN);
        DecimalFormat incrementFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
        incrementFormat.setRoundingMode(RoundingMode.DOWN);
        incrementFormat.applyPattern("0.00##");
        mBtcSymbol.setVisibility(View.GONE);
        mUsdtSymbol.setVisibility(View.VISIBLE);
        mUsdtSymbol.setText("USDT");

        // The increment is formatted first and the string is parsed back, so the color follows the
        // truncated value that is displayed. For example, 0.00004 formats as "0.00", parses as 0.0
        // and gets the primary color, shown as "+0.00".
        String incrementString = incrementFormat.format(bigIncrementValue);
        double incrementDoubleValue = Double.valueOf(incrementString);


        String symbol = "";

        // The plus sign comes from the raw value, so zero and tiny positive increments both get
        // "+".
        if (btcIncrementValue >= 0) {
            symbol = "+";
        }

        if (incrementDoubleValue > 0) {
            mBtcBalanceIncrement.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.positiveGreen));
            ImageViewCompat.setImageTintList(mBtcSymbolIncrement, ColorStateList.valueOf(FormatUtils.resolveThemeColor(context, R.attr.positiveGreen)));
        } else if (incrementDoubleValue < 0) {
            mBtcBalanceIncrement.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.negativeRed));
            ImageViewCompat.setImageTintList(mBtcSymbolIncrement, ColorStateList.valueOf(FormatUtils.resolveThemeColor(context, R.attr.negativeRed)));
        } else {
            mBtcBalanceIncrement.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.textPrimaryColor));
            ImageViewCompat.setImageTintList(mBtcSymbolIncrement, ColorStateList.valueOf(FormatUtils.resolveThemeColor(context, R.attr.textPrimaryColor)));
        }

        mBtcBalanceIncrement.setText(symbol + incrementString);

        // liveTimeValue is treated as epoch seconds and converted to milliseconds for Date, then
        // shown as day/month/two-digit year. Zero or a negative value leaves the "since" text
        // blank.
        if (liveTimeValue > 0) {
            String buyDateStr = "dd/MM/yy";
            DateFormat dateFormat = new SimpleDateFormat(buyDateStr);

            String since = context.getString(R.string.since) + " " + dateFormat.format(new Date(liveTimeValue * 1000L));
            mSinceBTCIncrement.setText(since);
        } else {
            mSinceBTCIncrement.setText("");
        }

    }

    @Override
    public void onLabelChanged(String message) {
        DialogUtils.showMessageDialog(context, context.getString(R.string.attention), message, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                presenter.onErrorDismissed();
            }
        });

    }

    @Override
    public void setupPieChart(ArrayList<CurrencyBalanceItem> balances, String fiatSymbol) {
        if (mWalletPieChart != null) {
            ArrayList<CurrencyBalanceItem> pieItems = new ArrayList<>();

            double totalFiat = 0.0;
            for (CurrencyBalanceItem item : balances) {
                totalFiat += item.getBalanceFiat();
            }

            // slices of 5% or less are grouped into a single "other" slice
            CurrencyBalanceItem otherItem = null;
            // With a total of zero or less no slices are built. Items with zero or negative fiat
            // are left out in every case.
            if (totalFiat > 0.0) {
                for (CurrencyBalanceItem item : balances) {
                    double itemFiat = item.getBalanceFiat();
                    if (itemFiat > 0.0) {
                        // For example, fiat values 90, 6, 3 and 1 give a total of 100. 90 and 6
                        // get their own slices, and 3 + 1 = 4 goes into the other slice. An item
                        // at exactly 5% also goes into the other slice, since the test is strictly
                        // greater than 5.
                        if (100.0 * itemFiat / totalFiat > 5.0) {
                            pieItems.add(item);
                            continue;
                        }

                        // The other item is created lazily, so the slice appears only when at
                        // least one small balance exists.
                        if (otherItem == null) {
                            otherItem = new CurrencyBalanceItem();
                            otherItem.setCurrency(context.getString(R.string.other).toUpperCase());
                            otherItem.setBalanceFiat(0.0);
                        }

                        otherItem.setBalanceFiat(otherItem.getBalanceFiat() + itemFiat);
                    }
                }
            }

            if (otherItem != null) {
                pieItems.add(otherItem);
            }

            // Legend, description and rotation are turned off, and tap-to-highlight is kept on so
            // selecting a slice fires the listener below.
            mWalletPieChart.getLegend().setEnabled(false);
            mWalletPieChart.getDescription().setEnabled(false);
            mWalletPieChart.setHighlightPerTapEnabled(true);
            mWalletPieChart.setRotationEnabled(false);
            mWalletPieChart.setEntryLabelColor(Color.BLACK);
            mWalletPieChart.setEntryLabelTypeface(ResourcesCompat.getFont(context, R.font.din_bold));
            mWalletPieChart.setEntryLabelTextSize(15f);

            ArrayList<PieEntry> entries = new ArrayList<>();

            // Labels are upper-cased so the selection listener can match them against the
            // upper-cased currency of each balance.
            for (CurrencyBalanceItem item : pieItems) {
                String label = item.getCurrency();
                if (label != null) {
                    label = label.toUpperCase();
                }
                // Fiat values are narrowed to float for the chart entries.
                entries.add(new PieEntry((float) item.getBalanceFiat(), label));
            }

            PieDataSet dataSet = new PieDataSet(entries, "");
            dataSet.setSliceSpace(1f);
            // The icon offset and the 5-unit selection shift are chart styling settings; no
            // entries get icons here.
            dataSet.setIconsOffset(new MPPointF(40f, 0f));
            dataSet.setSelectionShift(5f);

            PieData data = new PieData(dataSet);
            // Slice values are drawn through PieValueFormatter, constructed with 2 and the fiat
            // symbol.
            data.setValueFormatter(new PieValueFormatter(2, fiatSymbol));

            mWalletPieChart.setData(data);
            mWalletPieChart.setDrawHoleEnabled(true);
            // The transparent ring radius of 55 sits just outside the hole radius of 50; both are
            // percentages of the chart radius. The ring is black at alpha 90 and the hole is fully
            // transparent.
            mWalletPieChart.setTransparentCircleRadius(55f);
            mWalletPieChart.setHoleRadius(50f);
            mWalletPieChart.setHoleColor(ContextCompat.getColor(context, R.color.full_transparent));
            mWalletPieChart.setTransparentCircleColor(ContextCompat.getColor(context, R.color.black));
            mWalletPieChart.setTransparentCircleAlpha(90);

            // Five library palettes are concatenated into one color list; the data set reuses
            // colors in order if there are more slices than colors.
            ArrayList<Integer> colors = new ArrayList<>();

            for (int color : ColorTemplate.VORDIPLOM_COLORS) {
                colors.add(color);
            }

            for (int color : ColorTemplate.JOYFUL_COLORS) {
                colors.add(color);
            }

            for (int color : ColorTemplate.COLORFUL_COLORS) {
                colors.add(color);
            }

            for (int color : ColorTemplate.LIBERTY_COLORS) {
                colors.add(color);
            }

            for (int color : ColorTemplate.PASTEL_COLORS) {
                colors.add(color);
            }

            dataSet.setColors(colors);

            data.setValueTextSize(14f);
            data.setValueTextColor(Color.BLACK);
            data.setValueTypeface(ResourcesCompat.getFont(context, R.font.din_medium));

            mWalletPieChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                // Finds the tapped slice by label among the full balances list and reports the
                // first match to the presenter. The combined other slice matches no currency
                // unless one is literally named that way, so tapping it clears the selection
                // panel.
                @Override
                public void onValueSelected(Entry e, Highlight h) {
                    PieEntry pieEntry = (PieEntry) e;

                    for (CurrencyBalanceItem item : balances) {
                        String currency = item.getCurrency() != null ? item.getCurrency().toUpperCase() : "";
                        if (pieEntry.getLabel().equalsIgnoreCase(currency)) {
                            presenter.onPieItemSelected(item);
                            return;
                        }
                    }

                    clearSelectedPie();
                }

                @Override
                public void onNothingSelected() {
                    clearSelectedPie();
                }
            });

            // Animates both axes over 600 ms each time the chart is rebuilt.
            mWalletPieChart.animateXY(600, 600);
        }
    }

    @Override
    public void onCurrencyBalanceUpdated(CurrencyBalanceItem balanceItem, String zeroValues) {
        if (balanceItem != null) {
            mSelectedPieCurrencyIcon.setImageDrawable(null);
            mSelectedPieFiatValue.setText("");

            // getCurrency() must be non-null here, because toLowerCase is called before any null
            // check.
            String coin = balanceItem.getCurrency().toLowerCase();

            // Names starting with a digit get an underscore prefix before the icon lookup; for
            // example, "3abc" becomes "_3abc".
            if (coin != null && !coin.isEmpty() && Character.isDigit(coin.charAt(0))) {
                coin = "_" + coin;
            }

            // For demo accounts, EUR and USD use the "eur_w" and "usd_w" icon names.
            if (coin.equalsIgnoreCase("EUR") && AccountManager.getInstance(context).isDemo()) {
                coin = "eur_w";
            } else if (coin.equalsIgnoreCase("USD") && AccountManager.getInstance(context).isDemo()) {
                coin = "usd_w";
            }

            String coinIconPath = FormatUtils.getCoinIconPath(coin, context);

            // The icon is loaded only for a non-empty path; otherwise the image stays cleared from
            // the step above.
            if (coinIconPath != null && !coinIconPath.isEmpty()) {
                Glide.with(context).load(coinIconPath).into(mSelectedPieCurrencyIcon);
            }

            BigDecimal bigBTCValue = new BigDecimal(balanceItem.getBalance()).setScale(10, RoundingMode.HALF_DOWN);
            DecimalFormat btcFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
            btcFormat.setRoundingMode(RoundingMode.DOWN);

            // Precision by coin, all rounded down: BTC 2 to 6 decimals, ETH and BCH 2 to 4,
            // everything else 2.
            if (coin.equalsIgnoreCase("BTC")) {
                btcFormat.applyPattern("0.00####");
            } else if (coin.equalsIgnoreCase("ETH")) {
                btcFormat.applyPattern("0.00##");
            } else if (coin.equalsIgnoreCase("BCH")) {
                btcFormat.applyPattern("0.00##");
            } else {
                btcFormat.applyPattern("0.00");
            }

            DecimalFormat fiatFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
            fiatFormat.setRoundingMode(RoundingMode.DOWN);
            fiatFormat.applyPattern("0.00######");

            String cryptoValue = btcFormat.format(bigBTCValue);
            mSelectedPieAmountValue.setText(cryptoValue);

            // String.format with "%.2f" rounds half-up, unlike the round-down formatters used
            // elsewhere. For example, 1.236 becomes "1.24" and is shown as "(~1.24 X)", where X is
            // the zeroValues text.
            String fiatValue = String.format(AppConstants.LocaleHolder.locale, "%.2f", balanceItem.getBalanceFiat());
            mSelectedPieFiatValue.setText("(~" + fiatValue + " " + zeroValues + ")");

        } else { clearSelectedPie(); }

    }

    @Override
    public void onSetLoading(boolean removeLoading) {
        if (removeLoading) {
            if (mWalletHistoryLastIncrementView != null) {
                // The end action re-checks the other view, because it runs after the animation and
                // the views may have been unbound by then.
                mWalletHistoryLastIncrementView.animate().alpha(0.0f).setDuration(200).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (mWalletHistoryAllTimeIncrementView != null) {
                            mWalletHistoryAllTimeIncrementView.animate().setDuration(200).alpha(1.0f).start();
                        }
                    }
                }).start();
            }
        } else {
            if (mWalletHistoryAllTimeIncrementView != null) {
                mWalletHistoryAllTimeIncrementView.animate().alpha(0.0f).setDuration(200).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (mWalletHistoryLastIncrementView != null) {
                            mWalletHistoryLastIncrementView.animate().setDuration(200).alpha(1.0f).start();
                        }
                    }
                }).start();
            }
        }
    }

    @Override
    public void onOrdersLoaded(ArrayList<WalletHistoryBackupItem> wallets) {
        backupAdapter = new WalletBackupAdapter(context, wallets);
        backupAdapter.setOnItemClickListener(new WalletBackupAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(WalletHistoryBackupItem item) {
                if(WalletRDV2Fragment.this.presenter != null) {
                    WalletRDV2Fragment.this.presenter.onBackupClicked(item);
                }
            }
        });

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        mBackupsRecyclerView.setLayoutManager(mLayoutManager);
        mBackupsRecyclerView.setHasFixedSize(true);
        mBackupsRecyclerView.setAdapter(backupAdapter);
    }

    @Override
    public void onBackupItemSelected(String message, WalletHistoryBackupItem backup) {
        DialogUtils.showMessageDialog(context, context.getString(R.string.attention), message, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                presenter.selectBackup(backup);
            }
        });
    }

    @Override
    public void onSectionsLoaded(ArrayList<WalletHistoryItem> sections, String zeroValues) {
        if (mWalletHistoryReducedChart != null) {
            mWalletHistoryReducedChart.invalidate();
            mWalletHistoryReducedChart.clear();

            if (!sections.isEmpty()) {
                try {
                    // With one section only the chart is drawn; the increment labels keep whatever
                    // they showed before.
                    if (sections.size() >= 2) {
                        WalletHistoryItem lastSection = sections.get(sections.size() - 1);
                        WalletHistoryItem secondToLastSection = sections.get(sections.size() - 2);

                        // The last step is the newest totalFiat minus the one before it. For
                        // example, totals 100, 120, 115 give -5, shown in red without a "+".
                        double lastValue = lastSection.getTotalFiat() - secondToLastSection.getTotalFiat();

                        if (lastValue > 0) {
                            mWalletHistoryLastIncrementValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.positiveGreen));
                            mWalletHistoryLastIncrementValueFiat.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.positiveGreen));
                        } else if (lastValue < 0) {
                            mWalletHistoryLastIncrementValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.negativeRed));
                            mWalletHistoryLastIncrementValueFiat.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.negativeRed));
                        } else {
                            mWalletHistoryLastIncrementValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.textPrimaryColor));
                            mWalletHistoryLastIncrementValueFiat.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.textPrimaryColor));
                        }

                        String symbol = "";

                        // Zero counts as non-negative, so it gets a "+" but keeps the primary text
                        // color.
                        if (lastValue >= 0) {
                            symbol = "+";
                        }

                        String initialString = symbol + FormatUtils.formatDecimal(lastValue, true, false, 2);

                        mWalletHistoryLastIncrementValue.setText(initialString);
                        // The fiat-side labels show the zeroValues text rather than a converted
                        // amount.
                        mWalletHistoryLastIncrementValueFiat.setText(zeroValues);

                        WalletHistoryItem firstSection = sections.get(0);

                        // The all-time change is newest minus oldest. In the 100, 120, 115 example
                        // that is +15, shown in green.
                        lastValue = lastSection.getTotalFiat() - firstSection.getTotalFiat();

                        if (lastValue > 0) {
                            mWalletHistoryAllTimeIncrementValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.positiveGreen));
                            mWalletHistoryAllTimeIncrementValueFiat.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.positiveGreen));
                        } else if (lastValue < 0) {
                            mWalletHistoryAllTimeIncrementValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.negativeRed));
                            mWalletHistoryAllTimeIncrementValueFiat.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.negativeRed));
                        } else {
                            mWalletHistoryAllTimeIncrementValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.textPrimaryColor));
                            mWalletHistoryAllTimeIncrementValueFiat.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.textPrimaryColor));
                        }

                        symbol = "";
                        if (lastValue >= 0) {
                            symbol = "+";
                        }
                        initialString = symbol + FormatUtils.formatDecimal(lastValue, true, false, 2);

                        mWalletHistoryAllTimeIncrementValue.setText(initialString);
                        mWalletHistoryAllTimeIncrementValueFiat.setText(zeroValues);
                    }

                    // Two series share x = index. totalBalance is plotted on the right axis and
                    // totalFiat on the left, and only the newest point of each gets a tinted
                    // marker icon.
                    ArrayList<Entry> values = new ArrayList<>();
                    ArrayList<Entry> values2 = new ArrayList<>();
                    Drawable entryDrawable = ContextCompat.getDrawable(context, R.drawable.ic_point_chart_reduced);

                    // Each series gets its own drawable instance, so the two tints do not
                    // overwrite each other.
                    DrawableCompat.setTint(entryDrawable, getResources().getColor(R.color.wallet_history_chart_line1_color));

                    Drawable entryDrawable2 = ContextCompat.getDrawable(context, R.drawable.ic_point_chart_reduced);

                    DrawableCompat.setTint(entryDrawable2, getResources().getColor(R.color.wallet_history_chart_line2_color));

                    int index = 0;

                    for (WalletHistoryItem item : sections) {
                        float x = index;

                        Entry entry1 = new Entry(x, (float) item.getTotalBalance());
                        if (index == sections.size() - 1) {
                            entry1.setIcon(entryDrawable);
                        }
                        values.add(entry1);

                        Entry entry2 = new Entry(x, (float) item.getTotalFiat());
                        if (index == sections.size() - 1) {
                            entry2.setIcon(entryDrawable2);
                        }
                        values2.add(entry2);

                        index += 1;
                    }

                    LineDataSet set1;

                    set1 = new LineDataSet(values, "");
                    set1.setDrawIcons(true);
                    set1.setLineWidth(1f);
                    set1.setDrawCircleHole(false);
                    set1.setDrawCircles(false);
                    set1.setDrawValues(false);
                    set1.setDrawFilled(false);
                    set1.setColor(ContextCompat.getColor(context, R.color.wallet_history_chart_line1_color));
                    set1.setAxisDependency(YAxis.AxisDependency.RIGHT);
                    set1.setDrawHorizontalHighlightIndicator(false);

                    ArrayList<ILineDataSet> dataSets = new ArrayList<>();
                    dataSets.add(set1);

                    LineDataSet set2;

                    set2 = new LineDataSet(values2, "");
                    set2.setDrawIcons(true);
                    set2.setLineWidth(1f);
                    set2.setDrawCircleHole(false);
                    set2.setDrawCircles(false);
                    set2.setDrawValues(false);
                    set2.setDrawFilled(false);
                    set2.setColor(ContextCompat.getColor(context, R.color.wallet_history_chart_line2_color));
                    set2.setAxisDependency(YAxis.AxisDependency.LEFT);
                    set2.setDrawHorizontalHighlightIndicator(false);
                    set2.setDrawVerticalHighlightIndicator(false);

                    dataSets.add(set2);

                    LineData data = new LineData(dataSets);

                    mWalletHistoryReducedChart.setData(data);
                    XAxis xAxis = mWalletHistoryReducedChart.getXAxis();
                    xAxis.setAxisMinimum(0);
                    // The X range ends 2 past the last index, leaving room after the newest point
                    // for its marker.
                    xAxis.setAxisMaximum(data.getXMax() + 2);

                    float x = data.getXMax();

                    int val = (int) x;
                    // Shows at most 30 points at a time. For example, 10 sections (max x 9) show
                    // all 9 units, and 50 sections (max x 49) show 30. A single section gives a
                    // range of 0.
                    int visibleRange = Math.min(val, 30);

                    mWalletHistoryReducedChart.setVisibleXRangeMinimum(visibleRange);
                    mWalletHistoryReducedChart.setVisibleXRangeMaximum(visibleRange);

                    mWalletHistoryReducedChart.setAutoScaleMinMaxEnabled(true);
                    // Centers about 14 points before the newest x, so with 50 sections the window
                    // runs roughly from 20 to 50. The y value 50 is given on the left axis.
                    mWalletHistoryReducedChart.centerViewTo(x - 14, 50, YAxis.AxisDependency.LEFT);
                    data.notifyDataChanged();
                    mWalletHistoryReducedChart.notifyDataSetChanged();

                } catch (Exception e) { }
            }
        }
    }

    @Override
    public void onSetVisible(boolean hide) {
        if (pieMenuItem != null) {
            pieMenuItem.setVisible(true);

            if (hide) {
                Drawable needsRefreshIcon = ContextCompat.getDrawable(context, R.drawable.ic_wallet_values);
                int color = getResources().getColor(R.color.white);
                Drawable wrapped = DrawableCompat.wrap(needsRefreshIcon);
                DrawableCompat.setTint(wrapped, color);
                pieMenuItem.setIcon(needsRefreshIcon);
            } else {
                Drawable needsRefreshIcon = ContextCompat.getDrawable(context, R.drawable.ic_donut);
                int color = getResources().getColor(R.color.white);
                Drawable wrapped = DrawableCompat.wrap(needsRefreshIcon);
                DrawableCompat.setTint(wrapped, color);
                pieMenuItem.setIcon(needsRefreshIcon);
            }
        }
    }

    @Override
    public void onShowRange() {
        if (mWalletFuturesModeContainer != null) {
            mWalletFuturesModeContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNavOpened() {
        if (mTransferButton != null) {
            mTransferButton.setVisibility(presenter.canTransfer() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onMarginSummaryUpdated(MarginBalanceResponse marginBalanceResponse, double fiatValue, String fiatSymbol, boolean isFirstValue) {
        if (mBtcBalance != null) {
            if (marginBalanceResponse != null) {
                DecimalFormat bigBtcFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
                bigBtcFormat.setRoundingMode(RoundingMode.DOWN);
                bigBtcFormat.applyPattern("0.00####");

                DecimalFormat fiatFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
                fiatFormat.setRoundingMode(RoundingMode.DOWN);
                fiatFormat.applyPattern("0.00");

                DecimalFormat smallBtcFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
                smallBtcFormat.setRoundingMode(RoundingMode.DOWN);
                smallBtcFormat.applyPattern("0.00######");

                mFiatBalance.setVisibility(View.VISIBLE);
                mFiatBalanceSymbol.setText(fiatSymbol);

                // -1 is again the no-value marker and shows as "N/A"; the check runs before
                // BigDecimal is built.
                if (fiatValue == -1) {
                    mFiatBalance.setText("N/A");
                } else {
                    try {
                        BigDecimal bigFiatValue = new BigDecimal(fiatValue).setScale(10, RoundingMode.HALF_DOWN);
                        mFiatBalance.setText(fiatFormat.format(bigFiatValue));

                    } catch (Exception e) {
                        mFiatBalance.setText("N/A");
                    }
                }

                double totalBTCAmount = marginBalanceResponse.getTotalNetAssetOfBtc();

                BigDecimal bigBTCValue = new BigDecimal(totalBTCAmount).setScale(10, RoundingMode.HALF_DOWN);
                mBtcBalance.setText(bigBtcFormat.format(bigBTCValue));

                ArrayList<CurrencyBalanceItem> balances = marginBalanceResponse.getBalances();

                // MarginCoinAdapter replaces whatever adapter the shared list had.
                coinMAdapter = new MarginCoinAdapter(getActivity(), balances, fiatSymbol);
                coinMAdapter.setOnItemClickListener(new MarginCoinAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(CurrencyBalanceItem item) {
                        presenter.onBalanceItemClicked(item);
                    }
                });

                LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
                mWalletRecyclerView.setLayoutManager(mLayoutManager);
                mWalletRecyclerView.setHasFixedSize(true);
                mWalletRecyclerView.setAdapter(coinMAdapter);

                mBtcSymbol.setVisibility(View.VISIBLE);
                mUsdtSymbol.setVisibility(View.GONE);

                mMarginHeaderView.setVisibility(View.GONE);
                mFuturesHeaderView.setVisibility(View.GONE);
                mRiskView.setVisibility(View.GONE);

                mBtcIncrementView.setVisibility(View.GONE);
                mSinceBTCIncrement.setVisibility(View.GONE);

                if (isFirstValue) {
                    showMarginLayout();
                } else {
                    onSelect();
                }
            } else {
                // A null response empties the coin adapter and shows zeros, with "-" in the risk,
                // debt and equity labels.
                if (coinMAdapter != null) {
                    coinMAdapter.setBalances(new ArrayList<CurrencyBalanceItem>());
                }

                mBtcBalance.setText("0.00");
                mFiatBalance.setText("0.00");
                mFiatBalanceSymbol.setText(fiatSymbol);

                mRiskValueLabel.setText("-");
                mRiskStatusLabel.setText("-");
                mTotalDebtValueLabel.setText("-");
                mAccountEquityValueLabel.setText("-");
                mTotalDebtFiatValueLabel.setText("-");
                mAccountEquityFiatValueLabel.setText("-");

                mBtcIncrementView.setVisibility(View.GONE);
                mSinceBTCIncrement.setVisibility(View.GONE);

                if (isFirstValue) {
                    showMarginLayout();
                } else {
                    onSelect();
                }

                mBtcSymbol.setVisibility(View.VISIBLE);

                try {
                    mUsdtSymbol.setVisibility(View.GONE);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    @Override
    public void onMarginRowChanged(MarginBalanceResponse marginBalanceResponse, boolean isFirstValue, String zeroValues) {
        if (mBtcBalance != null) {
            if (marginBalanceResponse != null) {
                String fiatSymbol = marginBalanceResponse.getFiatSymbol();
                double totalBTCAmount = marginBalanceResponse.getTotalAssetOfBtc();
                double fiatRealizedValue  = marginBalanceResponse.getTotalFiatValue();

                try {
                    mFiatBalanceSymbol.setText(fiatSymbol);

                    if (fiatRealizedValue == -1) {
                        mFiatBalance.setText("N/A");
                    } else {
                        try {
                            BigDecimal bigFiatValue = new BigDecimal(fiatRealizedValue).setScale(10, RoundingMode.HALF_DOWN);
                            DecimalFormat fiatFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
                            fiatFormat.setRoundingMode(RoundingMode.DOWN);
                            fiatFormat.applyPattern("0.00");
                            mFiatBalance.setText(fiatFormat.format(bigFiatValue));

                        } catch (Exception e) {
                            mFiatBalance.setText("N/A");
                        }
                    }

                    BigDecimal bigBTCValue = new BigDecimal(totalBTCAmount).setScale(10, RoundingMode.HALF_DOWN);
                    DecimalFormat btcFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
                    btcFormat.setRoundingMode(RoundingMode.DOWN);

                    // zeroValues "BTC" allows up to 8 decimals for the total; any other value,
                    // empty or null, allows 2.
                    if (FormatUtils.isNotEmpty(zeroValues)) {
                        if (zeroValues.equalsIgnoreCase("BTC")) {
                            btcFormat.applyPattern("0.00######");
                        } else {
                            btcFormat.applyPattern("0.00");
                        }
                    } else {
                        btcFormat.applyPattern("0.00");
                    }

                    mBtcBalance.setText(btcFormat.format(bigBTCValue));

                } catch (Exception ignored) {
                    mFiatBalance.setText("N/A");

                    mBtcBalance.setText("");
                }

                ArrayList<CurrencyBalanceItem> balances = marginBalanceResponse.getBalances();

                debtAdapter = new MarginDebtAdapter(getActivity(), balances, fiatSymbol);
                debtAdapter.setOnItemClickListener(new MarginDebtAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(CurrencyBalanceItem item) {
                        presenter.onBalanceItemClicked(item);
                    }
                });

                LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
                mWalletRecyclerView.setLayoutManager(mLayoutManager);
                mWalletRecyclerView.setHasFixedSize(true);
                mWalletRecyclerView.setAdapter(debtAdapter);

                mBtcSymbol.setVisibility(View.VISIBLE);
                mUsdtSymbol.setVisibility(View.GONE);

                // This is the only callback that shows the margin header and risk row; the other
                // modes hide them.
                mFuturesHeaderView.setVisibility(View.GONE);

                mMarginHeaderView.setVisibility(View.VISIBLE);
                mRiskView.setVisibility(View.VISIBLE);

                //ratio
                double debtRatio = marginBalanceResponse.getDebtRatio() * 100d;
                // The ratio is multiplied by 100 and printed with two decimals rounded half-up, so
                // 0.1234 shows "12.34%".
                String debtRatioValue = String.format(AppConstants.LocaleHolder.locale, "%.2f", debtRatio) + "%";
                DecimalFormat debtFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
                debtFormat.setRoundingMode(RoundingMode.DOWN);
                debtFormat.applyPattern("0.00##");

                mRiskLabel.setText(context.getString(R.string.debt_ratio));

                mRiskValueLabel.setText(debtRatioValue);
                // The status label is blanked, since this mode reports only the ratio.
                mRiskStatusLabel.setText("");

                //borrowed
                double borrowedBTC = 0;
                double borrowedFiat = 0;

                // Borrowed totals are summed across every balance. For example, 0.01 and 0.005 BTC
                // add up to 0.015.
                for (CurrencyBalanceItem item : balances) {
                    borrowedBTC += item.getBorrowedCrypto();
                    borrowedFiat += item.getBorrowedFiat();
                }

                DecimalFormat fiatFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
                fiatFormat.setRoundingMode(RoundingMode.DOWN);
                fiatFormat.applyPattern("0.00");

                DecimalFormat btcDecimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
                btcDecimalFormat.setRoundingMode(RoundingMode.DOWN);
                btcDecimalFormat.applyPattern("0.00######");

                // Scaling the BTC sum to 10 places before truncating keeps binary noise from
                // cutting a digit; in the example, 0.015 still prints as "0.015 BTC".
                BigDecimal bigBtcDebtValue = new BigDecimal(borrowedBTC).setScale(10, RoundingMode.HALF_DOWN);
                String btcDebtValue = btcDecimalFormat.format(bigBtcDebtValue);
                mTotalDebtValueLabel.setText(btcDebtValue + " BTC" );

                BigDecimal bigFiatValue = new BigDecimal(borrowedFiat).setScale(10, RoundingMode.HALF_DOWN);
                String fiatDebtValue = fiatFormat.format(bigFiatValue);
                mTotalDebtFiatValueLabel.setText(fiatDebtValue + " " + fiatSymbol);

                // INVISIBLE hides the equity view but keeps its space, so the risk row's layout
                // does not shift.
                mAccountEquityView.setVisibility(View.INVISIBLE);

                if (FormatUtils.isNotEmpty(zeroValues)) {
                    mBtcSymbol.setVisibility(View.GONE);
                    mUsdtSymbol.setVisibility(View.GONE);
                    mTotalSymbolSelector.setVisibility(View.VISIBLE);
                    mTotalSymbolLabel.setText(zeroValues);
                } else {
                    mBtcSymbol.setVisibility(View.GONE);
                    mUsdtSymbol.setVisibility(View.VISIBLE);
                    mUsdtSymbol.setText("USDT");
                    mTotalSymbolSelector.setVisibility(View.GONE);
                }

                mBtcIncrementView.setVisibility(View.GONE);
                mSinceBTCIncrement.setVisibility(View.GONE);

                if (isFirstValue) {
                    showMarginLayout();
                } else {
                    onSelect();
                }
            } else {
                // A null response empties the debt list and shows zeros with "-" labels. Unlike
                // the other null branches, it blanks the fiat symbol instead of setting one.
                if (debtAdapter != null) {
                    debtAdapter.setBalances(new ArrayList<CurrencyBalanceItem>());
                }

                mBtcBalance.setText("0.00");
                mFiatBalance.setText("0.00");
                mFiatBalanceSymbol.setText("");

                mRiskValueLabel.setText("-");
                mRiskStatusLabel.setText("-");
                mTotalDebtValueLabel.setText("-");
                mAccountEquityValueLabel.setText("-");
                mTotalDebtFiatValueLabel.setText("-");
                mAccountEquityFiatValueLabel.setText("-");

                mBtcIncrementView.setVisibility(View.GONE);
                mSinceBTCIncrement.setVisibility(View.GONE);

                if (isFirstValue) {
                    showMarginLayout();
                } else {
                    onSelect();
                }

                mBtcSymbol.setVisibility(View.VISIBLE);
                mUsdtSymbol.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onMarginNavUpdated(MarginBalanceResponse marginBalanceResponse, double fiatValue, String fiatSymbol, boolean hidden, String zeroValues) {
        if (mBtcBalance != null) {
            if (marginBalanceResponse != null) {
                double btcAmount = marginBalanceResponse.getTotalAssetOfBtc();
                double totalFiatAmount = marginBalanceResponse.getTotalFiatValue();

                DecimalFormat bigBtcFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
                bigBtcFormat.setRoundingMode(RoundingMode.DOWN);

                // zeroValues "BTC" allows up to 8 decimals, any other non-empty value allows 2,
                // and empty also allows 2.
                if (FormatUtils.isNotEmpty(zeroValues)) {
                    if (zeroValues.equalsIgnoreCase("BTC")) {
                        bigBtcFormat.applyPattern("0.00######");
                    } else {
                        bigBtcFormat.applyPattern("0.00");
                    }
                } else {
                    bigBtcFormat.applyPattern("0.00");
                }

                DecimalFormat fiatFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
                fiatFormat.setRoundingMode(RoundingMode.DOWN);
                fiatFormat.applyPattern("0.00");

                DecimalFormat smallBtcFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
                smallBtcFormat.setRoundingMode(RoundingMode.DOWN);
                smallBtcFormat.applyPattern("0.00######");

                mFiatBalance.setVisibility(View.VISIBLE);
                mFiatBalanceSymbol.setText(fiatSymbol);

                if (totalFiatAmount == -1) {
                    mFiatBalance.setText("N/A");
                } else {
                    try {
                        BigDecimal bigFiatValue = new BigDecimal(totalFiatAmount).setScale(10, RoundingMode.HALF_DOWN);
                        mFiatBalance.setText(fiatFormat.format(bigFiatValue));

                    } catch (Exception e) {
                        mFiatBalance.setText("N/A");
                    }
                }

                BigDecimal bigBTCValue = new BigDecimal(btcAmount).setScale(10, RoundingMode.HALF_DOWN);
                mBtcBalance.setText(bigBtcFormat.format(bigBTCValue));

                ArrayList<CurrencyBalanceItem> balances = marginBalanceResponse.getBalances();

                marginAdapter = new MarginBalanceAdapter(getActivity(), balances, fiatSymbol);
                marginAdapter.setOnItemClickListener(new MarginBalanceAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(CurrencyBalanceItem item) {
                        presenter.onBalanceItemClicked(item);
                    }
                });

                LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
                mWalletRecyclerView.setLayoutManager(mLayoutManager);
                mWalletRecyclerView.setHasFixedSize(true);
                mWalletRecyclerView.setAdapter(marginAdapter);

                // With no total currency, this mode shows the BTC symbol rather than USDT.
                if (FormatUtils.isNotEmpty(zeroValues)) {
                    mBtcSymbol.setVisibility(View.GONE);
                    mUsdtSymbol.setVisibility(View.GONE);
                    mTotalSymbolSelector.setVisibility(View.VISIBLE);
                    mTotalSymbolLabel.setText(zeroValues);
                } else {
                    mBtcSymbol.setVisibility(View.VISIBLE);
                    mUsdtSymbol.setVisibility(View.GONE);
                    mTotalSymbolSelector.setVisibility(View.GONE);
                }

                mMarginHeaderView.setVisibility(View.GONE);
                mFuturesHeaderView.setVisibility(View.GONE);
                mRiskView.setVisibility(View.GONE);

                mBtcIncrementView.setVisibility(View.GONE);
                mSinceBTCIncrement.setVisibility(View.GONE);

                if (hidden) {
                    showMarginLayout();
                } else {
                    onSelect();
                }
            } else {
                // The null branch empties the margin list, shows zeros and "-", then applies the
                // same symbol and options logic as the non-null branch.
                if (marginAdapter != null) {
                    marginAdapter.setBalances(new ArrayList<CurrencyBalanceItem>());
                }

                mBtcBalance.setText("0.00");
                mFiatBalance.setText("0.00");
                mFiatBalanceSymbol.setText(fiatSymbol);

                mRiskValueLabel.setText("-");
                mRiskStatusLabel.setText("-");
                mTotalDebtValueLabel.setText("-");
                mAccountEquityValueLabel.setText("-");
                mTotalDebtFiatValueLabel.setText("-");
                mAccountEquityFiatValueLabel.setText("-");

                mBtcIncrementView.setVisibility(View.GONE);
                mSinceBTCIncrement.setVisibility(View.GONE);

                if (hidden) {
                    showMarginLayout();
                } else {
                    onSelect();
                }

                if (FormatUtils.isNotEmpty(zeroValues)) {
                    mBtcSymbol.setVisibility(View.GONE);
                    mUsdtSymbol.setVisibility(View.GONE);
                    mTotalSymbolSelector.setVisibility(View.VISIBLE);
                    mTotalSymbolLabel.setText(zeroValues);
                } else {
                    mBtcSymbol.setVisibility(View.VISIBLE);
                    mUsdtSymbol.setVisibility(View.GONE);
                    mTotalSymbolSelector.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onFuturesNavUpdated(FuturesBalanceResponse futuresBalanceResponse, double fiatValue, String fiatSymbol, boolean isFirstValue, String zeroValues) {
        if (mBtcBalance != null) {

            if (futuresBalanceResponse != null) {
                double btcAmount = futuresBalanceResponse.getTotalMarginBalance();
                double totalFiatAmount = futuresBalanceResponse.getTotalFiatValue();

                DecimalFormat bigBtcFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
                bigBtcFormat.setRoundingMode(RoundingMode.DOWN);
                bigBtcFormat.applyPattern("0.00####");
                // The pattern set just above is always replaced: up to 8 decimals for zeroValues
                // "BTC", 2 for any other non-empty value, and 2 to 6 when zeroValues is empty.
                if (FormatUtils.isNotEmpty(zeroValues)) {
                    if (zeroValues.equalsIgnoreCase("BTC")) {
                        bigBtcFormat.applyPattern("0.00######");
                    } else {
                        bigBtcFormat.applyPattern("0.00");
                    }
                } else {
                    bigBtcFormat.applyPattern("0.00####");
                }

                DecimalFormat fiatFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
                fiatFormat.setRoundingMode(RoundingMode.DOWN);
                fiatFormat.applyPattern("0.00");

                BigDecimal bigBTCValue = new BigDecimal(btcAmount).setScale(10, RoundingMode.HALF_DOWN);
                mBtcBalance.setText(bigBtcFormat.format(bigBTCValue));

                mFiatBalance.setVisibility(View.VISIBLE);
                // -1 shows "N/A"; a formatting failure also shows "N/A".
                if (totalFiatAmount == -1) {
                    mFiatBalance.setText("N/A");
                } else {
                    try {
                        BigDecimal bigFiatValue = new BigDecimal(totalFiatAmount).setScale(10, RoundingMode.HALF_DOWN);
                        String totalUSDTValueString = fiatFormat.format(bigFiatValue);
                        mFiatBalance.setText(totalUSDTValueString);
                    } catch (Exception e) {
                        mFiatBalance.setText("N/A");
                    }
                }

                mFiatBalanceSymbol.setText(fiatSymbol);

                ArrayList<CurrencyBalanceItem> balances = futuresBalanceResponse.getBalances();

                futuresAdapter = new FuturesBalanceAdapter(getActivity(), balances, fiatSymbol);
                futuresAdapter.setOnItemClickListener(new FuturesBalanceAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(CurrencyBalanceItem item) {
                        presenter.onBalanceItemClicked(item);
                    }
                });

                LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
                mWalletRecyclerView.setLayoutManager(mLayoutManager);
                mWalletRecyclerView.setHasFixedSize(true);
                mWalletRecyclerView.setAdapter(futuresAdapter);

                mMarginHeaderView.setVisibility(View.GONE);
                mFuturesHeaderView.setVisibility(View.GONE);
                mRiskView.setVisibility(View.GONE);

                // With an empty zeroValues, the increment row is also hidden and the BTC symbol is
                // shown; a non-empty value shows the selector instead.
                if (FormatUtils.isNotEmpty(zeroValues)) {
                    mBtcSymbol.setVisibility(View.GONE);
                    mUsdtSymbol.setVisibility(View.GONE);
                    mTotalSymbolSelector.setVisibility(View.VISIBLE);
                    mTotalSymbolLabel.setText(zeroValues);
                } else {
                    mBtcIncrementView.setVisibility(View.GONE);
                    mSinceBTCIncrement.setVisibility(View.GONE);
                    mTotalSymbolSelector.setVisibility(View.GONE);
                    mBtcSymbol.setVisibility(View.VISIBLE);
                    mUsdtSymbol.setVisibility(View.GONE);
                }

                if (isFirstValue) {
                    showMarginLayout();
                } else {
                    onSelect();
                }

            } else {
                // A null response empties the futures list and shows zeros and "-", then applies
                // the same symbol and options choices.
                if (futuresAdapter != null) {
                    futuresAdapter.setBalances(new ArrayList<CurrencyBalanceItem>());
                }

                mBtcBalance.setText("0.00");
                mFiatBalance.setText("0.00");
                mFiatBalanceSymbol.setText(fiatSymbol);

                mRiskValueLabel.setText("-");
                mRiskStatusLabel.setText("-");
                mTotalDebtValueLabel.setText("-");
                mAccountEquityValueLabel.setText("-");
                mTotalDebtFiatValueLabel.setText("-");
                mAccountEquityFiatValueLabel.setText("-");

                mBtcIncrementView.setVisibility(View.GONE);
                mSinceBTCIncrement.setVisibility(View.GONE);

                if (isFirstValue) {
                    showMarginLayout();
                } else {
                    onSelect();
                }

                if (FormatUtils.isNotEmpty(zeroValues)) {
                    mBtcSymbol.setVisibility(View.GONE);
                    mUsdtSymbol.setVisibility(View.GONE);
                    mTotalSymbolSelector.setVisibility(View.VISIBLE);
                    mTotalSymbolLabel.setText(zeroValues);
                } else {
                    mBtcSymbol.setVisibility(View.VISIBLE);
                    mUsdtSymbol.setVisibility(View.GONE);
                    mTotalSymbolSelector.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onFuturesMarginRowChanged(FuturesBalanceResponse futuresBalanceResponse, boolean isFirstValue, String zeroValues) {
        if (mBtcBalance != null) {
            if (futuresBalanceResponse != null) {
                String fiatSymbol = futuresBalanceResponse.getFiatSymbol();

                mFiatBalance.setVisibility(View.VISIBLE);
                mFiatBalanceSymbol.setText(fiatSymbol);

                double fiatAmount = futuresBalanceResponse.getTotalFiatValue();
                String currenciesSymbol = futuresBalanceResponse.getFiatSymbol();

                // Here -1 blanks both the fiat amount and its symbol instead of showing "N/A".
                if (fiatAmount == -1) {
                    mFiatBalance.setText("");
                    mFiatBalanceSymbol.setText("");
                } else {
                    try {
                        BigDecimal bigFiatValue = new BigDecimal(fiatAmount).setScale(10, RoundingMode.HALF_DOWN);
                        // Uses the shared valueFormat, which onActivityCreated set to "0.00" with
                        // round-down.
                        mFiatBalance.setText(valueFormat.format(bigFiatValue));

                    } catch (Exception e) {
                        mFiatBalance.setText("");
                        mFiatBalanceSymbol.setText("");
                    }
                }

                double totalBTCAmount = futuresBalanceResponse.getTotalMarginBalance();

                BigDecimal bigBTCValue = new BigDecimal(totalBTCAmount).setScale(10, RoundingMode.HALF_DOWN);
                DecimalFormat btcFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
                btcFormat.setRoundingMode(RoundingMode.DOWN);


                DecimalFormat fiatFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
                fiatFormat.setRoundingMode(RoundingMode.DOWN);

                mBtcSymbol.setVisibility(View.GONE);

                mBtcSymbol.setVisibility(View.GONE);
                mUsdtSymbol.setVisibility(View.VISIBLE);

                btcFormat.applyPattern("0.00");

                // This fiatFormat formats the header total below, with its precision following
                // zeroValues: up to 8 decimals for "BTC" and 2 otherwise.
                if (FormatUtils.isNotEmpty(zeroValues)) {
                    if (zeroValues.equalsIgnoreCase("BTC")) {
                        fiatFormat.applyPattern("0.00######");
                    } else {
                        fiatFormat.applyPattern("0.00");
                    }
                } else {
                    fiatFormat.applyPattern("0.00");
                }

                // getSelectedWalletTotalCurrency() must be non-null here. "USD" replaces the
                // symbol text, but the visibility choice right after decides whether it is shown.
                if (futuresBalanceResponse.getSelectedWalletTotalCurrency().equalsIgnoreCase("USD")) {
                    mUsdtSymbol.setText("USD");
                }

                if (FormatUtils.isNotEmpty(zeroValues)) {
                    mBtcSymbol.setVisibility(View.GONE);
                    mUsdtSymbol.setVisibility(View.GONE);
                    mTotalSymbolSelector.setVisibility(View.VISIBLE);
                    mTotalSymbolLabel.setText(zeroValues);
                } else {

                    mBtcSymbol.setVisibility(View.VISIBLE);
                    mUsdtSymbol.setVisibility(View.GONE);
                    mTotalSymbolSelector.setVisibility(View.GONE);
                }

                String usdtValue = fiatFormat.format(bigBTCValue);
                mBtcBalance.setText(usdtValue);

                ArrayList<CurrencyBalanceItem> balances = futuresBalanceResponse.getBalances();

                // This reuses the shared balanceAdapter field, so onCoinsLoaded can later apply
                // sorted items to this list.
                balanceAdapter = new GenericBalanceAdapter(getActivity(), balances, currenciesSymbol, fromNewTrading);
                balanceAdapter.setOnItemClickListener(new GenericBalanceAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(CurrencyBalanceItem item) {
                        presenter.onBalanceItemClicked(item);
                    }
                });
                balanceAdapter.setWalletType(futuresBalanceResponse.getWalletType());
                mHoldingsTitle.setText(FormatUtils.walletLabel(futuresBalanceResponse.getWalletType(), false));

                LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
                mWalletRecyclerView.setLayoutManager(mLayoutManager);
                mWalletRecyclerView.setHasFixedSize(true);
                mWalletRecyclerView.setAdapter(balanceAdapter);

                // The four futures detail values are printed with precision 4 through FormatUtils.
                mWalletBalanceValueLabel.setText(FormatUtils.formatDecimalWithPrecision(futuresBalanceResponse.getTotalWalletBalance(), 4));
                mMarginUsedValueLabel.setText(FormatUtils.formatDecimalWithPrecision(futuresBalanceResponse.getTotalInitialMargin(), 4));
                mMaintenanceMarginValueLabel.setText(FormatUtils.formatDecimalWithPrecision(futuresBalanceResponse.getTotalMaintMargin(), 4));
                mUnrealizedPNLValueLabel.setText(FormatUtils.formatDecimalWithPrecision(futuresBalanceResponse.getTotalUnrealizedProfit(), 4));
                mFuturesHeaderView.setVisibility(View.VISIBLE);
            } else {
                // The null branch empties the list, shows zeros, and hides the futures header that
                // the non-null branch shows.
                if (balanceAdapter != null) {
                    balanceAdapter.setBalances(new ArrayList<CurrencyBalanceItem>());
                }

                mBtcBalance.setText("0.00");
                mFiatBalance.setText("0.00");

                if (FormatUtils.isNotEmpty(zeroValues)) {
                    mBtcSymbol.setVisibility(View.GONE);
                    mUsdtSymbol.setVisibility(View.GONE);
                    mTotalSymbolSelector.setVisibility(View.VISIBLE);
                    mTotalSymbolLabel.setText(zeroValues);
                } else {
                    mBtcSymbol.setVisibility(View.GONE);
                    mUsdtSymbol.setVisibility(View.VISIBLE);
                    mTotalSymbolSelector.setVisibility(View.GONE);
                }

                mFuturesHeaderView.setVisibility(View.GONE);
            }
        }

        // These trailing steps run whenever the method is called, including when the response is
        // null.
        mMarginHeaderView.setVisibility(View.GONE);

        mBtcIncrementView.setVisibility(View.GONE);
        mSinceBTCIncrement.setVisibility(View.GONE);

        if (isFirstValue) {
            showMarginLayout();
        } else {
            onSelect();
        }
    }

    @Override
    public void onRowLongClick() {
        mWalletHistoryReducedChart.setDescription(null);
        mWalletHistoryReducedChart.getLegend().setEnabled(false);
        mWalletHistoryReducedChart.setDrawGridBackground(false);
        mWalletHistoryReducedChart.setTouchEnabled(false);
        mWalletHistoryReducedChart.setDragEnabled(false);
        mWalletHistoryReducedChart.setScaleEnabled(false);
        mWalletHistoryReducedChart.setPinchZoom(false);
        mWalletHistoryReducedChart.setDoubleTapToZoomEnabled(false);
        mWalletHistoryReducedChart.setNoDataText("");

        XAxis xAxis = mWalletHistoryReducedChart.getXAxis();
        xAxis.setEnabled(false);

        YAxis rightAxis = mWalletHistoryReducedChart.getAxisRight();
        rightAxis.setEnabled(false);

        YAxis leftAxis = mWalletHistoryReducedChart.getAxisLeft();
        leftAxis.setEnabled(false);
    }

    @Override
    public void onAddressChanged(String address) {
        DialogUtils.showMessageDialog(context, context.getString(R.string.attention), address, false);
    }

    @OnClick(R.id.backButton)
    public void onBackButtonPressed() {
        if (presenter != null) {
            presenter.onBackPressed();
        }
    }

    @OnClick(R.id.menuButton)
    public void onMenuButtonPressed() {
        if (presenter != null) {
            presenter.onMenuClicked();
        }
    }

    @OnClick(R.id.transferButton)
    public void onTransferButtonPressed() {
        if (presenter != null) {
            presenter.transfer();
        }
    }

    @OnClick(R.id.totalSymbolSelector)
    public void onTotalSymbolSelectorPressed() {
        if (presenter != null) {
            presenter.onSymbolSelectorClicked();
        }
    }

    @OnClick(R.id.walletHistoryButton)
    public void onWalletHistoryButtonClicked() {
        presenter.onHistoryClicked();
    }

    @OnClick(R.id.closeBackupViewButton)
    public void onCloseBackupViewButtonClicked() {
        presenter.onCloseBackupView();
    }

    @OnClick(R.id.walletHistoryLastIncrementView)
    public void onWalletHistoryLastIncrementViewButtonClicked() {
        presenter.onHistoryLastClicked();
    }

    @OnClick(R.id.walletHistoryAllTimeIncrementView)
    public void onWalletHistoryAllTimeIncrementViewButtonClicked() {
        presenter.onHistoryAllTimeClicked();
    }

    @OnClick(R.id.optionsButton)
    public void onOptionsButtonClicked() {
        presenter.onOptionsClicked();
    }

    @OnClick(R.id.walletTypeAll)
    public void onWalletTypeAllButtonPressed() {
        presenter.selectAllWallets();

        mWalletTypeAll.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.textPrimaryColor));
        mWalletTypeSplit.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.textSecondaryAlt1Color));
    }

    @OnClick(R.id.walletTypeSplit)
    public void onWalletTypeSplittedButtonPressed() {
        presenter.selectSplitWallets();
        mWalletTypeAll.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.textSecondaryAlt1Color));
        mWalletTypeSplit.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.textPrimaryColor));
    }

    @OnClick(R.id.walletFuturesModeCoinM)
    public void onWalletFuturesModeCoinMButtonPressed() {
        presenter.selectCoinMFutures();

        mWalletFuturesModeUsdtM.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.textSecondaryAlt1Color));
        mWalletFuturesModeCoinM.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.textPrimaryColor));
    }

    @OnClick(R.id.walletFuturesModeUsdtM)
    public void onWalletFuturesModeUsdtMButtonPressed() {
        presenter.selectUsdtMFutures();

        mWalletFuturesModeUsdtM.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.textPrimaryColor));
        mWalletFuturesModeCoinM.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.textSecondaryAlt1Color));
    }

    @OnClick(R.id.priceTitleRD)
    public void onPriceTitleView() {
        presenter.onPriceTitleClicked();
    }

    @OnClick(R.id.coinTitleRD)
    public void onCoinTitleView() {
        presenter.onCoinTitleClicked();
    }

    @OnClick(R.id.holdingsTitleRD)
    public void onHoldingsTitleView() {
        presenter.onHoldingsTitleClicked();
    }

    /**
     * Blanks the selected-slice icon, amount and fiat text. It runs when nothing is selected or
     * when the tapped slice matches no balance.
     */
    public void clearSelectedPie() {
        mSelectedPieCurrencyIcon.setImageDrawable(null);
        mSelectedPieAmountValue.setText("");
        mSelectedPieFiatValue.setText("");
    }


}
