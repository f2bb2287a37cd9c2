/*
 * Shows the user's open trading positions in a list and hosts two editing panels: one for
 * take-profit, stop-loss and trailing-stop values and one for moving margin into or out of a
 * position. Most user actions, from list rows, the toolbar refresh item, swipe-to-refresh and the
 * panel buttons, go to an OpenPositionsPresenter, which calls back into the PositionListener
 * methods here to fill the list, the panels, dialogs and a sliding broker order result view. The
 * presenter is built in onActivityCreated from the fragment arguments, and its start, pause,
 * resume and release calls follow the fragment lifecycle. Views are bound by ButterKnife in
 * onCreateView, so many callbacks check a bound view for null before touching it.
 */
package com.zalvelio.forbittrex.modules.trading.presentation.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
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
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;
import com.zalvelio.forbittrex.modules.utils.widget.CustomSelectableSpinner;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import openpositions.ui.OpenPositionsAdapter;

import base.BaseFragment;

import app.trading.listener.PositionListener;

import app.security.GestureTouchListener;

import app.positions.presenter.OpenPositionsPresenter;

import app.util.AppConstants;
import app.util.DialogUtils;
import app.util.FormatUtils;
import app.util.ViewUtils;

public class OpenPositionsRDV2Fragment extends BaseFragment implements PositionListener {

    /**
     * Formats the take-profit, stop-loss and trailing-stop numbers written into the editing panel;
     * its rounding mode and pattern are only set in onActivityCreated, so output before that uses
     * the locale's default number pattern.
     */
    DecimalFormat priceFormat;
    DecimalFormat amountFormat;

    /**
     * The broker order result view currently shown inside mBrokerOrderInfoContainerView; null when
     * none is shown, and set back to null by onShow once its slide-out ends.
     */
    ViewGroup brokerOrderInfoView;


    /**
     * Replaced by a new instance on every onPositionsLoaded; null until the first load, which is
     * why the update callbacks check it.
     */
    private OpenPositionsAdapter adapter;

    private Unbinder unbinder;

    @BindView(R.id.swipe_refresh_layout) SwipeRefreshLayout mSwipeRefreshLayout;
    @BindView(R.id.addMarginViewButton) TextView mAddMarginViewButton;
    @BindView(R.id.removeMarginViewButton) TextView mRemoveMarginViewButton;
    @BindView(R.id.saveMarginViewButton) TextView mSaveMarginViewButton;
    @BindView(R.id.updateTakeStopTrailView) ViewGroup mUpdateTakeStopTrailView;

    @BindView(R.id.stopLossIndexButton) ViewGroup mStopLossIndexButton;
    @BindView(R.id.takeProfitIndexButton) ViewGroup mTakeProfitIndexButton;
    @BindView(R.id.stopLossLastButton) ViewGroup mStopLossLastButton;
    @BindView(R.id.takeProfitLastButton) ViewGroup mTakeProfitLastButton;
    @BindView(R.id.stopLossMarkButton) ViewGroup mStopLossMarkButton;
    @BindView(R.id.takeProfitMarkButton) ViewGroup mTakeProfitMarkButton;

    @BindView(R.id.openOrdersRecyclerView) RecyclerView mOpenOrdersRecyclerView;
    @BindView(R.id.loadingView) View mLoadingView;
    @BindView(R.id.emptyView) ViewGroup mEmptyView;
    @BindView(R.id.empty_text) TextView mEmptyText;
    @BindView(R.id.errorView) ViewGroup mErrorView;
    @BindView(R.id.error_text) TextView mErrorText;

    @BindView(R.id.updateTSTLastValue) TextView mUpdateTSTLastValue;

    @BindView(R.id.tSTTakeProfitCheck) AppCompatCheckBox mTSTTakeProfitCheck;
    @BindView(R.id.tSTTakeProfitLabelContainer) ViewGroup mTSTTakeProfitLabelContainer;
    @BindView(R.id.tSTTakeProfitInfoLabel) TextView mTSTTakeProfitInfoLabel;
    @BindView(R.id.tSTTakeProfitInfoView) ViewGroup mTSTTakeProfitInfoView;
    @BindView(R.id.tSTTakeProfitAddButton) TextView mTSTTakeProfitAddButton;
    @BindView(R.id.tSTTakeProfitSpinner) CustomSelectableSpinner mTSTTakeProfitSpinner;
    @BindView(R.id.tSTTakeProfitRemoveButton) TextView mTSTTakeProfitRemoveButton;
    @BindView(R.id.tSTTakeProfitTriggerTypesView) ViewGroup mTSTTakeProfitTriggerTypesView;
    @BindView(R.id.tSTTakeProfitValue) EditText mTSTTakeProfitValue;

    @BindView(R.id.tSTStopLossCheck) AppCompatCheckBox mTSTStopLossCheck;
    @BindView(R.id.tSTStopLossLabelContainer) ViewGroup mTSTStopLossLabelContainer;
    @BindView(R.id.tSTStopLossInfoLabel) TextView mTSTStopLossInfoLabel;
    @BindView(R.id.tSTStopLossInfoView) ViewGroup mTSTStopLossInfoView;
    @BindView(R.id.tSTStopLossAddButton) TextView mTSTStopLossAddButton;
    @BindView(R.id.tSTStopLossSpinner) CustomSelectableSpinner mTSTStopLossSpinner;
    @BindView(R.id.tSTStopLossRemoveButton) TextView mTSTStopLossRemoveButton;
    @BindView(R.id.tSTStopLossTriggerTypesView) ViewGroup mTSTStopLossTriggerTypesView;
    @BindView(R.id.tSTStopLossValue) EditText mTSTStopLossValue;

    @BindView(R.id.tSTTrailingStopCheck) AppCompatCheckBox mTSTTrailingStopCheck;
    @BindView(R.id.tSTTrailingStopInfoLabel) TextView mTSTTrailingStopInfoLabel;
    @BindView(R.id.tSTTrailingStopInfoView) ViewGroup mTSTTrailingStopInfoView;
    @BindView(R.id.tSTTrailingStopAddButton) TextView mTSTTrailingStopAddButton;
    @BindView(R.id.tSTTrailingStopRemoveButton) TextView mTSTTrailingStopRemoveButton;
    @BindView(R.id.tSTTrailingStopValue) EditText mTSTTrailingStopValue;

    @BindView(R.id.brokerOrderInfoContainerView) ViewGroup mBrokerOrderInfoContainerView;

    @BindView(R.id.transferMarginView) ViewGroup mTransferMarginView;
    @BindView(R.id.transferMarginLoadingView) View mTransferMarginLoadingView;
    @BindView(R.id.transferMarginLoadingImage) ImageView mTransferMarginLoadingImage;
    @BindView(R.id.marginTypesRadioGroup) RadioGroup mMarginTypesRadioGroup;
    @BindView(R.id.currentPositionValue) TextView mCurrentPositionValue;
    @BindView(R.id.assignedMarginValue) TextView mAssignedMarginValue;
    @BindView(R.id.availableMarginValue) TextView mAvailableMarginValue;
    @BindView(R.id.maxRemovableValue) TextView mMaxRemovableValue;
    @BindView(R.id.availableMarginView) ViewGroup mAvailableMarginView;
    @BindView(R.id.maxRemovableView) ViewGroup mMaxRemovableView;
    @BindView(R.id.marginValue) EditText mMarginValue;
    @BindView(R.id.marginValueCoin) TextView mMarginValueCoin;
    @BindView(R.id.transferMarginTypeView) ViewGroup mTransferMarginTypeView;

    @BindView(R.id.loadingImage) ImageView mLoadingImage;

    /**
     * True while the fragment is hidden or was opened with "isHidden"; onCreateOptionsMenu then
     * leaves the menu untouched.
     */
    private boolean hidden;
    /**
     * Read from the "isReduced" argument and handed to the presenter's constructor.
     */
    private boolean reduced;

    private MainRDActivity activity;

    /**
     * Created in onActivityCreated; calls that can arrive earlier, such as reloadPositions, check
     * it for null.
     */
    private OpenPositionsPresenter presenter;

    /**
     * Both formats follow the app-wide locale from AppConstants, so the decimal separator they
     * print depends on that setting.
     */
    public OpenPositionsRDV2Fragment() {
        priceFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
        amountFormat = (DecimalFormat) NumberFormat.getNumberInstance(AppConstants.LocaleHolder.locale);
        reduced = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the refresh item is handled here; false lets other menu items reach the host
        // activity or other fragments.
        boolean result = false;

        int id = item.getItemId();

        if (id == R.id.refresh_positions) {

            presenter.loadPositions();

            result = true;

        }

        return result;
    }

    @Override
    public void onPositionProgress(int positionValue) {
        // The view exists only after a trade result was shown and before onShow removed it, so
        // progress updates outside that window are dropped.
        if (brokerOrderInfoView != null) {
            ViewUtils.setOverlayProgress(brokerOrderInfoView, positionValue);
        }
    }

    @Override
    public void onShowPositions() {
        // Puts the margin panel in add mode: available margin and the add button shown,
        // max-removable hidden, and the remove button made INVISIBLE so it keeps its place in the
        // layout.
        mAvailableMarginView.setVisibility(View.VISIBLE);
        mMaxRemovableView.setVisibility(View.GONE);
        mAddMarginViewButton.setVisibility(View.VISIBLE);
        mRemoveMarginViewButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onRefreshPositions() {

    }

    @Override
    public void onPositionsChanged() {
        // The listed positions got new data (charts, orders, labels): every row is bound again.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onShowTakeStopTrail() {
        if (mUpdateTakeStopTrailView != null) {
            mUpdateTakeStopTrailView.setVisibility(View.VISIBLE);
        }
    }

    // A position action is done: both panels close.
    @Override
    public void onFinish() {
        onClearPositions();
        onCloseLayout();
    }

    // The presenter asks for a fresh list, with the position cache cleared.
    @Override
    public void onRefresh2() {
        reloadPositions(true);
    }

    @Override
    public void onPositionValueUpdated(OpenPositionResponse positionResponse, double position) {
        // A value update before the first positions load has no adapter to reach and is ignored.
        if (adapter != null) {
            adapter.updatePosition(positionResponse, position);
        }
    }

    @Override
    public void onPositionPriceUpdated(OpenPositionResponse positionResponse, double position) {

        // Opens and fills the transfer margin panel for one position; position is the available
        // margin amount shown next to the assigned margin.
        if (mTransferMarginView != null) {

            // Several visibilities set here are overridden further down: the add button ends GONE
            // and the save button VISIBLE, so the panel opens in save mode.
            mTransferMarginView.setVisibility(View.VISIBLE);
            mAvailableMarginView.setVisibility(View.VISIBLE);
            mMaxRemovableView.setVisibility(View.GONE);
            mAddMarginViewButton.setVisibility(View.VISIBLE);
            mRemoveMarginViewButton.setVisibility(View.INVISIBLE);
            mTransferMarginTypeView.setVisibility(View.GONE);

            // The absolute value makes a short position, stored with a negative quantity such as
            // -150, show the same contract count as a long one of 150.
            mCurrentPositionValue.setText(FormatUtils.formatPaddedDecimal(Math.abs(positionResponse.getQuantity()), 2, false) + " " + context.getString(R.string.contracts));
            // Formatted once and reused, so the assigned margin label and the editable margin
            // field start from the same text.
            String posMargin = FormatUtils.formatPaddedDecimal(positionResponse.getPosMargin(), 5, true);
            mAssignedMarginValue.setText(posMargin + " " + positionResponse.getMarginMarket());
            mAvailableMarginValue.setText(FormatUtils.formatPaddedDecimal(position, 5, true) + " " + positionResponse.getMarginMarket());
            mMaxRemovableValue.setText(FormatUtils.formatPaddedDecimal(positionResponse.getMaxRemovable(), 5, true) + " " + positionResponse.getMarginMarket());

            mMarginValue.setText(posMargin);

            mSaveMarginViewButton.setVisibility(View.VISIBLE);
            mAddMarginViewButton.setVisibility(View.GONE);
            mMarginValueCoin.setText(positionResponse.getMarginMarket());

            ((RadioButton) mMarginTypesRadioGroup.findViewById(R.id.addMarginButton)).setChecked(true);

            // Each option switch asks the presenter to show that mode, which answers through
            // onShowPositions or onHidePositions style visibility changes.
            mMarginTypesRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {

                    switch (checkedId) {
                        case R.id.addMarginButton:
                            presenter.showAddMargin();
                            break;
                        case R.id.removeMarginButton:
                            presenter.showRemoveMargin();
                            break;
                    }
                }
            });
        }
    }

    /**
     * Reloads without clearing the presenter's position cache, unlike onRefresh2.
     */
    public void refreshPositions() {
        reloadPositions(false);
    }

    @Override
    public void onPositionsLoaded(ArrayList objects) {

        // A new adapter is built for every loaded list, so row state held by the previous adapter
        // is discarded.
        adapter = new OpenPositionsAdapter(this.getActivity(), objects);

        // Row buttons never act on their own; each one forwards the tapped position to the
        // matching presenter call.
        adapter.setActionListener(new OpenPositionsAdapter.OpenPositionActionListener() {
            @Override
            public void onClosePosition(OpenPositionResponse position) {
                presenter.closePosition(position);
            }

            @Override
            public void onEditPosition(OpenPositionResponse position, String title, boolean isStopLoss) {
                presenter.editPosition(position, title, isStopLoss);
            }

            @Override
            public void onPositionOptions(OpenPositionResponse position) {
                presenter.showPositionOptions(position);
            }

            @Override
            public void onPositionAlert(OpenPositionResponse position) {
                presenter.showPositionAlert(position);
            }

            @Override
            public void onPositionLabel(OpenPositionResponse position, String label) {
                presenter.changePositionLabel(position, label);
            }
        });

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this.getActivity(), LinearLayoutManager.VERTICAL, false);
        mOpenOrdersRecyclerView.setLayoutManager(mLayoutManager);
        // The list's size does not depend on its contents, so RecyclerView can skip relayout of
        // the list itself on item changes.
        mOpenOrdersRecyclerView.setHasFixedSize(true);
        mOpenOrdersRecyclerView.setAdapter(adapter);
    }

    /**
     * Does nothing before onActivityCreated has built the presenter.
     */
    public void reloadPositions(boolean clearCache) {

        if (presenter != null) {

            // Clearing comes first so the load that follows starts from an empty cache.
            if (clearCache) {
                presenter.clearPositionCache();
            }

            presenter.loadPositions();

        }
    }

    @Override
    public void hideLoading() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    /**
     * A null or empty text hides the stop-loss info row instead of showing a blank label; the
     * other two show methods follow the same rule.
     */
    public void showStopLossInfo(String info) {

        if (mTSTStopLossInfoView != null) {

            if (info != null && !info.isEmpty()) {

                mTSTStopLossInfoView.setVisibility(View.VISIBLE);
                mTSTStopLossInfoLabel.setText(info);

            } else {

                mTSTStopLossInfoView.setVisibility(View.GONE);

            }
        }

    }

    @Override
    public void onSettingChanged(String message) {
        // The same message dialog is used by onPositionInfo, onPositionCloseError and
        // onPositionCloseWarning.
        DialogUtils.showMessageDialog(context, context.getString(R.string.attention), message, false);
    }

    public void showTakeProfitInfo(String info) {

        if (mTSTTakeProfitInfoView != null) {

            if (info != null && !info.isEmpty()) {

                mTSTTakeProfitInfoView.setVisibility(View.VISIBLE);
                mTSTTakeProfitInfoLabel.setText(info);

            } else {

                mTSTTakeProfitInfoView.setVisibility(View.GONE);

            }
        }

    }

    public void showTrailingStopInfo(String info) {

        if (mTSTTrailingStopInfoView != null) {

            if (info != null && !info.isEmpty()) {

                mTSTTrailingStopInfoView.setVisibility(View.VISIBLE);
                mTSTTrailingStopInfoLabel.setText(info);

            } else {

                mTSTTrailingStopInfoView.setVisibility(View.GONE);

            }
        }

    }

    @Override
    public void showLoading() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast requires the host to be a MainRDActivity and throws ClassCastException under
        // any other host.
        this.activity = (MainRDActivity) this.getActivity();

        // Applied before any formatting below, so labels built from here on use the app's chosen
        // locale.
        FormatUtils.applyAppLocale(activity.getBaseContext());

        mSwipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(context, R.color.colorPrimary),
                ContextCompat.getColor(context, R.color.colorPrimary),
                ContextCompat.getColor(context, R.color.colorPrimary)
        );

        // The swipe spinner is stopped at once; loading progress is shown by mLoadingView through
        // showLoading and hideLoading.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mSwipeRefreshLayout.setRefreshing(false);
                presenter.loadPositions();
            }
        });

        // The pattern has no grouping and keeps up to ten fraction digits, dropping trailing
        // zeros; 1234.5 prints as 1234.5 with the locale's decimal separator.
        priceFormat.setRoundingMode(RoundingMode.HALF_DOWN);
        priceFormat.applyPattern("########.##########");

        // Truncates to exactly two decimals, so 1.239 becomes 1.23.
        amountFormat.setRoundingMode(RoundingMode.DOWN);
        amountFormat.applyPattern("0.00");

        hidden = false;
        reduced = false;

        // Without arguments both markets stay empty; with a Bundle that lacks a key, getString
        // returns null for it instead.
        String tradingMarket = "";

        String market = "";

        Bundle extras = getArguments();
        if (extras != null) {
            hidden = extras.getBoolean("isHidden");
            reduced = extras.getBoolean("isReduced");

            tradingMarket = extras.getString("tradingMarket");

            market = extras.getString("market");
        }

        // The presenter is only built here, after the views exist and the arguments are read, and
        // start is called right after.
        presenter = new OpenPositionsPresenter(this, context, activity, this, reduced, tradingMarket, market);

        presenter.start();

    }

    @Override
    public void onMessage(String message) {
        if (mEmptyView != null) {
            mEmptyText.setText(message);
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onError(String message) {
        if (mErrorView != null) {
            mErrorText.setText(message);
            mErrorView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDismiss() {
        if (mErrorView != null) {
            mErrorView.setVisibility(View.GONE);
        }
    }

    @Override
    public void hideEmptyView() {
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // activity is set in onActivityCreated just before the presenter, so this check also keeps
        // updateMenu from running on a null presenter.
        if (activity != null && inflater != null) {

            // The menu is cleared first so only this fragment's items remain, and updateMenu runs
            // after inflating so the presenter can change those items.
            if (!this.hidden) {

                menu.clear();

                inflater.inflate(R.menu.open_positions_fragment_menu, menu);

                presenter.updateMenu();

            }
        }
    }

    @Override
    public void onCloseLayout() {
        // Hides the transfer margin panel; the take/stop/trail panel is hidden separately by
        // onClearPositions.
        if (mTransferMarginView != null) {
            mTransferMarginView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveLayout() {
        // Shows a loading overlay over the margin panel while a margin change is being saved;
        // onResetLayout hides it again.
        if (mTransferMarginLoadingView != null) {
            mTransferMarginLoadingView.setVisibility(View.VISIBLE);

            Glide.with(context).asGif().load(R.raw.loading).into(mTransferMarginLoadingImage);
        }
    }

    @Override
    public void onResetLayout() {
        if (mTransferMarginLoadingView != null) {
            mTransferMarginLoadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPositionInfo(String message) {
        DialogUtils.showMessageDialog(context, context.getString(R.string.attention), message, false);
    }

    @Override
    public void onPositionCloseError(String message) {
        DialogUtils.showMessageDialog(context, context.getString(R.string.attention), message, false);
    }

    @Override
    public void onPositionEdited(String title, String message, final OpenPositionResponse position, final String value, final boolean isStopLoss) {
        // The position, value and side are final so the dialog callback can pass them to
        // confirmEdit after the user answers.
        DialogUtils.showConfirmDialog(context, title, message, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                presenter.confirmEdit(position, value, isStopLoss);
            }
        });
    }

    @Override
    public void onPositionLabelChanged(String message, final OpenPositionResponse position) {
        // The confirm callback hands only the position to the presenter; the message is for the
        // user.
        DialogUtils.showConfirmDialog(context, context.getString(R.string.attention), message,
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        presenter.confirmPositionAction(position);
                    }
                });
    }


    @Override
    public void onPositionCloseWarning(String message) {
        DialogUtils.showMessageDialog(context, context.getString(R.string.attention), message, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_open_positions_rd, container, false);
        // The unbinder is kept so onDestroy can release the bindings, after which the bound view
        // fields are null.
        unbinder = ButterKnife.bind(this, root);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // unbind runs before release, so presenter callbacks that arrive later find null views and
        // their guards skip them.
        if (unbinder != null) {
            unbinder.unbind();
        }

        if (presenter != null) {
            presenter.release();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Relies on onActivityCreated having run, which the fragment lifecycle guarantees before
        // onPause and onResume.
        presenter.pause();

    }

    @Override
    public void onResume() {
        super.onResume();

        presenter.resume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Kept so onCreateOptionsMenu can skip its menu while hidden.
        this.hidden = hidden;

        // Becoming visible resumes the presenter; becoming hidden does not pause it, only onPause
        // does.
        if (!this.hidden) {
            if (presenter != null) {
                presenter.resume();
            }
        }
    }

    @OnClick(2131300907)
    public void onTSTTakeProfitButtonClicked() {
        // Opens the take-profit spinner's own selection as if it had been tapped.
        mTSTTakeProfitSpinner.performClick();
    }

    @OnClick(R.id.tSTTakeProfitAddButton)
    public void onTSTTakeProfitAddButtonClicked() {
        presenter.addTakeProfit();
    }

    @OnClick(R.id.tSTTakeProfitRemoveButton)
    public void onTSTTakeProfitRemoveButtonClicked() {
        presenter.removeTakeProfit();
    }

    @OnClick(2131300894)
    public void onTSTStolPossButtonClicked() {
        // Opens the stop-loss spinner's own selection as if it had been tapped.
        mTSTStopLossSpinner.performClick();
    }

    @OnClick(R.id.tSTStopLossAddButton)
    public void onTSTStopLossAddButtonClicked() {
        presenter.addStopLoss();
    }

    @OnClick(R.id.tSTStopLossRemoveButton)
    public void onTSTStopLossRemoveButtonClicked() {
        presenter.removeStopLoss();
    }

    @OnClick(R.id.tSTTrailingStopAddButton)
    public void onTSTTrailingStopAddButtonClicked() {
        presenter.addTrailingStop();
    }

    @OnClick(R.id.tSTTrailingStopRemoveButton)
    public void onTSTTrailingStopRemoveButtonClicked() {
        presenter.removeTrailingStop();
    }

    @OnClick(R.id.closeTSTViewButton)
    public void onCloseTSTViewButtonClicked() {
        // Focus is cleared from all three value fields so none keeps the cursor once the panel
        // closes.
        presenter.closeTst();

        mTSTTakeProfitValue.clearFocus();
        mTSTStopLossValue.clearFocus();
        mTSTTrailingStopValue.clearFocus();
    }

    @OnClick(R.id.closeTransferMarginViewButton)
    public void onCloseTransferMarginViewButtonClicked() {
        presenter.closeTransferMargin();
    }


    @OnClick(R.id.saveTSTViewButton)
    public void onSaveTSTViewButtonClicked() {
        // Runs only while views are bound; the three fields are passed as raw text and any parsing
        // is left to the presenter.
        if (mMarginValue != null) {
            presenter.saveTst(mTSTTakeProfitValue.getText().toString(), mTSTStopLossValue.getText().toString(),
                    mTSTTrailingStopValue.getText().toString());

            mTSTTakeProfitValue.clearFocus();
            mTSTStopLossValue.clearFocus();
            mTSTTrailingStopValue.clearFocus();
        }
    }



    @OnClick(2131296400)
    public void onAddMarginButtonClicked() {
        // The margin amount is passed as typed; the add, remove and save buttons below all read
        // the same field.
        if (mMarginValue != null) {
            presenter.addMargin(mMarginValue.getText().toString());
        }
    }

    @OnClick(2131300104)
    public void onRemoveMarginButtonClicked() {
        if (mMarginValue != null) {
            presenter.removeMargin(mMarginValue.getText().toString());
        }
    }


    @OnClick(2131300239)
    public void onSaveMarginButtonClicked() {
        if (mMarginValue != null) {
            presenter.saveMargin(mMarginValue.getText().toString());
        }
    }

    @Override
    public void onClearPositions() {
        // Hides the take-profit, stop-loss and trailing-stop panel opened by onShowTakeStopTrail.
        if (mUpdateTakeStopTrailView != null) {
            mUpdateTakeStopTrailView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPositionTradeResult(BrokerTradeResult tradeResult) {

        if (mBrokerOrderInfoContainerView != null && presenter != null) {

            // Read before showBrokerOrderInfo, because that call may reuse and return the current
            // view. Only a view that was not already fully showing gets the touch listener and the
            // entry animation. A running slide is stopped first, so its end does not remove the view.
            if (brokerOrderInfoView != null) {
                brokerOrderInfoView.animate().setListener(null).cancel();
            }
            // A view that is visible but half faded, for example alpha 0.6 from a cancelled
            // slide-out, counts as not added and replays the entry animation.
            boolean wasAdded = brokerOrderInfoView != null && brokerOrderInfoView.getVisibility() == View.VISIBLE
                    && brokerOrderInfoView.getAlpha() == 1f;

            // Confirm and cancel reach the presenter through getPresenter, and each checks it for
            // null first.
            ViewUtils.BrokerResultCallback callback = new ViewUtils.BrokerResultCallback() {
                @Override
                public void onConfirm() {
                    if (OpenPositionsRDV2Fragment.getPresenter(OpenPositionsRDV2Fragment.this) != null) {
                        OpenPositionsRDV2Fragment.getPresenter(OpenPositionsRDV2Fragment.this).onBrokerInfoConfirmed();
                    }
                }

                @Override
                public void onCancel() {
                    if (OpenPositionsRDV2Fragment.getPresenter(OpenPositionsRDV2Fragment.this) != null) {
                        OpenPositionsRDV2Fragment.getPresenter(OpenPositionsRDV2Fragment.this).onBrokerInfoCancelled();
                    }
                }
            };

            // The current view is passed in so ViewUtils can update it or return a new one; the
            // result replaces the field either way.
            brokerOrderInfoView = ViewUtils.showBrokerOrderInfo(tradeResult, mBrokerOrderInfoContainerView, brokerOrderInfoView, context, callback);

            // A newly shown info view slides in from below
            if (brokerOrderInfoView != null && !wasAdded) {

                // Only a swipe does anything; tap, double tap and long press are left empty so
                // they are consumed without effect.
                brokerOrderInfoView.setOnTouchListener(new GestureTouchListener(context) {
                    @Override
                    public void onTap() {

                    }

                    @Override
                    public void onDoubleTap() {

                    }

                    @Override
                    public void onSwipe() {
                        if (OpenPositionsRDV2Fragment.getPresenter(OpenPositionsRDV2Fragment.this) != null) {
                            OpenPositionsRDV2Fragment.getPresenter(OpenPositionsRDV2Fragment.this).onBrokerInfoSwiped();
                        }
                    }

                    @Override
                    public void onLongPress() {

                    }
                });

                // The view starts 200 pixels below its place and fully transparent, then animates
                // to 3 pixels below and fully opaque.
                brokerOrderInfoView.setTranslationY(200);
                brokerOrderInfoView.setAlpha(0f);
                brokerOrderInfoView.setVisibility(View.VISIBLE);

                // The animator belongs to the view, so its listener is reset to null; a listener
                // left by onShow would otherwise hide and remove the view when this entry ends.
                brokerOrderInfoView.animate()
                     .translationY(3)
                     .alpha(1.0f)
                     .setListener(null);

            }
        }
    }

    // Slides the broker order info out, then removes it from its container
    @Override
    public void onShow() {
        if (brokerOrderInfoView != null) {

            // The slide distance is the view's own height, so it moves out fully below its place;
            // a view not yet laid out has height 0 and only fades.
            brokerOrderInfoView.animate()
               .translationY(brokerOrderInfoView.getHeight())
               .alpha(0.0f)
               .setListener(new AnimatorListenerAdapter() {
                   @Override
                   public void onAnimationEnd(Animator animator) {
                       super.onAnimationEnd(animator);

                       // The field is checked again because it may have changed between the start
                       // and the end of the animation.
                       if (brokerOrderInfoView != null) {
                           brokerOrderInfoView.setVisibility(View.GONE);
                       }

                       if (mBrokerOrderInfoContainerView != null) {
                           mBrokerOrderInfoContainerView.removeAllViews();
                       }

                       // Clearing the field makes the next trade result build a fresh view and
                       // play its entry animation.
                       brokerOrderInfoView = null;
                   }
               });
        }
    }


    @Override
    public void onPositionsRefreshed() {
        // Hides the overlay set by onPositionProgress once the positions were refreshed.
        if (brokerOrderInfoView != null) {
            ViewUtils.hideOverlayView(brokerOrderInfoView);
        }
    }

    @Override
    public void onHidePositions() {

        // Puts the margin panel in remove mode, the reverse of onShowPositions; here the add
        // button is GONE and frees its space.
        mAvailableMarginView.setVisibility(View.GONE);
        mMaxRemovableView.setVisibility(View.VISIBLE);
        mAddMarginViewButton.setVisibility(View.GONE);
        mRemoveMarginViewButton.setVisibility(View.VISIBLE);
    }

    /**
     * Despite the parameter name, the value fills the take-profit field and its info line;
     * isSecond chooses the buy text over the sell text.
     */
    @Override
    public void onPositionLeverageChanged(double leverage, boolean isSecond) {

        if (mTSTTakeProfitValue != null) {

            // new BigDecimal(double) keeps the exact binary value; setScale cuts it to ten places
            // so priceFormat does not print noise digits.
            BigDecimal bigDecimal = new BigDecimal(leverage);
            bigDecimal = bigDecimal.setScale(10, RoundingMode.HALF_DOWN);

            String value = priceFormat.format(bigDecimal);

            mTSTTakeProfitValue.setText(value);

            String info = "";

            // A value of zero or below leaves info empty, which hides the take-profit info row.
            if (leverage > 0) {
                if (isSecond) {
                    info = String.format(context.getString(R.string.tst_take_profit_buy_info_text), value);
                } else {
                    info = String.format(context.getString(R.string.tst_take_profit_sell_info_text), value);
                }
            }

            showTakeProfitInfo(info);
        }
    }

    @Override
    public void onPositionMarginChanged(double margin, boolean isSecond) {

        if (mTSTStopLossValue != null) {

            // Same steps as the take-profit case, written into the stop-loss field and its info
            // line.
            BigDecimal bigDecimal = new BigDecimal(margin);
            bigDecimal = bigDecimal.setScale(10, RoundingMode.HALF_DOWN);

            String value = priceFormat.format(bigDecimal);

            mTSTStopLossValue.setText(value);

            String info = "";

            // A margin of zero or below hides the stop-loss info row.
            if (margin > 0) {
                if (isSecond) {
                    info = String.format(context.getString(R.string.tst_stop_loss_buy_info_text), value);
                } else {
                    info = String.format(context.getString(R.string.tst_stop_loss_sell_info_text), value);
                }
            }

            showStopLossInfo(info);
        }
    }

    @Override
    public void onPositionSizeChanged(double positionSize, boolean isSecond) {

        if (mTSTTrailingStopValue != null) {

            // Same steps again for the trailing-stop field.
            BigDecimal bigDecimal = new BigDecimal(positionSize);
            bigDecimal = bigDecimal.setScale(10, RoundingMode.HALF_DOWN);

            String value = priceFormat.format(bigDecimal);

            mTSTTrailingStopValue.setText(value);

            String info = "";

            // The info text gets two arguments, the formatted value and the fixed unit "BTC"; zero
            // or below hides the row.
            if (positionSize > 0) {
                if (isSecond) {
                    info = String.format(context.getString(R.string.tst_trailing_stop_buy_info_text), value, "BTC");
                } else {
                    info = String.format(context.getString(R.string.tst_trailing_stop_sell_info_text), value, "BTC");
                }
            }

            showTrailingStopInfo(info);
        }
    }

    @Override
    public void onPositionPnlChanged(double pnl, String symbol) {
        // Writes to the available margin label with four decimals, where onPositionPriceUpdated
        // uses five.
        mAvailableMarginValue.setText(FormatUtils.formatPaddedDecimal(pnl, 4, true) + " " + symbol);
    }

    /**
     * Lets the anonymous callbacks above read the presenter at the moment they fire, not when they
     * were created.
     */
    static OpenPositionsPresenter getPresenter(OpenPositionsRDV2Fragment fragment) {
        return fragment.presenter;
    }

}
