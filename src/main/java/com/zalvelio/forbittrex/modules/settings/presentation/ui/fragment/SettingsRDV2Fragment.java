/*
 * Shows the settings screen as a bottom sheet dialog and acts as the passive view of a
 * SettingsPresenter. User input goes to the presenter, and the presenter pushes values and
 * visibility back through the SettingsView methods. ButterKnife binds the views in onCreateView,
 * the presenter is built and started in onActivityCreated, and resume, pause, hide and destroy
 * events are forwarded to it. Switch listeners forward only changes the user made by pressing, so
 * the presenter can set switch states without being called back. Text fields send their raw text
 * to the presenter when they lose focus, and the keyboard's done action clears focus to trigger
 * that.
 */
package com.zalvelio.forbittrex.modules.settings.presentation.ui.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;

import app.util.AppConstants;
import app.util.DialogUtils;
import app.util.FormatUtils;

import selector.SelectorAdapter;

import java.util.ArrayList;

import base.BaseDialogFragment;

import openpositions.ui.SettingsHolder;

import views.SettingsView;

import presenters.SettingsPresenter;

/**
 * Extends the app's dialog fragment base, whose inherited context field is used below for strings
 * and dialogs. Implements SettingsView so the presenter can drive every row of the screen.
 */
public class SettingsRDV2Fragment extends BaseDialogFragment implements SettingsView {

    // Bindings
    private Unbinder unbinder;

    @BindView(R.id.loadingView)
    View mLoadingView;
    /**
     * This image is read only as a condition in showLoading, which shows the loading overlay only
     * when this view is bound as well.
     */
    @BindView(R.id.loadingImage)
    ImageView mLoadingImage;

    @BindView(R.id.appVersion)
    TextView mAppVersion;

    @BindView(R.id.currentIPValue)
    TextView mCurrentIPValue;
    /**
     * showCurrencyIp is the only method here that changes this container's visibility, and it only
     * makes it visible.
     */
    @BindView(R.id.currencIPContainerView)
    ViewGroup mCurrencIPContainerView;

    @BindView(R.id.fiatValue)
    TextView mFiatValue;

    @BindView(R.id.languageValue)
    TextView mLanguageValue;

    /**
     * Given a fixed text in onActivityCreated instead of a value pushed by the presenter.
     */
    @BindView(R.id.supportValue)
    TextView mSupportValue;

    @BindView(R.id.nightModeSwitch)
    SwitchCompat mNightModeSwitch;

    @BindView(R.id.skipProxiesSwitch)
    SwitchCompat mSkipProxiesSwitch;
    /**
     * The skip proxies, skip proxy validation and force use proxies rows are only ever made
     * visible here, by their show methods. The testnet row is only ever hidden, by hideTestnet.
     */
    @BindView(R.id.skipProxiesView)
    ViewGroup mSkipProxiesView;

    @BindView(R.id.skipProxyValidationSwitch)
    SwitchCompat mSkipProxyValidationSwitch;
    @BindView(R.id.skipProxyValidationView)
    ViewGroup mSkipProxyValidationView;

    @BindView(R.id.forceUseProxiesSwitch)
    SwitchCompat mForceUseProxiesSwitch;
    @BindView(R.id.forceUseProxiesView)
    ViewGroup mForceUseProxiesView;

    @BindView(R.id.testnetSwitch)
    SwitchCompat mTestnetSwitch;
    @BindView(R.id.testnetView)
    ViewGroup mTestnetView;

    /**
     * setTradingBotsSettings shows or hides this row according to showTBPayFees, and fills the
     * title and description below when it is shown.
     */
    @BindView(R.id.tbPayFeesView)
    View mTBPayFeesView;

    @BindView(R.id.tbPayFeesSwitch)
    SwitchCompat mTBPayFeesSwitch;

    @BindView(R.id.tbPayFeesTitle)
    TextView mTBPayFeesTitle;

    @BindView(R.id.tbPayFeesDescr)
    TextView mTBPayFeesDescr;

    @BindView(R.id.useBKIPsSwitch)
    SwitchCompat mUseBKIPsSwitch;
    @BindView(R.id.useBKIPsView)
    ViewGroup mUseBKIPsView;

    /**
     * setTradingBotsSettings shows or hides the default, sound and vibration notification rows
     * together according to showTBNotif.
     */
    @BindView(R.id.tbNotifDefaultView)
    View mTBNotifDefaultView;
    @BindView(R.id.tbNotifDefaultSwitch)
    SwitchCompat mTBNotifDefaultSwitch;

    @BindView(R.id.tbNotifSoundView)
    View mTBNotifSoundView;
    @BindView(R.id.tbNotifSoundSwitch)
    SwitchCompat mTbNotifSoundSwitch;

    @BindView(R.id.tbNotifVibrationView)
    View mTBNotifVibrationView;
    @BindView(R.id.tbNotifVibrationSwitch)
    SwitchCompat mTbNotifVibrationSwitch;

    /**
     * showRepeatLoss and hideRepeatLoss toggle this row. Its switch gets its state and listener
     * only in setTradingBotsSettings.
     */
    @BindView(R.id.tbRepeatWithLossView)
    View mTbRepeatLossView;
    @BindView(R.id.tbRepeatWithLossSwitch)
    SwitchCompat mTbRepeatWithLossSwitch;

    /**
     * showRepeatMaxLossCycles and hideRepeatMaxLossCycles toggle this row.
     */
    @BindView(R.id.tbRepeatMaxLossCyclesView)
    View mTbRepeatMaxLossCyclesView;
    /**
     * Holds the cycle count as text. setRepeatMaxLossCycles writes it, and losing focus sends the
     * raw text to the presenter, which does any parsing.
     */
    @BindView(R.id.tbRepeatMaxLossCyclesEditText)
    EditText mTbRepeatMaxLossCyclesEditText;

    @BindView(R.id.tbRepeatMaxLossCyclesConsecutiveCheckBox)
    AppCompatCheckBox mTbRepeatMaxLossCyclesConsecutiveCheckBox;

    @BindView(R.id.tbShowAccountsSwitch)
    SwitchCompat mTBShowAccountsSwitch;

    @BindView(R.id.tbBotsExpandedSwitch)
    SwitchCompat mTBBotsExpandedSwitch;

    @BindView(R.id.tbBotsOldDesignSwitch)
    SwitchCompat mTBBotsOldDesignSwitch;

    /**
     * Wraps the trading bot settings. It is hidden only when neither the notification rows nor the
     * pay fees row are to be shown.
     */
    @BindView(R.id.tbConfigurationView)
    View mTBConfigurationView;

    /**
     * These numeric fields show values at two decimals in the app's held locale and send the
     * edited raw text back when they lose focus.
     */
    @BindView(R.id.tbSignalBuyAmountPercEditText)
    EditText mTBSignalBuyAmountPercEditText;

    @BindView(R.id.tbBuyDefaultMultEditText)
    EditText mTBBuyDefaultMultEditText;

    @BindView(R.id.defaultBuyAmountPercEditText)
    EditText mDefaultBuyAmountPercEditText;

    @BindView(R.id.k5LabelValue)
    TextView mK5LabelValue;

    @BindView(R.id.tbSellDefaultMultEditText)
    EditText mTBSellDefaultMultEditText;

    @BindView(R.id.defaultSellAmountPercEditText)
    EditText mDefaultSellAmountPercEditText;

    @BindView(R.id.defaultBuyPriceValue)
    TextView mDefaultBuyPriceValue;

    @BindView(R.id.defaultSellPriceValue)
    TextView mDefaultSellPriceValue;

    @BindView(R.id.chartShowTradeLinesSwitch)
    SwitchCompat mChartShowTradeLinesSwitch;

    @BindView(R.id.favoriteAtLaunchSwitch)
    SwitchCompat mFavoriteAtLaunchSwitch;
    @BindView(R.id.favoritesConfigurationView)
    ViewGroup mFavoritesConfigurationView;

    @BindView(R.id.priceAnimationsSwitch)
    SwitchCompat mPriceAnimationsSwitch;

    @BindView(R.id.smallDeviceSwitch)
    SwitchCompat mSmallDeviceSwitch;

    @BindView(R.id.oldChartDetailsSwitch)
    SwitchCompat mOldChartDetailsSwitch;
    /**
     * Only showOldChartDetails changes this container, making it visible.
     */
    @BindView(R.id.oldChartDetailsContainer)
    ViewGroup mOldChartDetailsContainer;

    @BindView(R.id.securityAccessSwitch)
    SwitchCompat mSecurityAccessSwitch;

    @BindView(R.id.localFilledOrdersNotificationsSwitch)
    SwitchCompat mLocalFilledOrdersNotificationsSwitch;

    @BindView(R.id.ordersPushNotificationsSwitch)
    SwitchCompat mOrdersPushNotificationsSwitch;

    @BindView(R.id.askTradeConfirmationSwitch)
    SwitchCompat mAskTradeConfirmationSwitch;

    @BindView(R.id.realTimePricesSwitch)
    SwitchCompat mRealTimePricesSwitch;

    @BindView(R.id.oldTradingInterfaceSwitch)
    SwitchCompat mOldTradingInterfaceSwitch;

    /**
     * Shown only when setSocialLinks receives a non-null, non-empty medium link, and hidden
     * otherwise.
     */
    @BindView(R.id.mediumContainer)
    ViewGroup mMediumContainer;
    @BindView(R.id.mediumUrl)
    TextView mMediumUrl;

    /**
     * hidePositions hides this view, and nothing in this class shows it again.
     */
    @BindView(R.id.positionsView)
    View mPositionsView;

    @BindView(R.id.positionModeValue)
    TextView mPositionModeValue;

    /**
     * Hidden by hideRestrictedIp. The list text comes from setRestrictedIpList.
     */
    @BindView(R.id.restrictedIPContainer)
    ViewGroup mRestrictedIPContainer;
    @BindView(R.id.restrictedIPListValue)
    TextView mRestrictedIPListValue;
    @BindView(R.id.restrictedIPsCopyButton)
    TextView mRestrictedIPsCopyButton;

    /**
     * Hidden by hideRalvoVoParams, the only method here that changes it.
     */
    @BindView(R.id.ralvoVoParamsContainer)
    ViewGroup mRalvoVoParamsContainer;

    @BindView(R.id.webUrl)
    TextView mWebUrl;

    @BindView(R.id.twitterUrl)
    TextView mTwitterUrl;

    @BindView(R.id.telegramUrl)
    TextView mTelegramUrl;

    @BindView(R.id.facebookUrl)
    TextView mFacebookUrl;

    @BindView(R.id.youtubeUrl)
    TextView mYoutubeUrl;

    //Members
    private static SettingsHolder instance;

    /**
     * Set in onActivityCreated and null before that, which onCreateOptionsMenu checks for.
     */
    private MainRDActivity mainActivity;
    /**
     * Created in onActivityCreated. Some click handlers check it for null, while others call it
     * directly and rely on it being set by then.
     */
    private SettingsPresenter presenter;

    /**
     * Returns the fragment's presenter field at the moment a listener fires. It is null only
     * before onActivityCreated assigns it.
     */
    static SettingsPresenter getPresenter(SettingsRDV2Fragment settingsFragment) {
        return settingsFragment.presenter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu and onOptionsItemSelected below are not called for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflateLayout comes from the base class. The view it returns is the root that
        // ButterKnife binds the fields to.
        View view = inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_settings_v2_rd);
        // The Unbinder is kept so onDestroy can release these bindings.
        unbinder = ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast expects the host to be a MainRDActivity. Any other host throws
        // ClassCastException here.
        mainActivity = (MainRDActivity) getActivity();
        FormatUtils.applyAppLocale(mainActivity.getBaseContext());
        // The presenter is built and started before any switch listener is attached. Switch states
        // it sets during a synchronous start therefore reach switches that have no listener yet,
        // and later states are filtered by the isPressed checks.
        presenter = new SettingsPresenter(this, context, mainActivity, this);
        presenter.start();
        // Each switch listener below forwards a change only while isPressed is true, which holds
        // for a change made by the user's touch. The setChecked calls in the set methods further
        // down also fire these listeners, and the check stops those from reaching the presenter as
        // if the user had made them.
        mNightModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isPressed()) {
                    getPresenter(SettingsRDV2Fragment.this).onNightModeChanged(isChecked);
                }
            }
        });
        mSkipProxiesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isPressed()) {
                    getPresenter(SettingsRDV2Fragment.this).onSkipProxiesChanged(isChecked);
                }
            }
        });
        mSkipProxyValidationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isPressed()) {
                    getPresenter(SettingsRDV2Fragment.this).onSkipProxyValidationChanged(isChecked);
                }
            }
        });
        mForceUseProxiesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isPressed()) {
                    getPresenter(SettingsRDV2Fragment.this).onForceUseProxiesChanged(isChecked);
                }
            }
        });
        mPriceAnimationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isPressed()) {
                    getPresenter(SettingsRDV2Fragment.this).onPriceAnimationsChanged(isChecked);
                }
            }
        });
        mSmallDeviceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isPressed()) {
                    getPresenter(SettingsRDV2Fragment.this).onSmallDeviceChanged(isChecked);
                }
            }
        });
        mFavoriteAtLaunchSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isPressed()) {
                    getPresenter(SettingsRDV2Fragment.this).onFavoriteAtLaunchChanged(isChecked);
                }
            }
        });
        mChartShowTradeLinesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isPressed()) {
                    getPresenter(SettingsRDV2Fragment.this).onChartShowTradeLinesChanged(isChecked);
                }
            }
        });
        mOldChartDetailsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isPressed()) {
                    getPresenter(SettingsRDV2Fragment.this).onOldChartDetailsChanged(isChecked);
                }
            }
        });
        mSecurityAccessSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isPressed()) {
                    getPresenter(SettingsRDV2Fragment.this).onSecurityAccessChanged(isChecked);
                }
            }
        });
        mLocalFilledOrdersNotificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isPressed()) {
                    getPresenter(SettingsRDV2Fragment.this).onLocalFilledOrdersNotificationsChanged(isChecked);
                }
            }
        });
        mOrdersPushNotificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isPressed()) {
                    getPresenter(SettingsRDV2Fragment.this).onOrdersPushNotificationsChanged(isChecked);
                }
            }
        });
        mAskTradeConfirmationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isPressed()) {
                    getPresenter(SettingsRDV2Fragment.this).onAskTradeConfirmationChanged(isChecked);
                }
            }
        });
        mRealTimePricesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isPressed()) {
                    getPresenter(SettingsRDV2Fragment.this).onRealTimePricesChanged(isChecked);
                }
            }
        });
        mOldTradingInterfaceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isPressed()) {
                    getPresenter(SettingsRDV2Fragment.this).onOldTradingInterfaceChanged(isChecked);
                }
            }
        });
        mTBPayFeesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isPressed()) {
                    getPresenter(SettingsRDV2Fragment.this).onTbPayFeesChanged(isChecked);
                }
            }
        });
        mTBBotsExpandedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isPressed()) {
                    getPresenter(SettingsRDV2Fragment.this).onTbBotsExpandedChanged(isChecked);
                }
            }
        });
        mTBBotsOldDesignSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isPressed()) {
                    getPresenter(SettingsRDV2Fragment.this).onTbBotsOldDesignChanged(isChecked);
                }
            }
        });
        mTBShowAccountsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isPressed()) {
                    getPresenter(SettingsRDV2Fragment.this).onTbShowAccountsChanged(isChecked);
                }
            }
        });
        mTBNotifDefaultSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isPressed()) {
                    getPresenter(SettingsRDV2Fragment.this).onTbNotifDefaultChanged(isChecked);
                }
            }
        });
        mTbNotifSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isPressed()) {
                    getPresenter(SettingsRDV2Fragment.this).onTbNotifSoundChanged(isChecked);
                }
            }
        });
        mTbNotifVibrationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isPressed()) {
                    getPresenter(SettingsRDV2Fragment.this).onTbNotifVibrationChanged(isChecked);
                }
            }
        });
        // The testnet, repeat with loss and consecutive cycles controls get no listener here.
        // setTestnet and setTradingBotsSettings attach theirs, so those controls forward nothing
        // until the presenter has called those methods.
        mUseBKIPsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isPressed()) {
                    getPresenter(SettingsRDV2Fragment.this).onUseBKIPsChanged(isChecked);
                }
            }
        });

        // Fixed text set after the presenter has started, so this row never shows presenter data.
        mSupportValue.setText( "help@mail.example");

        // Called last, once the presenter exists and the switch listeners are attached.
        mainActivity.onSectionReady();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The presenter must exist here. onActivityCreated runs before onResume in the fragment
        // lifecycle, so it has been created.
        presenter.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with onResume, so the presenter is told of every pause and resume of the screen.
        presenter.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs right after onCreateView and before onActivityCreated. The cast expects the base
        // class to have created a BottomSheetDialog.
        BottomSheetDialog dialog = (BottomSheetDialog) getDialog();

        BottomSheetBehavior<FrameLayout> bottomSheetBehavior = dialog.getBehavior();
        // The sheet opens fully expanded. With dragging turned off it cannot be swiped down, so it
        // closes through close() or other dismiss paths.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        bottomSheetBehavior.setDraggable(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // ButterKnife's unbind sets the bound view fields to null. After this, presenter calls
        // reach setters that either skip their null view or use it directly.
        if(unbinder != null)
            unbinder.unbind();

        // The presenter is told after the views are released. The field keeps its reference
        // afterwards.
        if(presenter != null)
            presenter.onDestroy();

        if(instance != null)
            instance = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // When the fragment becomes visible, it updates the activity title and asks the presenter
        // to refresh before passing on the new state. When it is hidden, only the state change is
        // passed on.
        if(!hidden) {
            mainActivity.setSectionTitle(getString(R.string.settings_section_title));
            presenter.refresh();
        }

        presenter.onHiddenChanged(hidden);
    }

    /* Menu */
    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // mainActivity stays null until onActivityCreated, so a menu requested earlier gets
        // nothing inflated. Clearing first removes items already in the menu, so only the settings
        // items show.
        if((mainActivity != null) && (inflater != null)) {
            menu.clear();

            inflater.inflate(R.menu.settings_fragment_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks the email and share items as handled. Any other item returns false
        // so other handlers can process it.
        switch (item.getItemId()) {
            case R.id.email:
                presenter.onEmailSelected();
                return true;
            case R.id.share:
                presenter.onShareSelected();
                return true;
            default:
                return false;
        }
    }

    /* Listeners */
    @OnClick(R.id.onBackButton)
    public void onBackButtonPressed() {
        // The back, support and language handlers skip the call while the presenter is null, so
        // clicks that arrive before onActivityCreated are ignored.
        if(presenter != null)
            presenter.onBackPressed();
    }

    @OnClick(R.id.supportContainerButton)
    public void onSupportContainerButtonPressed() {
        if(presenter != null)
            presenter.onSupportButtonPressed();
    }

    @OnClick(R.id.languageButton)
    public void onLanguageButtonPressed() {
        if(presenter != null)
            presenter.onLanguageButtonPressed();
    }

    /* Social listeners */
    @OnClick(R.id.webButton)
    public void onWebButtonClicked() {
        // The link, policy, terms and rate handlers call the presenter without a null check and
        // depend on onActivityCreated having run.
        presenter.onWebButtonClicked();
    }

    @OnClick(R.id.twitterButton)
    public void onTwitterButtonClicked() {
        presenter.onTwitterButtonClicked();
    }

    @OnClick(R.id.telegramButton)
    public void onTelegramButtonClicked() {
        presenter.onTelegramButtonClicked();
    }

    @OnClick(R.id.facebookButton)
    public void onFacebookButtonClicked() {
        presenter.onFacebookButtonClicked();
    }

    @OnClick(R.id.youtubeButton)
    public void onYoutubeButtonClicked() {
        presenter.onYoutubeButtonClicked();
    }

    @OnClick(R.id.mediumButton)
    public void onMediumButtonClicked() {
        presenter.onMediumButtonClicked();
    }

    @OnClick(R.id.privacyPolicyLink)
    public void onPrivacyPolicyLinkClicked() {
        presenter.onPrivacyPolicyClicked();
    }

    @OnClick(R.id.termsAndConditionsLink)
    public void onTermsAndConditionsLinkClicked() {
        presenter.onTermsAndConditionsClicked();
    }

    @OnClick(R.id.rateButton)
    public void onRateButtonClicked() {
        presenter.onRateButtonClicked();
    }

    /* Security listeners */
    @OnClick(R.id.restrictedIPsResetButton)
    public void onRestrictedIPsResetButton() {
        if(presenter != null)
            presenter.onRestrictedIPsResetButtonPressed();
    }

    @OnClick(R.id.restrictedIPsCopyButton)
    public void onRestrictedIPsCopyButton() {
        if(presenter != null)
            presenter.onRestrictedIPsCopyButtonPressed();
    }

    /* Trading bots listeners */
    @OnClick(R.id.defaultBuyPriceButton)
    public void onDefaultBuyPriceButtonPressed() {
        if(presenter != null)
            presenter.onDefaultBuyPriceButtonPressed();
    }

    @OnClick(R.id.defaultSellPriceButton)
    public void onDefaultSellPriceButtonPressed() {
        if(presenter != null)
            presenter.onDefaultSellPriceButtonPressed();
    }

    /* Positions listeners */
    @OnClick(R.id.positionModeButton)
    public void onPositionModeButtonPressed() {
        if(presenter != null)
            presenter.onPositionModeButtonPressed();
    }

    /* Indicators listeners */
    @OnClick(R.id.resetIndicatorsButton)
    public void onResetIndicatorsButtonPressed() {
        if(presenter != null)
            presenter.onResetIndicatorsButtonPressed();
    }

    /* Fiat selector listener */
    @OnClick(R.id.fiatButton)
    public void onFiatButtonPressed() {
        if(presenter != null)
            presenter.onFiatButtonPressed();
    }

    @Override
    public void setSocialLinks(String webUrl, String twitterUrl, String telegramUrl, String facebookUrl, String youtubeUrl, String mediumUrl) {
        // Only the web link view is checked. When it is bound, the other link views from the same
        // layout are used as bound too.
        if ((this.mWebUrl != null)) {
            this.mWebUrl.setText(webUrl);
            this.mTwitterUrl.setText(twitterUrl);
            this.mTelegramUrl.setText(telegramUrl);
            this.mFacebookUrl.setText(facebookUrl);
            this.mYoutubeUrl.setText(youtubeUrl);
            // A null or zero-length medium link hides the whole row instead of showing it with no
            // value.
            if((mediumUrl != null) && !mediumUrl.isEmpty()) {
                this.mMediumContainer.setVisibility(View.VISIBLE);
                this.mMediumUrl.setText(mediumUrl);
            }
            else {
                this.mMediumContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SettingsView interface
     */
    @Override
    public void setAppVersion(String version) {
        if (mAppVersion != null)
            mAppVersion.setText(context.getString(R.string.app_version) + ": " + version);
    }

    @Override
    public void close() {
        // dismiss comes from DialogFragment and closes this bottom sheet.
        dismiss();
    }

    @Override
    public void showLoading() {
        // The overlay is shown only when both loading views are bound. An exception while changing
        // visibility is caught and ignored, which leaves the overlay as it was.
        if ((mLoadingView != null) && (mLoadingImage != null)) {
            try {
                mLoadingView.setVisibility(View.VISIBLE);
            }
            catch (Exception e) {}
        }
    }

    @Override
    public void showAlert(String message) {
        // Uses the inherited context without a null check, unlike showErrorMessage.
        DialogUtils.showMessageDialog(context, context.getString(R.string.attention), message, false);
    }

    @Override
    public void showWarning(String message) {
        // Shows exactly the same attention dialog as showAlert.
        DialogUtils.showMessageDialog(context, context.getString(R.string.attention), message, false);
    }

    @Override
    public void setLanguage(String language) {
        if (mLanguageValue != null)
            mLanguageValue.setText(language);
    }

    @Override
    public void setNightMode(boolean value) {
        // This fires the switch listener, but its isPressed check keeps the change from going back
        // to the presenter.
        mNightModeSwitch.setChecked(value);
    }

    @Override
    public void setOrdersPushNotifications(boolean value) {
        mOrdersPushNotificationsSwitch.setChecked(value);
    }

    @Override
    public void setLocalFilledOrdersNotifications(boolean value) {
        mLocalFilledOrdersNotificationsSwitch.setChecked(value);
    }

    @Override
    public void setAskTradeConfirmation(boolean value) {
        mAskTradeConfirmationSwitch.setChecked(value);
    }

    @Override
    public void setForceUseProxies(boolean value) {
        mForceUseProxiesSwitch.setChecked(value);
    }

    @Override
    public void setDefaultSellAmount(double amount) {
        // Formats to two decimals with the app's held locale. For example, 12.5 becomes 12.50, or
        // 12,50 under a locale that uses a decimal comma. Unlike setDefaultAmounts, it attaches no
        // listeners.
        mDefaultSellAmountPercEditText.setText(String.format(AppConstants.LocaleHolder.locale, "%.2f", amount));
    }

    @Override
    public void setDefaultBuyAmount(double amount) {
        // Same formatting as setDefaultSellAmount. setDefaultAmounts sets both fields and also
        // attaches their listeners.
        mDefaultBuyAmountPercEditText.setText(String.format(AppConstants.LocaleHolder.locale, "%.2f", amount));
    }

    @Override
    public void setRepeatMaxLossCycles(int repeatMaxLossCycles) {
        if (mTbRepeatMaxLossCyclesEditText != null)
            mTbRepeatMaxLossCyclesEditText.setText(String.valueOf(repeatMaxLossCycles));
    }

    @Override
    public void showRepeatLoss() {
        if (mTbRepeatLossView != null)
            mTbRepeatLossView.setVisibility(View.VISIBLE);
    }

    @Override
    public void setRestrictedIpList(String restrictedIpList) {
        if (mRestrictedIPListValue != null)
            mRestrictedIPListValue.setText(restrictedIpList);
    }

    @Override
    public void setTbSellDefaultMult(double tbSellDefaultMult) {
        // Sets only the text. The sell multiplier, buy multiplier and signal amount fields get
        // their listeners in setTradingBotsSettings.
        mTBSellDefaultMultEditText.setText(String.format(AppConstants.LocaleHolder.locale, "%.2f", tbSellDefaultMult));
    }

    @Override
    public void setTbSignalBuyAmount(double tbSignalBuyAmount) {
        mTBSignalBuyAmountPercEditText.setText(String.format(AppConstants.LocaleHolder.locale, "%.2f", tbSignalBuyAmount));
    }

    @Override
    public void setCurrentIp(String currentIP) {
        if (mCurrentIPValue != null)
            mCurrentIPValue.setText(currentIP);
    }

    @Override
    public void setRealTimePrices(boolean value) {
        mRealTimePricesSwitch.setChecked(value);
    }

    @Override
    public void showSkipProxies() {
        if (mSkipProxiesView != null)
            mSkipProxiesView.setVisibility(View.VISIBLE);
    }

    @Override
    public void setSkipProxies(boolean value) {
        mSkipProxiesSwitch.setChecked(value);
    }

    @Override
    public void setSkipProxyValidation(boolean value) {
        mSkipProxyValidationSwitch.setChecked(value);
    }

    @Override
    public void hideRalvoVoParams() {
        if (mRalvoVoParamsContainer != null)
            mRalvoVoParamsContainer.setVisibility(View.GONE);
    }

    public void hideTradingBotsConfiguration() {
        // Not a SettingsView override. setTradingBotsSettings calls it when neither group is to be
        // shown.
        if (mTBConfigurationView != null)
            mTBConfigurationView.setVisibility(View.GONE);
    }

    /**
     * Counterpart that setTradingBotsSettings calls when either group is to be shown.
     */
    public void showTradingBotsConfiguration() {
        if (mTBConfigurationView != null)
            mTBConfigurationView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideRestrictedIp() {
        if (mRestrictedIPContainer != null)
            mRestrictedIPContainer.setVisibility(View.GONE);
    }

    @Override
    public void setTbBuyDefaultMult(double tbBuyDefaultMult) {
        mTBBuyDefaultMultEditText.setText(String.format(AppConstants.LocaleHolder.locale, "%.2f", tbBuyDefaultMult));
    }

    @Override
    public void setChartShowTradeLines(boolean value) {
        mChartShowTradeLinesSwitch.setChecked(value);
    }

    /**
     * Sets both amount fields and replaces their listeners. A view holds one editor listener and
     * one focus listener each, so repeated calls do not stack handlers.
     */
    @Override
    public void setDefaultAmounts(double buyAmount, double sellAmount) {
        mDefaultBuyAmountPercEditText.setText(String.format(AppConstants.LocaleHolder.locale, "%.2f", buyAmount));
        // Pressing done clears focus and hides the keyboard. Clearing focus fires the focus
        // listener below with hasFocus false, which sends the text. Returning true marks the done
        // action as consumed.
        mDefaultBuyAmountPercEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    mDefaultBuyAmountPercEditText.clearFocus();
                    FormatUtils.hideKeyboard(getActivity(), mDefaultBuyAmountPercEditText);
                    return true;
                }
                return false;
            }
        });
        mDefaultBuyAmountPercEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Sends whatever the user typed, unparsed, such as 12,50. Validation and
                    // parsing are left to the presenter.
                    getPresenter(SettingsRDV2Fragment.this).onDefaultBuyAmountPercChanged(mDefaultBuyAmountPercEditText.getText().toString());
                }
            }
        });

        // Same set-then-listen pattern as the buy field, sending to the sell handler instead.
        mDefaultSellAmountPercEditText.setText(String.format(AppConstants.LocaleHolder.locale, "%.2f", sellAmount));
        mDefaultSellAmountPercEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    mDefaultSellAmountPercEditText.clearFocus();
                    FormatUtils.hideKeyboard(getActivity(), mDefaultSellAmountPercEditText);
                    return true;
                }
                return false;
            }
        });
        mDefaultSellAmountPercEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    getPresenter(SettingsRDV2Fragment.this).onDefaultSellAmountPercChanged(mDefaultSellAmountPercEditText.getText().toString());
                }
            }
        });
    }

    public void setTestnetChecked(boolean value) {
        // Changes only the switch state and attaches no listener. The cancel path of
        // confirmRestrictedIpChange uses it to undo the user's toggle.
        if (mTestnetSwitch != null)
            mTestnetSwitch.setChecked(value);
    }

    @Override
    public void confirmRestrictedIpChange(String message, boolean value) {
        // Confirming sends the requested value to onTestnetChangeConfirmed. Cancelling sets the
        // switch to the opposite value, so a user who turned testnet on and cancels sees it off
        // again. That setChecked is not pressed, so the switch listener does not call
        // onTestnetChanged a second time.
        DialogUtils.showConfirmDialog(context, context.getString(R.string.attention), message,
                (dialog, which) -> getPresenter(SettingsRDV2Fragment.this).onTestnetChangeConfirmed(value),
                (dialog, which) -> setTestnetChecked(!value));
    }

    @Override
    public void setTestnet(boolean value) {
        if (mTestnetSwitch != null) {
            // The state is set before the listener is attached. Testnet taps are forwarded only
            // after the presenter has called this method.
            mTestnetSwitch.setChecked(value);
            mTestnetSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (buttonView.isPressed()) {
                        getPresenter(SettingsRDV2Fragment.this).onTestnetChanged(isChecked);
                    }
                }
            });
        }
    }

    @Override
    public void setOldTradingInterface(boolean value) {
        mOldTradingInterfaceSwitch.setChecked(value);
    }

    @Override
    public void showLanguageSelector(ArrayList currencies, int selectedCurrencyId) {
        // Builds a new bottom sheet from the selector layout on every call. The close button below
        // dismisses it.
        final BottomSheetDialog dialog = new BottomSheetDialog(context, R.style.ModalBottomSheetDialog);
        dialog.setContentView(R.layout.sc_selector_detail_view);
        // These views come from sc_selector_detail_view and are used below without null checks.
        TextView titleLabel = dialog.findViewById(R.id.titleLabel);
        ImageView closeButton = dialog.findViewById(R.id.closeButton);
        RecyclerView selectorRecyclerView = dialog.findViewById(R.id.selectorRecyclerView);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        titleLabel.setText(context.getString(R.string.language));

        // The adapter receives the list and the selected id exactly as the presenter passed them.
        SelectorAdapter myFiatsAdapter = new SelectorAdapter(context, currencies, selectedCurrencyId);
        // indexOf gives the position of the first equal element, or -1 if the chosen option is not
        // in the list. This listener does not dismiss the sheet.
        myFiatsAdapter.setListener(new SelectorAdapter.SelectorAdapterListener() {
            @Override
            public void onOptionSelected(Object option) {
                // Only the selected item's position goes to the presenter.
                getPresenter(SettingsRDV2Fragment.this).onLanguageSelected(currencies.indexOf(option));
            }
        });
        // A fixed size lets RecyclerView skip measuring itself again when the adapter contents
        // change.
        selectorRecyclerView.setHasFixedSize(true);
        selectorRecyclerView.setAdapter(myFiatsAdapter);
        selectorRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        // design_bottom_sheet is the Material library's container for the sheet content, and
        // expanding it shows the whole list at once. The null check covers a dialog that lacks
        // that container.
        FrameLayout bottomSheet = (FrameLayout) dialog.findViewById(R.id.design_bottom_sheet);

        if(bottomSheet != null) {
            BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }

        dialog.show();
    }

    @Override
    public void setOldChartDetails(boolean value) {
        mOldChartDetailsSwitch.setChecked(value);
    }

    @Override
    public void setSecurityAccess(boolean value) {
        if (mSecurityAccessSwitch != null)
            mSecurityAccessSwitch.setChecked(value);
    }

    @Override
    public void setSmallDevice(boolean value) {
        mSmallDeviceSwitch.setChecked(value);
    }

    @Override
    public void setFiatValue(String fiatValue) {
        mFiatValue.setText(fiatValue);
    }

    @Override
    public void setPriceAnimations(boolean value) {
        mPriceAnimationsSwitch.setChecked(value);
    }

    @Override
    public void setFavoriteAtLaunch(boolean value) {
        mFavoriteAtLaunchSwitch.setChecked(value);
    }

    @Override
    public void setUseBKIPs(boolean value) {
        mUseBKIPsSwitch.setChecked(value);
    }

    @Override
    public void setPositionMode(String positionMode) {
        mPositionModeValue.setText(positionMode);
    }

    @Override
    public void setDefaultBuyPrice(String defaultBuyPrice) {
        mDefaultBuyPriceValue.setText(defaultBuyPrice);
    }

    @Override
    public void setDefaultSellPrice(String defaultSellPrice) {
        mDefaultSellPriceValue.setText(defaultSellPrice);
    }

    @Override
    public void setTradingBotsSettings(boolean showTBNotif, boolean tbNotifDefault, boolean tbNotifSound, boolean tbNotifVibration,
                                       boolean showTBPayFees, boolean tbPayFees, boolean tbBotsExpanded, boolean showTbBotOldDesign,
                                       boolean tbShowAccountsSelector, boolean tbRepeatWithLoss) {
        // The notification default switch serves as the bound check for every trading bot view.
        // When it is null, nothing in this method runs, including the listener setup.
        if (mTBNotifDefaultSwitch != null) {
            // The section is hidden only when both groups are off. For example, showTBNotif false
            // with showTBPayFees true keeps the section, hides the three notification rows and
            // shows the pay fees row.
            if (!showTBNotif && !showTBPayFees) {
                hideTradingBotsConfiguration();
            }
            else {
                showTradingBotsConfiguration();
                if(showTBNotif) {
                    mTBNotifDefaultSwitch.setChecked(tbNotifDefault);
                    mTbNotifSoundSwitch.setChecked(tbNotifSound);
                    mTbNotifVibrationSwitch.setChecked(tbNotifVibration);

                    mTBNotifDefaultView.setVisibility(View.VISIBLE);
                    mTBNotifSoundView.setVisibility(View.VISIBLE);
                    mTBNotifVibrationView.setVisibility(View.VISIBLE);
                }
                else {
                    mTBNotifDefaultView.setVisibility(View.GONE);
                    mTBNotifSoundView.setVisibility(View.GONE);
                    mTBNotifVibrationView.setVisibility(View.GONE);
                }

                if(showTBPayFees) {
                    mTBPayFeesView.setVisibility(View.VISIBLE);
                    mTBPayFeesSwitch.setChecked(tbPayFees);
                    // The app name with a fixed word removed and a fixed token fill the format
                    // slots. The title string gets one argument and the description two, so the
                    // resources must not expect more placeholders than that.
                    String appName = context.getString(R.string.app_name).replace("Profit", "");
                    String payFeesTitleString = String.format(context.getString(R.string.settings_pay_fees_title), "BGB");
                    mTBPayFeesTitle.setText(payFeesTitleString);
                    String payFeesDescrString = String.format(context.getString(R.string.settings_pay_fees_descr), appName, "BGB");
                    mTBPayFeesDescr.setText(payFeesDescrString);
                }
                else {
                    mTBPayFeesView.setVisibility(View.GONE);
                }
            }
            // These three switches, the field listeners below and the repeat switch are set even
            // when the section is hidden.
            mTBBotsExpandedSwitch.setChecked(tbBotsExpanded);
            mTBBotsOldDesignSwitch.setChecked(showTbBotOldDesign);
            mTBShowAccountsSwitch.setChecked(tbShowAccountsSelector);

            // Same pattern as setDefaultAmounts, applied to the buy and sell multipliers, the
            // signal buy amount and the max loss cycles. Done clears focus and hides the keyboard,
            // and the loss of focus sends the raw text.
            mTBBuyDefaultMultEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if(actionId == EditorInfo.IME_ACTION_DONE){
                        mTBBuyDefaultMultEditText.clearFocus();
                        FormatUtils.hideKeyboard(getActivity(), mTBBuyDefaultMultEditText);
                        return true;
                    }
                    return false;
                }
            });
            mTBBuyDefaultMultEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        getPresenter(SettingsRDV2Fragment.this).onTbBuyDefaultMultChanged(mTBBuyDefaultMultEditText.getText().toString());
                    }
                }
            });

            mTBSellDefaultMultEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if(actionId == EditorInfo.IME_ACTION_DONE){
                        mTBSellDefaultMultEditText.clearFocus();
                        FormatUtils.hideKeyboard(getActivity(), mTBSellDefaultMultEditText);
                        return true;
                    }
                    return false;
                }
            });
            mTBSellDefaultMultEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        getPresenter(SettingsRDV2Fragment.this).onTbSellDefaultMultChanged(mTBSellDefaultMultEditText.getText().toString());
                    }
                }
            });

            mTBSignalBuyAmountPercEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if(actionId == EditorInfo.IME_ACTION_DONE){
                        mTBSignalBuyAmountPercEditText.clearFocus();
                        FormatUtils.hideKeyboard(getActivity(), mTBSignalBuyAmountPercEditText);
                        return true;
                    }
                    return false;
                }
            });
            mTBSignalBuyAmountPercEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        getPresenter(SettingsRDV2Fragment.this).onTbSignalBuyAmountPercChanged(mTBSignalBuyAmountPercEditText.getText().toString());
                    }
                }
            });

            mTbRepeatMaxLossCyclesEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if(actionId == EditorInfo.IME_ACTION_DONE){
                        mTbRepeatMaxLossCyclesEditText.clearFocus();
                        FormatUtils.hideKeyboard(getActivity(), mTbRepeatMaxLossCyclesEditText);
                        return true;
                    }
                    return false;
                }
            });
            mTbRepeatMaxLossCyclesEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        getPresenter(SettingsRDV2Fragment.this).onTbRepeatMaxLossCyclesChanged(mTbRepeatMaxLossCyclesEditText.getText().toString());
                    }
                }
            });

            mTbRepeatMaxLossCyclesConsecutiveCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Unlike the other listeners, this one also checks the presenter for null
                    // before forwarding.
                    if ((getPresenter(SettingsRDV2Fragment.this) != null) && buttonView.isPressed()) {
                        getPresenter(SettingsRDV2Fragment.this).onTbRepeatMaxLossCyclesConsecutiveChanged(isChecked);
                    }
                }
            });

            // The state is set before the listener is attached, so this initial value is not
            // reported back.
            mTbRepeatWithLossSwitch.setChecked(tbRepeatWithLoss);
            mTbRepeatWithLossSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (buttonView.isPressed()) {
                        getPresenter(SettingsRDV2Fragment.this).onTbRepeatWithLossChanged(isChecked);
                    }
                }
            });
        }
    }

    @Override
    public void showForceUseProxies() {
        if (mForceUseProxiesView != null)
            mForceUseProxiesView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showSkipProxyValidation() {
        if (mSkipProxyValidationView != null)
            mSkipProxyValidationView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideTestnet() {
        if (mTestnetView != null)
            mTestnetView.setVisibility(View.GONE);
    }

    @Override
    public void showCurrencyIp() {
        // Only this method makes the current IP row visible.
        if (mCurrencIPContainerView != null)
            mCurrencIPContainerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hidePositions() {
        if (mPositionsView != null)
            mPositionsView.setVisibility(View.GONE);
    }

    @Override
    public void hideLoading() {
        // Unlike showLoading, this needs only the overlay view to be bound.
        if (mLoadingView != null)
            mLoadingView.setVisibility(View.GONE);
    }

    @Override
    public void hideRepeatLoss() {
        if (mTbRepeatLossView != null)
            mTbRepeatLossView.setVisibility(View.GONE);
    }

    @Override
    public void setRepeatMaxLossConsecutive(boolean value) {
        // setChecked fires the checkbox listener only if setTradingBotsSettings has attached it,
        // and its isPressed check then drops the call.
        if (mTbRepeatMaxLossCyclesConsecutiveCheckBox != null)
            mTbRepeatMaxLossCyclesConsecutiveCheckBox.setChecked(value);
    }

    @Override
    public void showRepeatMaxLossCycles() {
        if (mTbRepeatMaxLossCyclesView != null)
            mTbRepeatMaxLossCyclesView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideRepeatMaxLossCycles() {
        if (mTbRepeatMaxLossCyclesView != null)
            mTbRepeatMaxLossCyclesView.setVisibility(View.GONE);
    }

    @Override
    public void showOldChartDetails() {
        if(mOldChartDetailsContainer != null)
            mOldChartDetailsContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void showErrorMessage(String message) {
        // Checks context for null, unlike showAlert and showWarning, which show the same attention
        // dialog.
        if (context != null)
            DialogUtils.showMessageDialog(context, context.getString(R.string.attention), message, false);
    }
}
