/*
 * Renders the user's wallet screen. It shows the headline crypto and fiat totals and a coin list
 * that uses one of five balance adapter types, chosen by which callback reported last. It also
 * holds a holdings pie chart, a small two-line wallet-history chart, a backup list and several
 * popup option menus. A WalletRDPresenter, built in onActivityCreated with this fragment as its
 * listener, decides what to show and pushes it through the BalanceListener callbacks, while
 * clicks, menu picks and dialog confirmations are forwarded back to it. Views are bound by
 * ButterKnife in onCreateView and unbound in onDestroy, so many callbacks first test a bound view
 * and do nothing when it is null. Lifecycle order matters: onCreate enables the options menu,
 * onCreateView binds views, onActivityCreated creates and attaches the presenter, and menu state
 * sent before the menu exists is buffered in the pending fields and replayed in
 * onCreateOptionsMenu.
 */
package com.zalvelio.forbittrex.modules.trading.presentation.ui.fragment;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.ImageViewCompat;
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
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.FuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarginBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.WalletHistoryBackupItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.WalletHistoryItem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import base.BaseFragment;

import settings.AccountManager;

import app.trading.listener.BalanceListener;

import presenter.WalletRDPresenter;

import openpositions.ui.MarginBalanceAdapter;
import openpositions.ui.FuturesBalanceAdapter;
import openpositions.ui.MarginCoinAdapter;
import openpositions.ui.MarginDebtAdapter;
import openpositions.ui.GenericBalanceAdapter;
import openpositions.ui.WalletBackupAdapter;

import app.util.AppConstants;
import app.util.DialogUtils;
import app.util.FormatUtils;

import app.security.PieValueFormatter;

/**
 * Serves both as the view and as the listener the presenter reports to; the same instance is
 * passed twice to the presenter's constructor. Balance callbacks that receive data build a new
 * list adapter each time rather than updating the previous one, and each callback taking an
 * allowBackup flag uses it, when views are bound, to show or hide the floating options button.
 */
public class WalletRDFragment extends BaseFragment implements BalanceListener {

	/**
	 * Shown by onDetailsOpened and hidden by onBalanceRefreshStart, each time together with a
	 * change of the holdings column title, so the label and the title switch as a pair.
	 */
	@BindView(R.id.virtualWalletLabel)
	TextView mVirtualWalletLabel;

	@BindView(R.id.emptyBackupsContainer)
	ViewGroup mEmptyBackupsContainer;

	@BindView(R.id.backupView)
	ViewGroup mBackupView;

	@BindView(R.id.coinTitleRD)
	TextView mCoinTitle;

	@BindView(R.id.holdingsTitleRD)
	TextView mHoldingsTitle;

	@BindView(R.id.priceTitleRD)
	TextView mPriceTitle;

	@BindView(R.id.optionsButton)
	FloatingActionButton mOptionsButton;

	@BindView(R.id.errorView)
	ViewGroup mErrorView;

	@BindView(R.id.error_text)
	TextView mErrorText;

	@BindView(R.id.emptyView)
	ViewGroup mEmptyView;

	@BindView(R.id.empty_text)
	TextView mEmptyText;

	/**
	 * Used by the balance callbacks as the test that views are still bound: when it is null, as
	 * after ButterKnife unbinds in onDestroy, most of their header, list and summary work is
	 * skipped.
	 */
	@BindView(R.id.btcBalance)
	TextView mBtcBalance;

	@BindView(R.id.btcSymbol)
	ImageView mBtcSymbol;

	/**
	 * Text label for the headline unit; each balance callback that touches it and the BTC icon
	 * leaves exactly one of the two visible, and some of them set this label's text to the unit
	 * they display.
	 */
	@BindView(R.id.usdtSymbol)
	TextView mUsdtSymbol;

	/**
	 * Signed change shown under the headline by onFullBalancesUpdated; the text and the tint of
	 * the icon beside it are coloured green, red or neutral from the sign of the printed change.
	 */
	@BindView(R.id.btcBalanceIncrement)
	TextView mBtcBalanceIncrement;

	@BindView(R.id.btcSymbolIncrement)
	ImageView mBtcSymbolIncrement;

	@BindView(R.id.sinceBTCIncrement)
	TextView mSinceBTCIncrement;

	@BindView(R.id.btcIncrementView)
	ViewGroup mBtcIncrementView;

	@BindView(R.id.fiatBalance)
	TextView mFiatBalance;

	@BindView(R.id.backupLoadingView)
	View mBackupLoadingView;
	@BindView(R.id.backupLoadingImage)
	ImageView mBackupLoadingImage;

	@BindView(R.id.walletHistoryContainer)
	ViewGroup mWalletHistoryContainer;

	@BindView(R.id.walletHistoryNotEnabledView)
	ViewGroup mWalletHistoryNotEnabledView;

	@BindView(R.id.walletHistoryErrorView)
	ViewGroup mWalletHistoryErrorView;

	@BindView(R.id.walletHistoryErrorLabel)
	TextView mWalletHistoryErrorLabel;

	@BindView(R.id.walletHistoryReducedChartView)
	ViewGroup mWalletHistoryReducedChartView;

	@BindView(R.id.walletHistoryLastIncrementView)
	ViewGroup mWalletHistoryLastIncrementView;

	@BindView(R.id.walletHistoryLastIncrementValue)
	TextView mWalletHistoryLastIncrementValue;

	@BindView(R.id.walletHistoryAllTimeIncrementView)
	ViewGroup mWalletHistoryAllTimeIncrementView;

	@BindView(R.id.walletHistoryAllTimeIncrementValue)
	TextView mWalletHistoryAllTimeIncrementValue;

	/**
	 * Compact wallet-history chart, configured once by setupWalletHistoryChart and refilled by
	 * onCurrencyListUpdated; touch is disabled on it, so it is display only.
	 */
	@BindView(R.id.walletHistoryReducedChart)
	LineChart mWalletHistoryReducedChart;

	@BindView(R.id.walletPieContainer)
	ViewGroup mWalletPieContainer;

	/**
	 * Holdings pie; its data and tap listener are replaced on every onPieBalancesLoaded, and a
	 * tapped slice fills the three selected-currency views below it through the presenter.
	 */
	@BindView(R.id.walletPieChart)
	PieChart mWalletPieChart;

	@BindView(R.id.selectedPieCurrencyIcon)
	ImageView mSelectedPieCurrencyIcon;

	@BindView(R.id.selectedPieAmountValue)
	TextView mSelectedPieAmountValue;

	@BindView(R.id.selectedPieFiatValue)
	TextView mSelectedPieFiatValue;

	@BindView(R.id.loadingImage)
	ImageView mLoadingImage;
	@BindView(R.id.loadingView)
	View mLoadingView;

	/**
	 * Shared list for every wallet kind; each balance callback installs a fresh layout manager and
	 * its own adapter, so the list shows whichever kind reported last.
	 */
	@BindView(R.id.walletRecyclerView)
	RecyclerView mWalletRecyclerView;

	@BindView(R.id.backupsRecyclerView)
	RecyclerView mBackupsRecyclerView;

	@BindView(R.id.swipe_refresh_layout)
	SwipeRefreshLayout mSwipeRefreshLayout;

	@BindView(R.id.mainContainerView)
	View mMainContainerView;

	@BindView(R.id.priceSortIcon)
	ImageView mPriceSortIcon;

	@BindView(R.id.coinSortIcon)
	ImageView mCoinSortIcon;

	@BindView(R.id.holdingsSortIcon)
	ImageView mHoldingsSortIcon;

	/**
	 * Each adapter field keeps the latest adapter of its kind so that a later callback with a null
	 * response can empty it. spotAdapter is shared by onBalancesUpdated, onFullBalancesUpdated and
	 * onFuturesRowUpdated, and it is the only adapter that onCoinsLoaded refills and onShowAll
	 * clears.
	 */
	private GenericBalanceAdapter spotAdapter;
	private MarginBalanceAdapter crossMarginAdapter;
	private MarginDebtAdapter marginDebtAdapter;
	private MarginCoinAdapter marginUsdtAdapter;
	private FuturesBalanceAdapter futuresAdapter;
	/**
	 * Backup list adapter, rebuilt by every onOrdersLoaded; its clicks reach the presenter only
	 * while one exists.
	 */
	private WalletBackupAdapter backupsAdapter;

	@BindView(R.id.marginHeaderView)
	ViewGroup mMarginHeaderView;

	@BindView(R.id.futuresHeaderView)
	ViewGroup mFuturesHeaderView;

	@BindView(R.id.riskView)
	ViewGroup mRiskView;

	@BindView(R.id.riskValueLabel)
	TextView mRiskValueLabel;

	@BindView(R.id.riskLabel)
	TextView mRiskLabel;

	@BindView(R.id.riskStatusLabel)
	TextView mRiskStatusLabel;

	@BindView(R.id.totalDebtValueLabel)
	TextView mTotalDebtValueLabel;

	@BindView(R.id.accountEquityValueLabel)
	TextView mAccountEquityValueLabel;

	@BindView(R.id.walletBalanceLabel)
	TextView mWalletBalanceLabel;

	@BindView(R.id.walletBalanceValueLabel)
	TextView mWalletBalanceValueLabel;

	@BindView(R.id.accountEquityView)
	ViewGroup mAccountEquityView;

	@BindView(R.id.totalDebtFiatValueLabel)
	TextView mTotalDebtFiatValueLabel;

	@BindView(R.id.accountEquityFiatValueLabel)
	TextView mAccountEquityFiatValueLabel;

	@BindView(R.id.marginUsedLabel)
	TextView mMarginUsedLabel;

	@BindView(R.id.marginUsedValueLabel)
	TextView mMarginUsedValueLabel;

	@BindView(R.id.maintenanceMarginLabel)
	TextView mMaintenanceMarginLabel;

	@BindView(R.id.maintenanceMarginValueLabel)
	TextView mMaintenanceMarginValueLabel;

	@BindView(R.id.unrealizedPNLLabel)
	TextView mUnrealizedPNLLabel;

	@BindView(R.id.unrealizedPNLValueLabel)
	TextView mUnrealizedPNLValueLabel;

	@BindView(R.id.walletFuturesModeContainer)
	ViewGroup mWalletFuturesModeContainer;

	@BindView(R.id.walletFuturesModeUsdtM)
	TextView mWalletFuturesModeUsdtM;

	@BindView(R.id.walletFuturesModeCoinM)
	TextView mWalletFuturesModeCoinM;

	@BindView(R.id.walletTypeContainer)
	ViewGroup mWalletTypeContainer;

	@BindView(R.id.walletTypeAll)
	TextView mWalletTypeAll;

	@BindView(R.id.walletTypeSplit)
	TextView mWalletTypeSplit;

	@BindView(R.id.walletHistoryNotEnoughDataView)
	ViewGroup mWalletHistoryNotEnoughDataView;

	/**
	 * Shown by onRefreshMargin and hidden by hideWalletValues.
	 */
	@BindView(R.id.walletValuesContainer)
	ViewGroup mWalletValuesContainer;

	/**
	 * Created in onActivityCreated. Lifecycle and click handlers call it without a null check, so
	 * they depend on that having run, while the public refresh and toggle entry points test for
	 * null first.
	 */
	private WalletRDPresenter presenter;

	/**
	 * Mirrors the fragment's hidden state: it is set from isHidden() at attach time and from
	 * onHiddenChanged afterwards. onCreateOptionsMenu inflates the wallet menu only while it is
	 * false, isWalletHidden reports it to the presenter, and toggleVirtualWallet passes its
	 * negation.
	 */
	private boolean hidden;
	private Unbinder unbinder;

	/**
	 * Host activity, cast in onActivityCreated; while it is null, onCreateOptionsMenu skips
	 * inflation and the drawer button does nothing.
	 */
	private MainRDActivity mainActivity;

	/**
	 * Null until onCreateOptionsMenu inflates the wallet menu; every method here that changes
	 * their icon or visibility checks for null first.
	 */
	private MenuItem virtualMenuItem;
	private MenuItem pieChartMenuItem;
	/**
	 * Buffer for a virtual-mode state that arrives before the menu exists: onSetEnabled records it
	 * here when virtualMenuItem is null, and onCreateOptionsMenu applies pendingVirtualEnabled
	 * once and clears the flag. Only the latest value is kept, so two early calls leave just the
	 * second.
	 */
	private boolean pendingVirtualMode = false;
	private boolean pendingVirtualEnabled = false;

	/**
	 * Shared formatter used by onFuturesRowUpdated for the fiat total; it gets its "0.00" pattern
	 * and DOWN rounding only at the end of onActivityCreated, so until then it formats with the
	 * locale's default number pattern.
	 */
	DecimalFormat numberFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);

	// BalanceListener callbacks

	@Override
	public void onShow() {

		// Hides the empty-state message that onMessage shows.
		mEmptyView.setVisibility(View.GONE);
		// The selectors show at each load; the presenter hides those the mode doesn't use.
		mWalletFuturesModeContainer.setVisibility(View.VISIBLE);
		mWalletTypeContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the futures wallet options as a popup anchored on the options button. The popup is
	 * built anew on each call, so the wallet history and transfer items reflect the presenter's
	 * current canOpenWalletHistory and canTransfer answers; picking either is forwarded to the
	 * presenter, and any other item is reported as not handled.
	 */
	@Override
	public void onHide() {

		// Wraps the context in the popup style so the menu takes that theme instead of the
		// activity's.
		ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.PopupMenuStyle);

		PopupMenu popup = new PopupMenu(ctw, mOptionsButton);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.wallet_history:
					presenter.onOpenWalletHistory();
					return true;

				case R.id.transfer:
					presenter.onTransferClicked();
					return true;

				default:
					return false;
				}
			}
		});

		popup.inflate(R.menu.futures_wallet_options_menu);

		// findItem returns null when the inflated menu has no item with that id, so each
		// visibility update is guarded and a menu resource without the item is tolerated.
		MenuItem walletHistoryMenuItem = popup.getMenu().findItem(R.id.wallet_history);
		if(walletHistoryMenuItem != null) {
			if(presenter.canOpenWalletHistory()) { walletHistoryMenuItem.setVisible(true); }
			else { walletHistoryMenuItem.setVisible(false); }
		}

		MenuItem transferMenuItem = popup.getMenu().findItem(R.id.transfer);
		if(transferMenuItem != null) {
			if(presenter.canTransfer()) { transferMenuItem.setVisible(true); }
			else { transferMenuItem.setVisible(false); }
		}

		popup.show();
	}

	/**
	 * Resets the headline to a zero balance with no fiat text, hides the margin, futures, risk and
	 * increment sections, empties the generic list and hides the options button. Nothing happens
	 * while views are unbound.
	 */
	@Override
	public void onShowAll() {

		if(mBtcBalance != null) {

			mBtcBalance.setText("0.00");
			mFiatBalance.setText("");

			mMarginHeaderView.setVisibility(View.GONE);
			mFuturesHeaderView.setVisibility(View.GONE);

			mRiskView.setVisibility(View.GONE);
			mBtcIncrementView.setVisibility(View.GONE);
			mSinceBTCIncrement.setVisibility(View.GONE);

			// spotAdapter stays null until one of the generic or futures-row callbacks has built
			// it.
			if(spotAdapter != null) {

				spotAdapter.clear();
			}

			onSelect();
		}
	}

	/**
	 * Shows the margin wallet options popup. Unlike showMarginOptionsMenu, the wallet history item
	 * is always hidden here, while borrow, repay and transfer follow the presenter's can-checks;
	 * the click handling is the same and forwards each of the four actions.
	 */
	@Override
	public void onHideAll() {

		ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.PopupMenuStyle);

		PopupMenu popup = new PopupMenu(ctw, mOptionsButton);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.borrow:
					presenter.onBorrowClicked();
					return true;

				case R.id.repay:
					presenter.onRepayClicked();
					return true;

				case R.id.wallet_history:
					presenter.onOpenWalletHistory();
					return true;

				case R.id.transfer:
					presenter.onTransferClicked();
					return true;

				default:
					return false;
				}
			}
		});

		popup.inflate(R.menu.margin_wallet_options_menu);

		MenuItem walletHistoryMenuItem = popup.getMenu().findItem(R.id.wallet_history);
		if(walletHistoryMenuItem != null) {
			walletHistoryMenuItem.setVisible(false);
		}

		MenuItem borrowMenuItem = popup.getMenu().findItem(R.id.borrow);
		if(borrowMenuItem != null) {
			if(presenter.canBorrow()) { borrowMenuItem.setVisible(true); }
			else { borrowMenuItem.setVisible(false); }
		}

		MenuItem repayMenuItem = popup.getMenu().findItem(R.id.repay);
		if(repayMenuItem != null) {
			if(presenter.canRepay()) { repayMenuItem.setVisible(true); }
			else { repayMenuItem.setVisible(false); }
		}

		MenuItem transferMenuItem = popup.getMenu().findItem(R.id.transfer);
		if(transferMenuItem != null) {
			if(presenter.canTransfer()) { transferMenuItem.setVisible(true); }
			else { transferMenuItem.setVisible(false); }
		}

		popup.show();
	}

	/**
	 * Shows the margin wallet options popup with all four items gated by the presenter: wallet
	 * history by canOpenWalletHistory, borrow by canBorrow, repay by canRepay and transfer by
	 * canTransfer.
	 */
	@Override
	public void showMarginOptionsMenu() {

		ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.PopupMenuStyle);

		PopupMenu popup = new PopupMenu(ctw, mOptionsButton);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.borrow:
					presenter.onBorrowClicked();
					return true;

				case R.id.repay:
					presenter.onRepayClicked();
					return true;

				case R.id.wallet_history:
					presenter.onOpenWalletHistory();
					return true;

				case R.id.transfer:
					presenter.onTransferClicked();
					return true;

				default:
					return false;
				}
			}
		});

		popup.inflate(R.menu.margin_wallet_options_menu);

		MenuItem walletHistoryMenuItem = popup.getMenu().findItem(R.id.wallet_history);
		if(walletHistoryMenuItem != null) {
			if(presenter.canOpenWalletHistory()) { walletHistoryMenuItem.setVisible(true); }
			else { walletHistoryMenuItem.setVisible(false); }
		}

		MenuItem borrowMenuItem = popup.getMenu().findItem(R.id.borrow);
		if(borrowMenuItem != null) {
			if(presenter.canBorrow()) { borrowMenuItem.setVisible(true); }
			else { borrowMenuItem.setVisible(false); }
		}

		MenuItem repayMenuItem = popup.getMenu().findItem(R.id.repay);
		if(repayMenuItem != null) {
			if(presenter.canRepay()) { repayMenuItem.setVisible(true); }
			else { repayMenuItem.setVisible(false); }
		}

		MenuItem transferMenuItem = popup.getMenu().findItem(R.id.transfer);
		if(transferMenuItem != null) {
			if(presenter.canTransfer()) { transferMenuItem.setVisible(true); }
			else { transferMenuItem.setVisible(false); }
		}

		popup.show();
	}

	/**
	 * Asks the user to confirm starting wallet history tracking; the dialog callback forwards the
	 * confirmation to the presenter's onStartTrackingConfirmed.
	 */
	@Override
	public void onRefreshFutures() {

		DialogUtils.showConfirmDialog(context, context.getString(R.string.attention), context.getString(R.string.wallet_history_start_tracking_confirmation), new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {

				presenter.onStartTrackingConfirmed();
			}
		});
	}

	/**
	 * Shows the wallet values container; hideWalletValues below is its counterpart.
	 */
	@Override
	public void onRefreshMargin() {

		if(mWalletValuesContainer != null) {
			mWalletValuesContainer.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void hideWalletValues() {

		if(mWalletValuesContainer != null) {
			mWalletValuesContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the exchange wallet options popup, with wallet history and transfer gated by the
	 * presenter and forwarded to it when picked.
	 */
	@Override
	public void onRefreshAll() {

		ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.PopupMenuStyle);

		PopupMenu popup = new PopupMenu(ctw, mOptionsButton);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.wallet_history:
					presenter.onOpenWalletHistory();
					return true;

				case R.id.transfer:
					presenter.onTransferClicked();
					return true;

				default:
					return false;
				}
			}
		});

		popup.inflate(R.menu.exchange_wallet_options_menu);

		MenuItem walletHistoryMenuItem = popup.getMenu().findItem(R.id.wallet_history);
		if(walletHistoryMenuItem != null) {
			if(presenter.canOpenWalletHistory()) { walletHistoryMenuItem.setVisible(true); }
			else { walletHistoryMenuItem.setVisible(false); }
		}

		MenuItem transferMenuItem = popup.getMenu().findItem(R.id.transfer);
		if(transferMenuItem != null) {
			if(presenter.canTransfer()) { transferMenuItem.setVisible(true); }
			else { transferMenuItem.setVisible(false); }
		}

		popup.show();
	}

	/**
	 * Shows the coin-margined futures options popup. Its click handler reacts only to transfer;
	 * every other item, including wallet history when it is visible, returns false and calls
	 * nothing.
	 */
	@Override
	public void showFuturesCoinMOptionsMenu() {

		ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.PopupMenuStyle);

		PopupMenu popup = new PopupMenu(ctw, mOptionsButton);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.transfer:
					presenter.onTransferClicked();
					return true;

				default:
					return false;
				}
			}
		});

		popup.inflate(R.menu.futures_coin_m_wallet_options_menu);

		MenuItem walletHistoryMenuItem = popup.getMenu().findItem(R.id.wallet_history);
		if(walletHistoryMenuItem != null) {
			if(presenter.canOpenWalletHistory()) { walletHistoryMenuItem.setVisible(true); }
			else { walletHistoryMenuItem.setVisible(false); }
		}

		MenuItem transferMenuItem = popup.getMenu().findItem(R.id.transfer);
		if(transferMenuItem != null) {
			if(presenter.canTransfer()) { transferMenuItem.setVisible(true); }
			else { transferMenuItem.setVisible(false); }
		}

		popup.show();
	}

	/**
	 * Hides the pie container; onRestoreState shows it again.
	 */
	@Override
	public void onRetry() {

		if(mWalletPieContainer != null) {
			mWalletPieContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the presenter's warning text in a confirm dialog and reports the confirmation back
	 * through onWarningConfirmed.
	 */
	@Override
	public void onWarning(String message) {

		DialogUtils.showConfirmDialog(context, context.getString(R.string.attention), message, new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {

				presenter.onWarningConfirmed();
			}
		});
	}

	/**
	 * Hides the compact history chart section; onShowSpot shows it.
	 */
	@Override
	public void onCollapsePanel() {

		if(mWalletHistoryReducedChartView != null) {
			mWalletHistoryReducedChartView.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides the coin list; showWalletList shows it again.
	 */
	@Override
	public void onExpandPanel() {

		if(mWalletRecyclerView != null) {
			mWalletRecyclerView.setVisibility(View.GONE);
		}
	}

	@Override
	public void showWalletList() {

		if(mWalletRecyclerView != null) {
			mWalletRecyclerView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows the virtual-wallet label and changes the holdings column title to the combined hold
	 * and increment text; onBalanceRefreshStart restores the plain title.
	 */
	@Override
	public void onDetailsOpened() {

		if(mVirtualWalletLabel != null) {
			mVirtualWalletLabel.setVisibility(View.VISIBLE);
			mHoldingsTitle.setText(context.getString(R.string.hold) + " / " + context.getString(R.string.increment_short));
		}
	}

	/**
	 * Shows the empty-backups placeholder; onCloseMenu hides it.
	 */
	@Override
	public void onDetailsClosed() {

		if(mEmptyBackupsContainer != null) {
			mEmptyBackupsContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The backup item is final so the dialog callback can hand that same item to
	 * onRestoreBackupConfirmed once the user confirms.
	 */
	@Override
	public void onBackupItemSelected(String message, final WalletHistoryBackupItem backupItem) {

		DialogUtils.showConfirmDialog(context, context.getString(R.string.attention), message, new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {

				presenter.onRestoreBackupConfirmed(backupItem);
			}
		});
	}

	/**
	 * Shows a plain message dialog; no callback is attached, so nothing is reported back.
	 */
	@Override
	public void onAddressChanged(String message) {

		DialogUtils.showMessageDialog(context, context.getString(R.string.attention), message, false);
	}

	/**
	 * Builds the holdings pie from raw balance items and wires taps on its slices back to the
	 * presenter. The list arrives untyped and is cast to CurrencyBalanceItem elements, so an
	 * element of any other type throws ClassCastException in the loops.
	 */
	@Override
	public void onPieBalancesLoaded(final ArrayList balances, String fiatCurrency) {

		if(mWalletPieChart != null) {

			ArrayList<CurrencyBalanceItem> pieItems = new ArrayList<>();

			// The first pass sums every fiat value, including zero or negative ones, to get the
			// total that each share is measured against.
			double totalFiat = 0;
			for(CurrencyBalanceItem balanceItem : (ArrayList<CurrencyBalanceItem>) balances) {

				totalFiat += balanceItem.getBalanceFiat();
			}

			// Coins below 5% of the total are merged into a single "other" slice
			CurrencyBalanceItem otherItem = null;
			// With a total of zero or less no slices are built and the chart receives an empty
			// data set. A coin gets its own slice only when its share is strictly above 5 percent:
			// with a total of 1000, a coin worth 60 is 6 percent and stands alone, while one worth
			// exactly 50 is 5.0 percent and goes into the other slice.
			if(totalFiat > 0) {

				for(CurrencyBalanceItem balanceItem : (ArrayList<CurrencyBalanceItem>) balances) {

					double balanceFiat = balanceItem.getBalanceFiat();
					// Items with zero or negative fiat value are left out of the pie altogether.
					if(balanceFiat > 0) {

						if(100.0 * balanceFiat / totalFiat > 5.0) {

							pieItems.add(balanceItem);
							continue;
						}

						// The other item is created on the first small coin and accumulates the
						// fiat value of each later one; it is appended after the large coins, so
						// when present it is the last slice.
						if(otherItem == null) {

							otherItem = new CurrencyBalanceItem();
							otherItem.setCurrency(context.getString(R.string.other).toUpperCase());
							otherItem.setBalanceFiat(0.0);
						}
						otherItem.setBalanceFiat(otherItem.getBalanceFiat() + balanceFiat);
					}
				}
			}

			if(otherItem != null) {

				pieItems.add(otherItem);
			}

			mWalletPieChart.getLegend().setEnabled(false);
			mWalletPieChart.getDescription().setEnabled(false);
			mWalletPieChart.setHighlightPerTapEnabled(true);
			mWalletPieChart.setRotationEnabled(false);
			mWalletPieChart.setEntryLabelColor(Color.BLACK);
			mWalletPieChart.setEntryLabelTypeface(ResourcesCompat.getFont(context, R.font.din_bold));
			mWalletPieChart.setEntryLabelTextSize(15f);

			ArrayList<PieEntry> entries = new ArrayList<>();
			for(CurrencyBalanceItem pieItem : pieItems) {

				// Labels are upper-cased so they line up with the upper-cased currency names
				// compared in the selection listener below.
				String label = pieItem.getCurrency();
				if(label != null) {

					label = label.toUpperCase();
				}
				entries.add(new PieEntry((float) pieItem.getBalanceFiat(), label));
			}

			PieDataSet dataSet = new PieDataSet(entries, "");
			dataSet.setSliceSpace(1f);
			dataSet.setIconsOffset(new MPPointF(40f, 0f));
			dataSet.setSelectionShift(5f);

			PieData data = new PieData(dataSet);
			// The entry value is the fiat amount, not the share, and PieValueFormatter is given 2
			// and the fiat currency to print it.
			data.setValueFormatter(new PieValueFormatter(2, fiatCurrency));
			mWalletPieChart.setData(data);

			mWalletPieChart.setDrawHoleEnabled(true);
			// Hole radius 50 and transparent ring 55 are percentages of the pie radius, leaving a
			// thin translucent ring around the hole.
			mWalletPieChart.setTransparentCircleRadius(55f);
			mWalletPieChart.setHoleRadius(50f);
			mWalletPieChart.setHoleColor(ContextCompat.getColor(context, R.color.full_transparent));
			mWalletPieChart.setTransparentCircleColor(ContextCompat.getColor(context, R.color.black));
			mWalletPieChart.setTransparentCircleAlpha(90);

			// Five library palettes are concatenated into one colour list; the chart library picks
			// colours by index modulo the list length, so a pie with more slices than colours
			// repeats them from the start.
			ArrayList<Integer> colors = new ArrayList<>();
			for(int color : ColorTemplate.VORDIPLOM_COLORS) {
				colors.add(color);
			}
			for(int color : ColorTemplate.JOYFUL_COLORS) {
				colors.add(color);
			}
			for(int color : ColorTemplate.COLORFUL_COLORS) {
				colors.add(color);
			}
			for(int color : ColorTemplate.LIBERTY_COLORS) {
				colors.add(color);
			}
			for(int color : ColorTemplate.PASTEL_COLORS) {
				colors.add(color);
			}
			dataSet.setColors(colors);

			data.setValueTextSize(14f);
			data.setValueTextColor(Color.BLACK);
			data.setValueTypeface(ResourcesCompat.getFont(context, R.font.din_medium));

			mWalletPieChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
				@Override
				public void onValueSelected(Entry entry, Highlight highlight) {

					// The tapped label is matched case-insensitively against the original
					// balances, not the pie items, and the first balance whose upper-cased
					// currency equals it goes to onPieItemSelected. The other slice matches no
					// balance unless a coin carries that very name, so tapping it clears the
					// selection.
					PieEntry pieEntry = (PieEntry) entry;
					for(CurrencyBalanceItem balanceItem : (ArrayList<CurrencyBalanceItem>) balances) {

						String currency = balanceItem.getCurrency() != null ? balanceItem.getCurrency().toUpperCase() : "";
						if(pieEntry.getLabel().equalsIgnoreCase(currency)) {

							presenter.onPieItemSelected(balanceItem);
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

			// Animates both axes over 600 ms, which also redraws the chart with the new data.
			mWalletPieChart.animateXY(600, 600);
		}
	}

	/**
	 * Fills the selected-slice views for one currency, or clears them when given null. The icon is
	 * cleared before a new one loads, so an empty icon path leaves the icon blank instead of
	 * showing the previous coin.
	 */
	@Override
	public void onCurrencyBalanceUpdated(CurrencyBalanceItem currencyBalanceItem, String fiatCurrency) {

		if(currencyBalanceItem != null) {

			mSelectedPieCurrencyIcon.setImageDrawable(null);
			mSelectedPieFiatValue.setText("");

			// Currencies starting with a digit get an underscore prefix before the icon lookup, so
			// "3abc" becomes "_3abc". Demo accounts swap the euro and dollar codes for their own
			// icon keys.
			String currency = currencyBalanceItem.getCurrency().toLowerCase();
			if(currency != null && !currency.isEmpty() && Character.isDigit(currency.charAt(0))) {

				currency = "_" + currency;
			}
			if(currency.equalsIgnoreCase("EUR") && AccountManager.getInstance(context).isDemo()) { currency = "eur_w"; }
			else if(currency.equalsIgnoreCase("USD") && AccountManager.getInstance(context).isDemo()) { currency = "usd_w"; }
			String iconPath = FormatUtils.getCoinIconPath(currency, context);
			if (iconPath != null && !iconPath.isEmpty()) {
				Glide.with(context).load(iconPath).into(mSelectedPieCurrencyIcon);
			}

			// Rounding to 10 places with HALF_DOWN first removes binary noise before the format
			// truncates: 0.29 as a double is 0.28999999999999998…, which becomes 0.2900000000 and
			// prints "0.29", where truncating the raw value would print "0.28".
			BigDecimal currencyBalance = new BigDecimal(currencyBalanceItem.getBalance()).setScale(10, RoundingMode.HALF_DOWN);
			DecimalFormat bitcoinFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
			bitcoinFormat.setRoundingMode(RoundingMode.DOWN);

			// The pattern depends on the lower-cased currency. With DOWN rounding, a BTC balance
			// of 0.123456789 prints "0.123456", an ETH or BCH balance of 1.23456 prints "1.2345",
			// and any other coin worth 12.349 prints "12.34".
			if(currency.equalsIgnoreCase("BTC")) { bitcoinFormat.applyPattern("0.00####"); }
			else if(currency.equalsIgnoreCase("ETH")) { bitcoinFormat.applyPattern("0.00##"); }
			else if(currency.equalsIgnoreCase("BCH")) { bitcoinFormat.applyPattern("0.00##"); }
			else { bitcoinFormat.applyPattern("0.00"); }

			DecimalFormat euroFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
			euroFormat.setRoundingMode(RoundingMode.DOWN);
			euroFormat.applyPattern("0.00######");

			String text = bitcoinFormat.format(currencyBalance);
			mSelectedPieAmountValue.setText(text);

			// String.format rounds half-up, unlike the truncating amount above, so a fiat value of
			// 3.456 with currency USD shows as "(~3.46 USD)" in a locale that uses a dot.
			text = String.format(AppConstants.LocaleHolder.locale, "%.2f", currencyBalanceItem.getBalanceFiat());
			mSelectedPieFiatValue.setText("(~" + text + " " + fiatCurrency + ")");
		}
		else {

			clearSelectedPie();
		}
	}

	/**
	 * Shows one margin variant: a headline total in BTC, a fiat total and a MarginCoinAdapter
	 * list, with the margin, futures, risk and increment sections hidden. A null response instead
	 * empties the last list of this kind and resets the totals and summary labels; while views are
	 * unbound nothing happens.
	 */
	@Override
	public void onMarginSummaryUpdated(MarginBalanceResponse marginBalanceResponse, double fiatRate, String fiatCurrency, boolean allowBackup) {

		if(mBtcBalance != null) {

			if (marginBalanceResponse != null) {

				final DecimalFormat bitcoinFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
				bitcoinFormat.setRoundingMode(RoundingMode.DOWN);
				bitcoinFormat.applyPattern("0.00####");

				DecimalFormat euroFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
				euroFormat.setRoundingMode(RoundingMode.DOWN);
				euroFormat.applyPattern("0.00");

				DecimalFormat euroFormat6 = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
				euroFormat6.setRoundingMode(RoundingMode.DOWN);
				euroFormat6.applyPattern("0.00######");

				mFiatBalance.setVisibility(View.VISIBLE);
				// A fiatRate of -1 means no fiat value and shows "N/A"; otherwise fiatRate itself
				// is printed as the fiat total. new BigDecimal(double) throws
				// NumberFormatException for NaN or infinity, and the catch turns that into "N/A"
				// as well.
				if (fiatRate == -1) {

					mFiatBalance.setText("N/A " + fiatCurrency);
				} else {
					try {
						BigDecimal currencyBalance = new BigDecimal(fiatRate).setScale(10, RoundingMode.HALF_DOWN);
						mFiatBalance.setText(euroFormat.format(currencyBalance) + " " + fiatCurrency);
					} catch (Exception e) {
						mFiatBalance.setText("N/A " + fiatCurrency);
					}
				}
				// The BTC total gets the same 10-place rounding and then "0.00####" with DOWN, so
				// 1.234567891 prints "1.234567".
				BigDecimal bitcoinBalance = new BigDecimal(marginBalanceResponse.getTotalAssetOfBtc()).setScale(10, RoundingMode.HALF_DOWN);
				mBtcBalance.setText(bitcoinFormat.format(bitcoinBalance));

				ArrayList<CurrencyBalanceItem> balances = marginBalanceResponse.getBalances();

				// A new adapter is made on every update instead of refreshing the old one;
				// setHasFixedSize tells RecyclerView that adapter changes do not resize the list
				// view itself.
				marginUsdtAdapter = new MarginCoinAdapter(getActivity(), balances, fiatCurrency);
				marginUsdtAdapter.setOnItemClickListener(new MarginCoinAdapter.OnItemClickListener() {
					@Override
					public void onItemClick(CurrencyBalanceItem currencyBalanceItem) {

						presenter.onItemClicked(currencyBalanceItem);
					}
				});

				LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
				mWalletRecyclerView.setLayoutManager(llm);
				mWalletRecyclerView.setHasFixedSize(true);

				mWalletRecyclerView.setAdapter(marginUsdtAdapter);

				mBtcSymbol.setVisibility(View.VISIBLE);
				mUsdtSymbol.setVisibility(View.GONE);

				mMarginHeaderView.setVisibility(View.GONE);
				mFuturesHeaderView.setVisibility(View.GONE);

				mRiskView.setVisibility(View.GONE);
				mBtcIncrementView.setVisibility(View.GONE);
				mSinceBTCIncrement.setVisibility(View.GONE);

				// allowBackup picks the options button state: true shows it through onEnableSort,
				// false hides it through onSelect.
				if (allowBackup) {

					onEnableSort();
				} else {

					onSelect();
				}
			} else {

				// The list is emptied only if an adapter of this kind was built earlier; the
				// recycler view may be showing another kind's adapter at that moment.
				if (marginUsdtAdapter != null) {

					marginUsdtAdapter.setBalances(new ArrayList<CurrencyBalanceItem>());
				}

				mBtcBalance.setText("0.00");
				mFiatBalance.setText("0.00 " + fiatCurrency);

				mRiskValueLabel.setText("-");
				mRiskStatusLabel.setText("-");
				mTotalDebtValueLabel.setText("-");
				mAccountEquityValueLabel.setText("-");
				mTotalDebtFiatValueLabel.setText("-");
				mAccountEquityFiatValueLabel.setText("-");

				mBtcIncrementView.setVisibility(View.GONE);
				mSinceBTCIncrement.setVisibility(View.GONE);

				if (allowBackup) {

					onEnableSort();
				} else {

					onSelect();
				}

				mBtcSymbol.setVisibility(View.VISIBLE);
				mUsdtSymbol.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Same headline, fiat and null handling as onMarginSummaryUpdated, but the list uses
	 * MarginBalanceAdapter, kept in crossMarginAdapter.
	 */
	@Override
	public void onMarginBalanceUpdated(MarginBalanceResponse marginBalanceResponse, double fiatRate, String fiatCurrency, boolean allowBackup) {

		if(mBtcBalance != null) {

			if(marginBalanceResponse != null) {

				final DecimalFormat bitcoinFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
				bitcoinFormat.setRoundingMode(RoundingMode.DOWN);
				bitcoinFormat.applyPattern("0.00####");

				DecimalFormat euroFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
				euroFormat.setRoundingMode(RoundingMode.DOWN);
				euroFormat.applyPattern("0.00");

				DecimalFormat euroFormat6 = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
				euroFormat6.setRoundingMode(RoundingMode.DOWN);
				euroFormat6.applyPattern("0.00######");

				mFiatBalance.setVisibility(View.VISIBLE);
				if (fiatRate == -1) {

					mFiatBalance.setText("N/A " + fiatCurrency);
				}
				else {
					try {
						BigDecimal currencyBalance = new BigDecimal(fiatRate).setScale(10, RoundingMode.HALF_DOWN);
						mFiatBalance.setText(euroFormat.format(currencyBalance) + " " + fiatCurrency);
					}
					catch(Exception e) {
						mFiatBalance.setText("N/A " + fiatCurrency);
					}
				}
				BigDecimal bitcoinBalance = new BigDecimal(marginBalanceResponse.getTotalAssetOfBtc()).setScale(10, RoundingMode.HALF_DOWN);
				mBtcBalance.setText(bitcoinFormat.format(bitcoinBalance));

				ArrayList<CurrencyBalanceItem> balances = marginBalanceResponse.getBalances();

				crossMarginAdapter = new MarginBalanceAdapter(getActivity(), balances, fiatCurrency);
				crossMarginAdapter.setOnItemClickListener(new MarginBalanceAdapter.OnItemClickListener() {
					@Override
					public void onItemClick(CurrencyBalanceItem currencyBalanceItem) {

						presenter.onItemClicked(currencyBalanceItem);
					}
				});

				LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
				mWalletRecyclerView.setLayoutManager(llm);
				mWalletRecyclerView.setHasFixedSize(true);

				mWalletRecyclerView.setAdapter(crossMarginAdapter);

				mBtcSymbol.setVisibility(View.VISIBLE);
				mUsdtSymbol.setVisibility(View.GONE);

				mMarginHeaderView.setVisibility(View.GONE);
				mFuturesHeaderView.setVisibility(View.GONE);

				mRiskView.setVisibility(View.GONE);
				mBtcIncrementView.setVisibility(View.GONE);
				mSinceBTCIncrement.setVisibility(View.GONE);

				if(allowBackup) {

					onEnableSort();
				}
				else {

					onSelect();
				}
			}
			else {

				if(crossMarginAdapter != null) {

					crossMarginAdapter.setBalances(new ArrayList<CurrencyBalanceItem>());
				}

				mBtcBalance.setText("0.00");
				mFiatBalance.setText("0.00 " + fiatCurrency);

				mRiskValueLabel.setText("-");
				mRiskStatusLabel.setText("-");
				mTotalDebtValueLabel.setText("-");
				mAccountEquityValueLabel.setText("-");
				mTotalDebtFiatValueLabel.setText("-");
				mAccountEquityFiatValueLabel.setText("-");

				mBtcIncrementView.setVisibility(View.GONE);
				mSinceBTCIncrement.setVisibility(View.GONE);

				if(allowBackup) {

					onEnableSort();
				}
				else {

					onSelect();
				}

				mBtcSymbol.setVisibility(View.VISIBLE);
				mUsdtSymbol.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Besides the headline and a MarginDebtAdapter list, this variant shows the margin header and
	 * risk view with the debt ratio and total borrowed amounts, and hides the account equity view.
	 */
	@Override
	public void onMarginRowUpdated(MarginBalanceResponse marginBalanceResponse, double fiatRate, String fiatCurrency, boolean allowBackup) {

		if(mBtcBalance != null) {

			if(marginBalanceResponse != null) {

				final DecimalFormat bitcoinFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
				bitcoinFormat.setRoundingMode(RoundingMode.DOWN);
				bitcoinFormat.applyPattern("0.00####");

				DecimalFormat euroFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
				euroFormat.setRoundingMode(RoundingMode.DOWN);
				euroFormat.applyPattern("0.00");

				DecimalFormat euroFormat6 = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
				euroFormat6.setRoundingMode(RoundingMode.DOWN);
				euroFormat6.applyPattern("0.00######");

				mFiatBalance.setVisibility(View.VISIBLE);
				if (fiatRate == -1) {

					mFiatBalance.setText("N/A " + fiatCurrency);
				}
				else {
					try {
						BigDecimal currencyBalance = new BigDecimal(fiatRate).setScale(10, RoundingMode.HALF_DOWN);
						mFiatBalance.setText(euroFormat.format(currencyBalance) + " " + fiatCurrency);
					}
					catch(Exception e) {
						mFiatBalance.setText("N/A " + fiatCurrency);
					}
				}
				BigDecimal bitcoinBalance = new BigDecimal(marginBalanceResponse.getTotalAssetOfBtc()).setScale(10, RoundingMode.HALF_DOWN);
				mBtcBalance.setText(bitcoinFormat.format(bitcoinBalance));

				ArrayList<CurrencyBalanceItem> balances = marginBalanceResponse.getBalances();

				marginDebtAdapter = new MarginDebtAdapter(getActivity(), balances, fiatCurrency);
				marginDebtAdapter.setOnItemClickListener(new MarginDebtAdapter.OnItemClickListener() {
					@Override
					public void onItemClick(CurrencyBalanceItem currencyBalanceItem) {

						presenter.onItemClicked(currencyBalanceItem);
					}
				});

				LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
				mWalletRecyclerView.setLayoutManager(llm);
				mWalletRecyclerView.setHasFixedSize(true);

				mWalletRecyclerView.setAdapter(marginDebtAdapter);

				mBtcSymbol.setVisibility(View.VISIBLE);
				mUsdtSymbol.setVisibility(View.GONE);

				mFuturesHeaderView.setVisibility(View.GONE);

				mMarginHeaderView.setVisibility(View.VISIBLE);
				mRiskView.setVisibility(View.VISIBLE);

				// The ratio arrives as a fraction and is shown as a percent with two decimals:
				// 0.1234 becomes "12.34%". The status label next to it is emptied.
				double debtRatioVal = (marginBalanceResponse.getDebtRatio() * 100);
				String debtRatio = String.format(AppConstants.LocaleHolder.locale, "%.2f", debtRatioVal) + "%";

				DecimalFormat bitcoinFormat2 = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
				bitcoinFormat2.setRoundingMode(RoundingMode.DOWN);
				bitcoinFormat2.applyPattern("0.00##");

				mRiskLabel.setText(context.getString(R.string.debt_ratio));
				mRiskValueLabel.setText(debtRatio);
				mRiskStatusLabel.setText("");

				// Total debt is the sum over all items of borrowed crypto and of borrowed fiat.
				// The crypto sum is printed with up to eight truncated decimals and labelled BTC,
				// so 0.000123456789 shows "0.00012345 BTC"; the fiat sum uses two.
				double borrowedBTC = 0;
				double borrowedFiat = 0;
				for(CurrencyBalanceItem balanceItem: balances) {

					borrowedBTC += balanceItem.getBorrowedCrypto();
					borrowedFiat += balanceItem.getBorrowedFiat();
				}
				BigDecimal total = new BigDecimal(borrowedBTC).setScale(10, RoundingMode.HALF_DOWN);
				mTotalDebtValueLabel.setText(euroFormat6.format(total) + " BTC");
				BigDecimal btcImport = new BigDecimal(borrowedFiat).setScale(10, RoundingMode.HALF_DOWN);
				mTotalDebtFiatValueLabel.setText(euroFormat.format(btcImport) + " " + fiatCurrency);

				// INVISIBLE keeps the equity view's space in the layout, unlike GONE, so the
				// surrounding header does not shift.
				mAccountEquityView.setVisibility(View.INVISIBLE);

				mBtcIncrementView.setVisibility(View.GONE);
				mSinceBTCIncrement.setVisibility(View.GONE);

				if(allowBackup) {

					onEnableSort();
				}
				else {

					onSelect();
				}
			}
			else {

				if(marginDebtAdapter != null) {

					marginDebtAdapter.setBalances(new ArrayList<CurrencyBalanceItem>());
				}

				mBtcBalance.setText("0.00");
				mFiatBalance.setText("0.00 " + fiatCurrency);

				mRiskValueLabel.setText("-");
				mRiskStatusLabel.setText("-");
				mTotalDebtValueLabel.setText("-");
				mAccountEquityValueLabel.setText("-");
				mTotalDebtFiatValueLabel.setText("-");
				mAccountEquityFiatValueLabel.setText("-");

				mBtcIncrementView.setVisibility(View.GONE);
				mSinceBTCIncrement.setVisibility(View.GONE);

				if(allowBackup) {

					onEnableSort();
				}
				else {

					onSelect();
				}

				mBtcSymbol.setVisibility(View.VISIBLE);
				mUsdtSymbol.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The headline shows the response's total value labelled with its wallet currency, the fiat
	 * line uses the response's fiat symbol, and a GenericBalanceAdapter list replaces spotAdapter.
	 * The futures header is filled with wallet balance, initial margin, maintenance margin and
	 * unrealized profit, each formatted with precision 4.
	 */
	@Override
	public void onFuturesRowUpdated(FuturesBalanceResponse futuresBalanceResponse, boolean allowBackup) {

		if(mBtcBalance != null) {

			if(futuresBalanceResponse != null) {

				String currency = futuresBalanceResponse.getFiatSymbol();

				mFiatBalance.setVisibility(View.VISIBLE);
				double fiatBalance = futuresBalanceResponse.getTotalFiatValue();
				// Here -1 means no fiat value and leaves the line empty, where the margin and
				// generic callbacks print "N/A". The field formatter truncates to two decimals
				// once onActivityCreated has configured it.
				if (fiatBalance == -1) {

					mFiatBalance.setText("");
				}
				else {
					try {
						BigDecimal currencyBalance = new BigDecimal(fiatBalance).setScale(10, RoundingMode.HALF_DOWN);
						mFiatBalance.setText(numberFormat.format(currencyBalance) + " " + currency);
					}
					catch(Exception e) {
						mFiatBalance.setText("");
					}
				}
				BigDecimal balance = new BigDecimal(futuresBalanceResponse.getTotalValue()).setScale(10, RoundingMode.HALF_DOWN);
				DecimalFormat bitcoinFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
				bitcoinFormat.setRoundingMode(RoundingMode.DOWN);
				DecimalFormat euroFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
				euroFormat.setRoundingMode(RoundingMode.DOWN);

				mBtcSymbol.setVisibility(View.GONE);
				mBtcSymbol.setVisibility(View.GONE);
				mUsdtSymbol.setVisibility(View.VISIBLE);
				bitcoinFormat.applyPattern("0.00");
				euroFormat.applyPattern("0.00");
				// The total is labelled with its unit (the account's margin coin).
				mUsdtSymbol.setText(futuresBalanceResponse.getWalletTotalCurrency());
				// The total prints with two truncated decimals and no grouping, since the pattern
				// has no separator: 1234.5678 shows "1234.56".
				mBtcBalance.setText(euroFormat.format(balance));

				ArrayList<CurrencyBalanceItem> balances = futuresBalanceResponse.getBalances();

				// Rows receive the response's fiat symbol, because this callback has no
				// fiatCurrency parameter.
				spotAdapter = new GenericBalanceAdapter(getActivity(), balances, currency, false);
				spotAdapter.setOnItemClickListener(new GenericBalanceAdapter.OnItemClickListener() {
					@Override
					public void onItemClick(CurrencyBalanceItem currencyBalanceItem) {

						presenter.onItemClicked(currencyBalanceItem);
					}
				});

				LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
				mWalletRecyclerView.setLayoutManager(llm);
				mWalletRecyclerView.setHasFixedSize(true);

				mWalletRecyclerView.setAdapter(spotAdapter);

				mWalletBalanceValueLabel.setText(FormatUtils.formatDecimalWithPrecision(futuresBalanceResponse.getTotalWalletBalance(), 4));
				mMarginUsedValueLabel.setText(FormatUtils.formatDecimalWithPrecision(futuresBalanceResponse.getTotalInitialMargin(), 4));
				mMaintenanceMarginValueLabel.setText(FormatUtils.formatDecimalWithPrecision(futuresBalanceResponse.getTotalMaintMargin(), 4));
				mUnrealizedPNLValueLabel.setText(FormatUtils.formatDecimalWithPrecision(futuresBalanceResponse.getTotalUnrealizedProfit(), 4));
				mFuturesHeaderView.setVisibility(View.VISIBLE);
			}
			else {

				// The null branch zeroes both totals with no unit after them and hides the futures
				// header.
				if(spotAdapter != null) {

					spotAdapter.setBalances(new ArrayList<CurrencyBalanceItem>());
				}

				mBtcBalance.setText("0.00");
				mFiatBalance.setText("0.00");

				mBtcSymbol.setVisibility(View.GONE);
				mUsdtSymbol.setVisibility(View.VISIBLE);

				mFuturesHeaderView.setVisibility(View.GONE);
			}
		}

		// This block runs whether or not the response was null, but only while mBtcBalance is
		// bound.
		if(mBtcBalance != null) {

			mMarginHeaderView.setVisibility(View.GONE);
			mRiskView.setVisibility(View.GONE);
			mBtcIncrementView.setVisibility(View.GONE);
			mSinceBTCIncrement.setVisibility(View.GONE);

			if(allowBackup) {

				onEnableSort();
			}
			else {

				onSelect();
			}
		}
	}

	/**
	 * Both headline totals are summed from the per-item crypto and fiat values instead of being
	 * read from a response total, and the list uses FuturesBalanceAdapter.
	 */
	@Override
	public void onFuturesBalanceUpdated(FuturesBalanceResponse futuresBalanceResponse, double fiatRate, String fiatCurrency, boolean allowBackup) {

		if(mBtcBalance != null) {

			if(futuresBalanceResponse != null) {

				final DecimalFormat bitcoinFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
				bitcoinFormat.setRoundingMode(RoundingMode.DOWN);
				bitcoinFormat.applyPattern("0.00####");

				DecimalFormat euroFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
				euroFormat.setRoundingMode(RoundingMode.DOWN);
				euroFormat.applyPattern("0.00");

				double btcBalance = 0;
				double fiatBalance = 0;
				ArrayList<CurrencyBalanceItem> balances = futuresBalanceResponse.getBalances();
				// A null list leaves both sums at zero. Items with 0.5 and 0.25 crypto and fiat
				// values 100 and 50 show "0.75" and "150.00" followed by the fiat currency.
				if(balances != null) {

					for (CurrencyBalanceItem balanceItem : (ArrayList<CurrencyBalanceItem>) futuresBalanceResponse.getBalances()) {

						btcBalance += balanceItem.getBalanceCrypto();
						fiatBalance += balanceItem.getBalanceFiat();
					}
				}

				BigDecimal bitcoinBalance = new BigDecimal(btcBalance).setScale(10, RoundingMode.HALF_DOWN);
				mBtcBalance.setText(bitcoinFormat.format(bitcoinBalance));

				mFiatBalance.setVisibility(View.VISIBLE);
				BigDecimal currencyBalance = new BigDecimal(fiatBalance).setScale(10, RoundingMode.HALF_DOWN);
				mFiatBalance.setText(euroFormat.format(currencyBalance) + " " + fiatCurrency);

				futuresAdapter = new FuturesBalanceAdapter(getActivity(), futuresBalanceResponse.getBalances(), fiatCurrency);
				futuresAdapter.setOnItemClickListener(new FuturesBalanceAdapter.OnItemClickListener() {
					@Override
					public void onItemClick(CurrencyBalanceItem currencyBalanceItem) {

						presenter.onItemClicked(currencyBalanceItem);
					}
				});

				LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
				mWalletRecyclerView.setLayoutManager(llm);
				mWalletRecyclerView.setHasFixedSize(true);

				mWalletRecyclerView.setAdapter(futuresAdapter);

				mBtcSymbol.setVisibility(View.VISIBLE);
				mUsdtSymbol.setVisibility(View.GONE);

				mMarginHeaderView.setVisibility(View.GONE);
				mFuturesHeaderView.setVisibility(View.GONE);

				mRiskView.setVisibility(View.GONE);
				mBtcIncrementView.setVisibility(View.GONE);
				mSinceBTCIncrement.setVisibility(View.GONE);

				if(allowBackup) {

					onEnableSort();
				}
				else {

					onSelect();
				}
			}
			else {

				if(futuresAdapter != null) {

					futuresAdapter.setBalances(new ArrayList<CurrencyBalanceItem>());
				}

				mBtcBalance.setText("0.00");
				mFiatBalance.setText("0.00 " + fiatCurrency);

				mRiskValueLabel.setText("-");
				mRiskStatusLabel.setText("-");
				mTotalDebtValueLabel.setText("-");
				mAccountEquityValueLabel.setText("-");
				mTotalDebtFiatValueLabel.setText("-");
				mAccountEquityFiatValueLabel.setText("-");

				mBtcIncrementView.setVisibility(View.GONE);
				mSinceBTCIncrement.setVisibility(View.GONE);

				if(allowBackup) {

					onEnableSort();
				}
				else {

					onSelect();
				}

				mBtcSymbol.setVisibility(View.VISIBLE);
				mUsdtSymbol.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Asks the presenter to set virtual mode to true while the fragment is shown and to false
	 * while it is hidden; the call is ignored before the presenter exists.
	 */
	public void toggleVirtualWallet() {

		if(presenter != null) {

			presenter.setVirtualMode(!hidden);
		}
	}

	/**
	 * Public refresh hook that forwards to the presenter; it is ignored before onActivityCreated
	 * has created one.
	 */
	public void refresh() {

		if(presenter != null) {

			presenter.onRefresh();
		}
	}

	/**
	 * Tells the user that the virtual wallet needs a logged-in user; the callback is empty, so
	 * closing the dialog triggers nothing.
	 */
	@Override
	public void onInit() {

		DialogUtils.showMessageDialog(context, context.getString(R.string.attention), context.getString(R.string.virtual_wallet_user_not_logged_message), new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {

			}
		});
	}

	/**
	 * Same empty-callback dialog, for the case where cloning failed on the API keys.
	 */
	@Override
	public void showCloneApiKeysError() {

		DialogUtils.showMessageDialog(context, context.getString(R.string.attention), context.getString(R.string.virtual_wallet_clone_error_api_keys_message), new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {

			}
		});
	}

	/**
	 * Shows the virtual wallet options popup; all five items stay as inflated, with no presenter
	 * checks, and each pick is forwarded to its presenter action.
	 */
	@Override
	public void onSyncComplete() {

		ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.PopupMenuStyle);

		PopupMenu popup = new PopupMenu(ctw, mOptionsButton);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case R.id.clone_real_wallet:
						presenter.onCloneRealWallet();
						return true;

					case R.id.add_coin:
						presenter.onAddCoin();
						return true;

					case R.id.reset_wallet:
						presenter.onResetWallet();
						return true;

					case R.id.reset_profits:
						presenter.onResetProfits();
						return true;

					case R.id.tutorials:
						presenter.onTutorials();
						return true;

					default:
						return false;
				}
			}
		});

		popup.inflate(R.menu.virtual_wallet_options_menu);

		popup.show();
	}

	/**
	 * hideLoading and showLoading toggle the main loading overlay.
	 */
	@Override
	public void hideLoading() {

		if(mLoadingView != null) {
			mLoadingView.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the backup loading overlay and starts the animated GIF from the raw resource on each
	 * call; onOpenMenu hides the overlay.
	 */
	@Override
	public void showBackupLoading() {

		if(mBackupLoadingView != null) {
			mBackupLoadingView.setVisibility(View.VISIBLE);

			Glide.with(context)
					.asGif()
					.load(R.raw.loading)
					.into(mBackupLoadingImage);
		}
	}

	/**
	 * Shows the wallet history options popup. Five of its six items are gated by the presenter's
	 * matching can-checks; the tutorial item has no check and stays as inflated.
	 */
	@Override
	public void showWalletHistoryOptionsMenu() {

		ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.PopupMenuStyle);

		PopupMenu popup = new PopupMenu(ctw, mOptionsButton);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case R.id.enable_wallet_history:
						presenter.onEnableWalletHistory();
						return true;

					case R.id.disable_wallet_history:
						presenter.onDisableWalletHistory();
						return true;

					case R.id.show_wallet_history:
						presenter.onShowWalletHistory();
						return true;

					case R.id.reset_wallet_history:
						presenter.onResetWalletHistory();
						return true;

					case R.id.restore_wallet_history:
						presenter.onRestoreWalletHistory();
						return true;

					case R.id.tutorial_wallet_history:
						presenter.onWalletHistoryTutorial();
						return true;

					default:
						return false;
				}
			}
		});

		popup.inflate(R.menu.wallet_history_options_menu);

		MenuItem enableWalletHistoryItem = popup.getMenu().findItem(R.id.enable_wallet_history);
		if(enableWalletHistoryItem != null) {
			if(presenter.canEnableWalletHistory()) { enableWalletHistoryItem.setVisible(true); }
			else { enableWalletHistoryItem.setVisible(false); }
		}

		MenuItem disableWalletHistoryItem = popup.getMenu().findItem(R.id.disable_wallet_history);
		if(disableWalletHistoryItem != null) {
			if(presenter.canDisableWalletHistory()) { disableWalletHistoryItem.setVisible(true); }
			else { disableWalletHistoryItem.setVisible(false); }
		}

		MenuItem showWalletHistoryItem = popup.getMenu().findItem(R.id.show_wallet_history);
		if(showWalletHistoryItem != null) {
			if(presenter.canShowWalletHistory()) { showWalletHistoryItem.setVisible(true); }
			else { showWalletHistoryItem.setVisible(false); }
		}

		MenuItem resetWalletHistoryItem = popup.getMenu().findItem(R.id.reset_wallet_history);
		if(resetWalletHistoryItem != null) {
			if(presenter.canResetWalletHistory()) { resetWalletHistoryItem.setVisible(true); }
			else { resetWalletHistoryItem.setVisible(false); }
		}

		MenuItem restoreWalletHistoryItem = popup.getMenu().findItem(R.id.restore_wallet_history);
		if(restoreWalletHistoryItem != null) {
			if(presenter.canRestoreWalletHistory()) { restoreWalletHistoryItem.setVisible(true); }
			else { restoreWalletHistoryItem.setVisible(false); }
		}

		popup.show();
	}

	@Override
	public void showLoading() {

		if(mLoadingView != null) {
			mLoadingView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides the virtual menu item; onSetEnabled makes it visible again.
	 */
	@Override
	public void onSaveState() {

		if(virtualMenuItem != null) {
			virtualMenuItem.setVisible(false);
		}
	}

	@Override
	public void hidePieChartMenuItem() {

		if(pieChartMenuItem != null) {
			pieChartMenuItem.setVisible(false);
		}
	}

	@Override
	public void onRestoreState() {

		if(mWalletPieContainer != null) {
			mWalletPieContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets the virtual menu icon for on or off and makes the item visible; before the menu exists
	 * the state goes into the pending fields for onCreateOptionsMenu to replay. Both icons are
	 * tinted white, and the off icon is drawn at alpha 125 of 255, about half opacity.
	 */
	@Override
	public void onSetEnabled(boolean enabled) {

		if (virtualMenuItem != null) {

			virtualMenuItem.setVisible(true);
			if (enabled) {

				Drawable drawable = ContextCompat.getDrawable(context, R.drawable.icn_virtual_on);
				Drawable wrapped = DrawableCompat.wrap(drawable);
				DrawableCompat.setTint(wrapped, getResources().getColor(R.color.white));
				virtualMenuItem.setIcon(drawable);
			}
			else {

				Drawable drawable = ContextCompat.getDrawable(context, R.drawable.icn_virtual_off);
				drawable.setAlpha(125);
				Drawable wrapped = DrawableCompat.wrap(drawable);
				DrawableCompat.setTint(wrapped, getResources().getColor(R.color.white));
				virtualMenuItem.setIcon(drawable);
			}
		} else {

			pendingVirtualMode = true;
			pendingVirtualEnabled = enabled;
		}
	}

	/**
	 * Sets the pie menu icon: the wallet values icon when visible is true, the donut icon
	 * otherwise. Unlike onSetEnabled it has no pending buffer, so a call made before the menu
	 * exists has no effect.
	 */
	@Override
	public void onSetVisible(boolean visible) {

		if(pieChartMenuItem != null) {

			pieChartMenuItem.setVisible(true);
			if(visible) {

				Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_wallet_values);
				Drawable wrapped = DrawableCompat.wrap(drawable);
				DrawableCompat.setTint(wrapped, getResources().getColor(R.color.white));
				pieChartMenuItem.setIcon(drawable);
			}
			else {

				Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_donut);
				Drawable wrapped = DrawableCompat.wrap(drawable);
				DrawableCompat.setTint(wrapped, getResources().getColor(R.color.white));
				pieChartMenuItem.setIcon(drawable);
			}
		}
	}

	/**
	 * Shows the fiat total from fiatRate, a headline total labelled USDT with two truncated
	 * decimals, and a GenericBalanceAdapter list in spotAdapter. The outer catch covers the
	 * headline formatting and prints "N/A" for fiat and an empty total if it throws.
	 */
	@Override
	public void onBalancesUpdated(ArrayList balances, double totalBalance, double fiatRate, String fiatCurrency, boolean allowBackup) {

		if(mBtcBalance != null) {

			mFiatBalance.setVisibility(View.VISIBLE);
			try {
				if (fiatRate == -1) {

					mFiatBalance.setText("N/A " + fiatCurrency);
				}
				else {
					try {
						BigDecimal currencyBalance = new BigDecimal(fiatRate).setScale(10, RoundingMode.HALF_DOWN);
						DecimalFormat euroFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
						euroFormat.setRoundingMode(RoundingMode.DOWN);
						euroFormat.applyPattern("0.00");
						mFiatBalance.setText(euroFormat.format(currencyBalance) + " " + fiatCurrency);
					}
					catch(Exception e) {
						mFiatBalance.setText("N/A " + fiatCurrency);
					}
				}

				BigDecimal balance = new BigDecimal(totalBalance).setScale(10, RoundingMode.HALF_DOWN);
				DecimalFormat balanceFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
				balanceFormat.setRoundingMode(RoundingMode.DOWN);
				balanceFormat.applyPattern("0.00");
				mBtcBalance.setText(balanceFormat.format(balance));
			}
			catch(Exception e) {

				mFiatBalance.setText("N/A " + fiatCurrency);
				mBtcBalance.setText("");
			}

			spotAdapter = new GenericBalanceAdapter(getActivity(), balances, fiatCurrency, false);
			spotAdapter.setOnItemClickListener(new GenericBalanceAdapter.OnItemClickListener() {
				@Override
				public void onItemClick(CurrencyBalanceItem currencyBalanceItem) {

					presenter.onItemClicked(currencyBalanceItem);
				}
			});

			LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
			mWalletRecyclerView.setLayoutManager(llm);
			mWalletRecyclerView.setHasFixedSize(true);

			mWalletRecyclerView.setAdapter(spotAdapter);
		}

		// These updates of the unit, increment row, options button and headers run outside the
		// binding check above.
		mBtcSymbol.setVisibility(View.GONE);
		mUsdtSymbol.setVisibility(View.VISIBLE);
		mUsdtSymbol.setText("USDT");

		mBtcIncrementView.setVisibility(View.GONE);
		mSinceBTCIncrement.setVisibility(View.GONE);

		if(allowBackup) {

			onEnableSort();
		}
		else {

			onSelect();
		}

		mMarginHeaderView.setVisibility(View.GONE);
		mFuturesHeaderView.setVisibility(View.GONE);

		mRiskView.setVisibility(View.GONE);
	}

	/**
	 * Works like onBalancesUpdated but also shows the increment row with the change since
	 * startTimestamp. The headline is formatted with up to four decimals and first shown with the
	 * BTC icon, and the lines further down then switch the label to the USDT text.
	 */
	@Override
	public void onFullBalancesUpdated(ArrayList balances, double totalBtc, double fiatRate, String fiatCurrency, double lastWeekAmount, long startTimestamp, boolean allowBackup) {

		if(mBtcBalance != null) {

			if (fiatRate == -1) {

				mFiatBalance.setText("N/A " + fiatCurrency);
			}
			else {
				try {
					BigDecimal currencyBalance = new BigDecimal(fiatRate).setScale(10, RoundingMode.HALF_DOWN);
					DecimalFormat euroFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
					euroFormat.setRoundingMode(RoundingMode.DOWN);
					euroFormat.applyPattern("0.00");
					mFiatBalance.setText(euroFormat.format(currencyBalance) + " " + fiatCurrency);
				}
				catch(Exception e) {
					mFiatBalance.setText("N/A " + fiatCurrency);
				}
			}

			BigDecimal bitcoinBalance = new BigDecimal(totalBtc).setScale(10, RoundingMode.HALF_DOWN);
			DecimalFormat bitcoinFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
			bitcoinFormat.setRoundingMode(RoundingMode.DOWN);
			bitcoinFormat.applyPattern("0.00##");
			mBtcSymbol.setVisibility(View.VISIBLE);
			mUsdtSymbol.setVisibility(View.GONE);
			mBtcBalance.setText(bitcoinFormat.format(bitcoinBalance));

			spotAdapter = new GenericBalanceAdapter(getActivity(), balances, fiatCurrency, false);
			spotAdapter.setOnItemClickListener(new GenericBalanceAdapter.OnItemClickListener() {
				@Override
				public void onItemClick(CurrencyBalanceItem currencyBalanceItem) {

					presenter.onItemClicked(currencyBalanceItem);
				}
			});

			LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
			mWalletRecyclerView.setLayoutManager(llm);
			mWalletRecyclerView.setHasFixedSize(true);

			mWalletRecyclerView.setAdapter(spotAdapter);
		}

		// The increment row and its since-date are made visible here and filled in below.
		mBtcIncrementView.setVisibility(View.VISIBLE);
		mSinceBTCIncrement.setVisibility(View.VISIBLE);

		if(allowBackup) {

			onEnableSort();
		}
		else {

			onSelect();
		}

		mMarginHeaderView.setVisibility(View.GONE);
		mFuturesHeaderView.setVisibility(View.GONE);

		mRiskView.setVisibility(View.GONE);

		BigDecimal lastBitcoinBalance = new BigDecimal(lastWeekAmount).setScale(10, RoundingMode.HALF_DOWN);
		DecimalFormat bitcoinFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
		bitcoinFormat.setRoundingMode(RoundingMode.DOWN);
		bitcoinFormat.applyPattern("0.00##");
		mBtcSymbol.setVisibility(View.GONE);
		mUsdtSymbol.setVisibility(View.VISIBLE);
		mUsdtSymbol.setText("USDT");
		// The change is formatted with "0.00##" and DOWN, then parsed back to pick the colour, so
		// the colour matches the printed digits: 0.01239 prints "+0.0123" in green, while 0 prints
		// "+0.00" in the primary text colour. The plus sign is added for any amount of zero or
		// more.
		String increment = bitcoinFormat.format(lastBitcoinBalance);
		double incrementsValue = Double.valueOf(increment);
		String symbol = lastWeekAmount >= 0 ? "+" : "";

		if(incrementsValue > 0) {

			mBtcBalanceIncrement.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.positiveGreen));
			ImageViewCompat.setImageTintList(mBtcSymbolIncrement, ColorStateList.valueOf(FormatUtils.resolveThemeColor(context, R.attr.positiveGreen)));
		}
		else if(incrementsValue < 0) {

			mBtcBalanceIncrement.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.negativeRed));
			ImageViewCompat.setImageTintList(mBtcSymbolIncrement, ColorStateList.valueOf(FormatUtils.resolveThemeColor(context, R.attr.negativeRed)));
		}
		else {

			mBtcBalanceIncrement.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.textPrimaryColor));
			ImageViewCompat.setImageTintList(mBtcSymbolIncrement, ColorStateList.valueOf(FormatUtils.resolveThemeColor(context, R.attr.textPrimaryColor)));
		}
		mBtcBalanceIncrement.setText(symbol + increment);

		// startTimestamp is in seconds and is multiplied by 1000 for Date; zero or negative clears
		// the since text. The date uses the "dd/MM/yy" pattern in the default time zone.
		if(startTimestamp > 0) {

			DateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");
			String date = dateFormat.format(new Date(startTimestamp * 1000));
			mSinceBTCIncrement.setText(context.getString(R.string.since) + " " + date);
		}
		else {

			mSinceBTCIncrement.setText("");
		}
	}

	/**
	 * Updates the three sort icons from sortType and pushes the coins into spotAdapter. Each
	 * recognised sortType marks one column up or down and turns the other two off; an unrecognised
	 * value leaves all icons as they were. Only spotAdapter is refilled, so margin and futures
	 * lists are not changed here.
	 */
	@Override
	public void onCoinsLoaded(ArrayList coins, String sortType) {

		if(mCoinTitle != null) {

			if (sortType.equalsIgnoreCase("name_top_down")) {

				mCoinSortIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sort_down));
				mPriceSortIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sort_off));
				mHoldingsSortIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sort_off));
			} else if (sortType.equalsIgnoreCase("name_down_top")) {

				mCoinSortIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sort_up));
				mPriceSortIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sort_off));
				mHoldingsSortIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sort_off));
			} else if (sortType.equalsIgnoreCase("holdings_top_down")) {

				mCoinSortIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sort_off));
				mPriceSortIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sort_off));
				mHoldingsSortIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sort_down));
			} else if (sortType.equalsIgnoreCase("holdings_down_top")) {

				mCoinSortIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sort_off));
				mPriceSortIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sort_off));
				mHoldingsSortIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sort_up));
			} else if (sortType.equalsIgnoreCase("price_top_down")) {

				mCoinSortIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sort_off));
				mPriceSortIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sort_down));
				mHoldingsSortIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sort_off));
			} else if (sortType.equalsIgnoreCase("price_down_top")) {

				mCoinSortIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sort_off));
				mPriceSortIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sort_up));
				mHoldingsSortIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sort_off));
			}

			if(spotAdapter != null) {

				spotAdapter.setBalances(coins);
			}
		}
	}

	/**
	 * Builds the backup list; a click on a backup reaches onBackupSelected only while the
	 * presenter exists.
	 */
	@Override
	public void onOrdersLoaded(ArrayList backups) {

		backupsAdapter = new WalletBackupAdapter(context, backups);
		backupsAdapter.setOnItemClickListener(new WalletBackupAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(WalletHistoryBackupItem backupItem) {

				if(presenter != null) {

					presenter.onBackupSelected(backupItem);
				}
			}
		});

		LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		mBackupsRecyclerView.setLayoutManager(llm);
		mBackupsRecyclerView.setHasFixedSize(true);

		mBackupsRecyclerView.setAdapter(backupsAdapter);
	}

	/**
	 * Sets the compact chart's fixed look: no description, legend, axes or grid, every touch
	 * gesture off, and an empty no-data text so an unfilled chart draws nothing.
	 */
	@Override
	public void setupWalletHistoryChart() {

		mWalletHistoryReducedChart.setDescription(null);
		mWalletHistoryReducedChart.getLegend().setEnabled(false);
		mWalletHistoryReducedChart.setDrawGridBackground(false);
		mWalletHistoryReducedChart.setTouchEnabled(false);
		mWalletHistoryReducedChart.setDragEnabled(false);
		mWalletHistoryReducedChart.setScaleEnabled(false);
		mWalletHistoryReducedChart.setPinchZoom(false);
		mWalletHistoryReducedChart.setDoubleTapToZoomEnabled(false);
		mWalletHistoryReducedChart.setNoDataText("");
		mWalletHistoryReducedChart.getXAxis().setEnabled(false);
		mWalletHistoryReducedChart.getAxisRight().setEnabled(false);
		mWalletHistoryReducedChart.getAxisLeft().setEnabled(false);
	}

	/**
	 * Redraws the compact history chart from WalletHistoryItem entries in list order. Both labels
	 * need at least two items: with fiat totals 100, 120 and 115, the last change is 115 - 120 =
	 * -5 in red and the all-time change is 115 - 100 = +15 in green. With one item the labels keep
	 * their previous text and only the lines are drawn.
	 */
	@Override
	public void onCurrencyListUpdated(ArrayList list, String currency) {

		if(mWalletHistoryReducedChart != null) {

			mWalletHistoryReducedChart.invalidate();
			mWalletHistoryReducedChart.clear();
			if (!list.isEmpty()) {

				try {

					if (list.size() >= 2) {

						WalletHistoryItem lastItem = (WalletHistoryItem) list.get(list.size() - 1);
						WalletHistoryItem secondLastItem = (WalletHistoryItem) list.get(list.size() - 2);
						double lastIncrement = (lastItem.getTotalFiat() - secondLastItem.getTotalFiat());
						if (lastIncrement > 0) {

							mWalletHistoryLastIncrementValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.positiveGreen));
						} else if (lastIncrement < 0) {

							mWalletHistoryLastIncrementValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.negativeRed));
						} else {

							mWalletHistoryLastIncrementValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.textPrimaryColor));
						}
						// Only zero or positive values get a prefixed plus sign.
						String symbol = lastIncrement >= 0 ? "+" : "";
						String increment = symbol + FormatUtils.formatDecimal(lastIncrement, true, false, 2) + currency;
						mWalletHistoryLastIncrementValue.setText(increment);

						WalletHistoryItem firstItem = (WalletHistoryItem) list.get(0);
						double allTimeIncrement = (lastItem.getTotalFiat() - firstItem.getTotalFiat());
						if (allTimeIncrement > 0) {

							mWalletHistoryAllTimeIncrementValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.positiveGreen));
						} else if (allTimeIncrement < 0) {

							mWalletHistoryAllTimeIncrementValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.negativeRed));
						} else {

							mWalletHistoryAllTimeIncrementValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.textPrimaryColor));
						}
						symbol = allTimeIncrement >= 0 ? "+" : "";
						String allTimeIncrementStr = symbol + FormatUtils.formatDecimal(allTimeIncrement, true, false, 2) + currency;
						mWalletHistoryAllTimeIncrementValue.setText(allTimeIncrementStr);
					}

					ArrayList<Entry> values = new ArrayList<Entry>();
					ArrayList<Entry> avgValues = new ArrayList<Entry>();

					Drawable currentPointDrawable = ContextCompat.getDrawable(context, R.drawable.ic_point_chart_reduced);
					DrawableCompat.setTint(currentPointDrawable, getResources().getColor(R.color.wallet_history_chart_line1_color));

					Drawable currentAvgPointDrawable = ContextCompat.getDrawable(context, R.drawable.ic_point_chart_reduced);
					DrawableCompat.setTint(currentAvgPointDrawable, getResources().getColor(R.color.wallet_history_chart_line2_color));

					int count = 0;
					for (WalletHistoryItem item : (ArrayList<WalletHistoryItem>) list) {

						// x is the position in the list, not a time value. This first set plots
						// each item's crypto total on the right axis, while the second
						// set plots the item value on the left axis. With separate axes, values of
						// very different magnitudes do not flatten each other.
						Entry priceValue = new Entry((float) count, (float) item.getTotalBalance());
						// Only the last point of each line gets the tinted marker icon, marking
						// the most recent value.
						if(count == list.size() - 1) {

							priceValue.setIcon(currentPointDrawable);
						}
						values.add(priceValue);

						Entry avgValue = new Entry((float) count, (float) item.getTotalFiat());
						if(count == list.size() - 1) {

							avgValue.setIcon(currentAvgPointDrawable);
						}
						avgValues.add(avgValue);

						count++;
					}

					LineDataSet pricesSet = new LineDataSet(values, "");
					pricesSet.setDrawIcons(true);
					pricesSet.setLineWidth(1f);
					pricesSet.setDrawCircleHole(false);
					pricesSet.setDrawCircles(false);
					pricesSet.setDrawValues(false);
					pricesSet.setDrawFilled(false);
					pricesSet.setColor(ContextCompat.getColor(context, R.color.wallet_history_chart_line1_color));
					pricesSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
					pricesSet.setDrawHorizontalHighlightIndicator(false);

					ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
					dataSets.add(pricesSet);

					LineDataSet avgSet = new LineDataSet(avgValues, "");
					avgSet.setDrawIcons(true);
					avgSet.setLineWidth(1f);
					avgSet.setDrawCircleHole(false);
					avgSet.setDrawCircles(false);
					avgSet.setDrawValues(false);
					avgSet.setDrawFilled(false);
					avgSet.setColor(ContextCompat.getColor(context, R.color.wallet_history_chart_line2_color));
					avgSet.setAxisDependency(YAxis.AxisDependency.LEFT);
					avgSet.setDrawHorizontalHighlightIndicator(false);
					avgSet.setDrawVerticalHighlightIndicator(false);

					dataSets.add(avgSet);

					LineData data = new LineData(dataSets);
					mWalletHistoryReducedChart.setData(data);

					// The x axis spans from 0 to two units past the last index, leaving space to
					// the right of the last marker.
					XAxis xAxis = mWalletHistoryReducedChart.getXAxis();
					xAxis.setAxisMinimum(0.0f);
					xAxis.setAxisMaximum(data.getXMax() + 2.0f);

					float maxXRange = data.getXMax();
					// The window is fixed at min(last index, 30) points and centred 14 before the
					// last index. With 50 items the last index is 49, 30 points show and the
					// centre is 35, so roughly indices 20 to 50 appear; autoscale fits the y axes
					// to the visible points.
					int visibleEntrisCount = Math.min((int) maxXRange, 30);
					mWalletHistoryReducedChart.setVisibleXRangeMinimum((float) visibleEntrisCount);
					mWalletHistoryReducedChart.setVisibleXRangeMaximum((float) visibleEntrisCount);
					mWalletHistoryReducedChart.setAutoScaleMinMaxEnabled(true);
					mWalletHistoryReducedChart.centerViewTo(maxXRange - 14.0f, 50f, YAxis.AxisDependency.LEFT);
					// Data and chart are notified after setData and the axis changes so the chart
					// recomputes its ranges before drawing.
					data.notifyDataChanged();
					mWalletHistoryReducedChart.notifyDataSetChanged();
				}
				catch(Exception e) { }
			}
		}
	}

	/**
	 * Resets the holdings column to the descending icon and blanks the chart's no-data text.
	 */
	@Override
	public void onCurrencySelected(String currency) {

		mHoldingsSortIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sort_down));
		mWalletHistoryReducedChart.setNoDataText("");
	}

	/**
	 * Hides the whole wallet history section; showWalletHistoryContainer shows it.
	 */
	@Override
	public void onEmptyState() {

		if(mWalletHistoryContainer != null) {
			mWalletHistoryContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public void showWalletHistoryContainer() {

		if(mWalletHistoryContainer != null) {
			mWalletHistoryContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Blanks the icon and both text values of the selected-slice area; the pie listener uses it
	 * when a tap matches no balance or nothing is selected, as does onCurrencyBalanceUpdated for a
	 * null item.
	 */
	public void clearSelectedPie() {

		mSelectedPieCurrencyIcon.setImageDrawable(null);
		mSelectedPieAmountValue.setText("");
		mSelectedPieFiatValue.setText("");
	}

	/**
	 * onError shows the error overlay with the text and onFinish hides it; onMessage and onShow do
	 * the same for the empty overlay.
	 */
	@Override
	public void onError(String error) {

		mErrorText.setText(error);
		mErrorView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onFinish() {

		mErrorView.setVisibility(View.GONE);
	}

	@Override
	public void onMessage(String message) {

		mEmptyText.setText(message);
		mEmptyView.setVisibility(View.VISIBLE);
	}

	/**
	 * Lets the presenter read the hidden flag kept by onActivityCreated and onHiddenChanged.
	 */
	@Override
	public boolean isWalletHidden() {

		return hidden;
	}

	/**
	 * Hides the history error view; the two methods below show it, and the second also sets its
	 * message.
	 */
	@Override
	public void onRefreshPrices() {

		if(mWalletHistoryErrorView != null) {
			mWalletHistoryErrorView.setVisibility(View.GONE);
		}
	}

	@Override
	public void showWalletHistoryError() {

		if(mWalletHistoryErrorView != null) {
			mWalletHistoryErrorView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void showWalletHistoryErrorMessage(String message) {

		if(mWalletHistoryErrorView != null) {
			mWalletHistoryErrorView.setVisibility(View.VISIBLE);
			mWalletHistoryErrorLabel.setText(message);
		}
	}

	/**
	 * Hides the backup loading overlay that showBackupLoading shows.
	 */
	@Override
	public void onOpenMenu() {

		if(mBackupLoadingView != null) {
			mBackupLoadingView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCloseMenu() {

		if(mEmptyBackupsContainer != null) {
			mEmptyBackupsContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Works like onWarning, but the confirmation goes to onLabelAcknowledged; onStatusChanged
	 * below forwards it to onStatusConfirmed instead.
	 */
	@Override
	public void onLabelChanged(String error) {

		DialogUtils.showConfirmDialog(context, context.getString(R.string.attention), error, new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {

				presenter.onLabelAcknowledged();
			}
		});
	}

	@Override
	public void onStatusChanged(String error) {

		DialogUtils.showConfirmDialog(context, context.getString(R.string.attention), error, new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {

				presenter.onStatusConfirmed();
			}
		});
	}

	/**
	 * Hides the virtual-wallet label and restores the plain holdings column title, undoing
	 * onDetailsOpened.
	 */
	@Override
	public void onBalanceRefreshStart() {

		if(mVirtualWalletLabel != null) {
			mVirtualWalletLabel.setVisibility(View.GONE);
			mHoldingsTitle.setText(context.getString(R.string.holdings));
		}
	}

	/**
	 * Shows the floating options button; onSelect hides it, and the balance callbacks choose
	 * between the two from allowBackup.
	 */
	@Override
	public void onEnableSort() {

		if(mOptionsButton != null) {
			mOptionsButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onSelect() {

		if(mOptionsButton != null) {
			mOptionsButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Cross-fades the two increment views in sequence. With loading true the last-increment view
	 * fades out over 200 ms and only then the all-time view fades in; with false the order is
	 * reversed. The end action re-checks the view for null because views may have been unbound by
	 * the time the first fade ends.
	 */
	@Override
	public void onSetLoading(boolean loading) {

		if(loading) {

			if(mWalletHistoryLastIncrementView != null) {

				mWalletHistoryLastIncrementView.animate()
						.alpha(0.0f)
						.setDuration(200)
						.withEndAction(new Runnable() {
							@Override
							public void run() {

								if(mWalletHistoryAllTimeIncrementView != null) {

									mWalletHistoryAllTimeIncrementView.animate()
											.setDuration(200)
											.alpha(1.0f)
											.start();
								}
							}
						})
						.start();
			}
		}
		else {

			if(mWalletHistoryAllTimeIncrementView != null) {

				mWalletHistoryAllTimeIncrementView.animate()
						.alpha(0.0f)
						.setDuration(200)
						.withEndAction(new Runnable() {
							@Override
							public void run() {

								if(mWalletHistoryLastIncrementView != null) {

									mWalletHistoryLastIncrementView.animate()
											.setDuration(200)
											.alpha(1.0f)
											.start();
								}
							}
						})
						.start();
			}
		}
	}

	/**
	 * Shows the backup panel; hideBackupView hides it, and the close button reports to the
	 * presenter through onBackupViewClosed.
	 */
	@Override
	public void onDisableSort() {

		if(mBackupView != null) {
			mBackupView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void hideBackupView() {

		if(mBackupView != null) {
			mBackupView.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets alpha directly, with no animation; onHideChart, onShowCurrencies and
	 * showAllTimeIncrementView set the other instant states of the two increment views.
	 */
	@Override
	public void onCollapseRows() {

		if(mWalletHistoryLastIncrementView != null) {
			mWalletHistoryLastIncrementView.setAlpha(0.0f);
		}
	}

	/**
	 * Clears the compact chart and resets both increment labels to "0.00" in the primary text
	 * colour.
	 */
	@Override
	public void onShowDetailsPanel() {

		mWalletHistoryReducedChart.clear();
		mWalletHistoryLastIncrementValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.textPrimaryColor));
		mWalletHistoryLastIncrementValue.setText("0.00");
		mWalletHistoryAllTimeIncrementValue.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.textPrimaryColor));
		mWalletHistoryAllTimeIncrementValue.setText("0.00");
	}

	/**
	 * Shows the wallet-history-disabled view; hideWalletHistoryNotEnabled hides it.
	 */
	@Override
	public void onHideDetailsPanel() {

		if(mWalletHistoryNotEnabledView != null) {
			mWalletHistoryNotEnabledView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void hideWalletHistoryNotEnabled() {

		if(mWalletHistoryNotEnabledView != null) {
			mWalletHistoryNotEnabledView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onShowSpot() {

		if(mWalletHistoryReducedChartView != null) {
			mWalletHistoryReducedChartView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides the not-enough-data view of the history section.
	 */
	@Override
	public void onShowFutures() {

		if(mWalletHistoryNotEnoughDataView != null) {
			mWalletHistoryNotEnoughDataView.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides the all or split wallet type selector; onShow makes it and the futures mode selector
	 * below visible again on the next load.
	 */
	@Override
	public void hideWalletTypeSelector() {

		if(mWalletTypeContainer != null) {
			mWalletTypeContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public void hideFuturesModeSelector() {

		if(mWalletFuturesModeContainer != null) {
			mWalletFuturesModeContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Asks for confirmation before resetting wallet history and forwards it to
	 * onResetWalletHistoryConfirmed.
	 */
	@Override
	public void onShowChart() {

		DialogUtils.showConfirmDialog(context, context.getString(R.string.attention), context.getString(R.string.wallet_history_reset_confirmation), new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {

				presenter.onResetWalletHistoryConfirmed();
			}
		});
	}

	@Override
	public void onShowCurrencies() {

		if(mWalletHistoryAllTimeIncrementView != null) {
			mWalletHistoryAllTimeIncrementView.setAlpha(0.0f);
		}
	}

	@Override
	public void showAllTimeIncrementView() {

		if(mWalletHistoryAllTimeIncrementView != null) {
			mWalletHistoryAllTimeIncrementView.setAlpha(1.0f);
		}
	}

	@Override
	public void onHideChart() {

		if(mWalletHistoryLastIncrementView != null) {
			mWalletHistoryLastIncrementView.setAlpha(1.0f);
		}
	}

	/**
	 * Wires up the fragment once the host activity exists. The host must be a MainRDActivity, or
	 * the cast throws ClassCastException.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mainActivity = (MainRDActivity) getActivity();
		FormatUtils.applyAppLocale(mainActivity.getBaseContext());

		// The same primary colour is passed three times, so the spinner does not cycle through
		// colours.
		mSwipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(context, R.color.colorPrimary), ContextCompat.getColor(context, R.color.colorPrimary), ContextCompat.getColor(context, R.color.colorPrimary));
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The swipe spinner is stopped at once and the presenter is asked to refresh, so
				// the pull gesture only triggers the call.
				mSwipeRefreshLayout.setRefreshing(false);
				presenter.onRefresh();
			}
		});

		// The presenter must exist before onAttached and before any click or callback reaches this
		// fragment; the empty view's listener reads the field at click time.
		presenter = new WalletRDPresenter(this, context, mainActivity, this);
		// The empty view's "no exchange account" prompt opens the key form.
		mEmptyView.setOnClickListener(v -> presenter.onConnectExchangeClicked());
		// onAttached runs before hidden is read from isHidden() and before numberFormat is
		// configured, so anything it triggers at once sees hidden as false and the default number
		// pattern.
		presenter.onAttached();
		// A hidden start means the options menu is not inflated until onHiddenChanged(false)
		// flips the flag.
		hidden = isHidden();

		// Configured here and read by onFuturesRowUpdated: two decimals, truncated, so 9.999
		// prints "9.99".
		numberFormat.setRoundingMode(RoundingMode.DOWN);
		numberFormat.applyPattern("0.00");
	}

	/**
	 * setHasOptionsMenu makes the framework call onCreateOptionsMenu and onOptionsItemSelected on
	 * this fragment.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	/**
	 * Keeps the hidden flag in step and asks the presenter to refresh each time the fragment
	 * becomes visible; becoming hidden only updates the flag.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		this.hidden = hidden;
		if(hidden == false) {

			if(presenter != null) {

				presenter.onRefresh();
			}
		}
	}

	/**
	 * Inflates the wallet menu only when the activity is set and the fragment is shown.
	 * menu.clear() first removes every item already in the menu, so only this fragment's items
	 * remain. The two items are looked up, a buffered virtual state is applied once, and the
	 * presenter is told that the menu exists.
	 */
	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if(mainActivity != null && inflater != null) {
			if(hidden == false) {
				menu.clear();
				inflater.inflate(R.menu.wallet_fragment_menu, menu);
				virtualMenuItem = menu.findItem(R.id.virtual);
				pieChartMenuItem = menu.findItem(R.id.pie_chart);
				if (pendingVirtualMode) {

					onSetEnabled(pendingVirtualEnabled);
					pendingVirtualMode = false;
				}

				if(presenter != null) {
					presenter.onMenuCreated();
				}
			}
		}
	}

	/**
	 * The drawer button opens the drawer but still returns false, leaving the event unconsumed;
	 * virtual, pie chart and refresh are forwarded to the presenter and return true, and any other
	 * id returns false.
	 */
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {

		boolean ret = false;

		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.menuButton:
				if(mainActivity != null && mainActivity instanceof MainRDActivity) {
					mainActivity.openDrawer();
				}
				break;

			case R.id.virtual:

				presenter.onVirtualToggled();
				ret = true;
				break;

			case R.id.pie_chart:

				presenter.onPieChartToggled();
				ret = true;
				break;

			case R.id.refresh_wallet:

				presenter.onRefresh();
				ret = true;
				break;

			default:
				break;
		}

		return ret;
	}

	/**
	 * Inflates the layout through the base class and binds all annotated views and click handlers;
	 * the Unbinder is kept for onDestroy.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wallet_rd);

		unbinder = ButterKnife.bind(this, view);

		return view;
	}

	/**
	 * onResume and onPause forward to the presenter without a null check, because
	 * onActivityCreated runs before either of them.
	 */
	@Override
	public void onResume() {
		super.onResume();

		presenter.onResumed();
	}

	@Override
	public void onPause() {
		super.onPause();

		presenter.onPaused();
	}

	/**
	 * Tells the presenter first, then unbinds, which sets the bound view fields back to null; the
	 * null checks in the callbacks depend on that.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(presenter != null) {

			presenter.onDestroyed();
		}

		if(unbinder != null) {
			unbinder.unbind();
		}
	}

	// UI callbacks

	@OnClick(R.id.coinTitleRD)
	public void onCoinTitleView() {

		// The three column titles each report a tap to the presenter; the sort icons change only
		// through onCoinsLoaded.
		presenter.onCoinTitleClicked();
	}

	@OnClick(R.id.priceTitleRD)
	public void onPriceTitleView() {

		presenter.onPriceTitleClicked();
	}

	@OnClick(R.id.holdingsTitleRD)
	public void onHoldingsTitleView() {

		presenter.onHoldingsTitleClicked();
	}

	@OnClick(R.id.closeBackupView)
	public void onCloseBackupViewButtonClicked() {

		presenter.onBackupViewClosed();
	}

	@OnClick(R.id.optionsButton)
	public void onOptionsButtonClicked() {

		// Forwards the tap; this fragment opens none of the option popups on its own, only from
		// the presenter callbacks above.
		presenter.onOptionsClicked();
	}

	@OnClick(R.id.walletHistoryButton)
	public void onWalletHistoryButtonClicked() {

		presenter.onWalletHistoryButtonPressed();
	}

	@OnClick(R.id.walletHistoryLastIncrementView)
	public void onWalletHistoryLastIncrementViewButtonClicked() {

		presenter.onLastIncrementClicked();
	}

	@OnClick(R.id.walletHistoryAllTimeIncrementView)
	public void onWalletHistoryAllTimeIncrementViewButtonClicked() {

		presenter.onAllTimeIncrementClicked();
	}

	@OnClick(R.id.walletFuturesModeUsdtM)
	public void onWalletFuturesModeUsdtMButtonPressed() {

		// The presenter is told first, then the chosen mode label turns primary and the other
		// secondary, so the highlight follows the tap before any new data arrives.
		presenter.onUsdtMSelected();

		mWalletFuturesModeUsdtM.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.textPrimaryColor));
		mWalletFuturesModeCoinM.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.textSecondaryAlt1Color));
	}

	@OnClick(R.id.walletFuturesModeCoinM)
	public void onWalletFuturesModeCoinMButtonPressed() {

		presenter.onCoinMSelected();

		mWalletFuturesModeUsdtM.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.textSecondaryAlt1Color));
		mWalletFuturesModeCoinM.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.textPrimaryColor));
	}

	@OnClick(R.id.walletTypeAll)
	public void onWalletTypeAllButtonPressed() {

		// Same highlight swap as the futures mode buttons, for the all and split wallet types.
		presenter.onTypeAllSelected();

		mWalletTypeAll.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.textPrimaryColor));
		mWalletTypeSplit.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.textSecondaryAlt1Color));
	}

	@OnClick(R.id.walletTypeSplit)
	public void onWalletTypeSplittedButtonPressed() {

		presenter.onTypeSplitSelected();

		mWalletTypeAll.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.textSecondaryAlt1Color));
		mWalletTypeSplit.setTextColor(FormatUtils.resolveThemeColor(context, R.attr.textPrimaryColor));
	}
}
