/*
 * Drives the orders/copies copy-trading screen by reading the trade type, the order and copy
 * flags, an empty message and a nav-drawer item from the injected CopyTradingInteractor and
 * pushing them to the attached view. Listeners registered at construction feed account and order
 * events into updateNavItems, and route the other events to the main thread through the handle*
 * helpers. The lifecycle order is this: onCreate binds the trade type and nav item, then
 * initialises the drawer, then refreshes state, and onHiddenChanged refreshes again. Sharing an
 * affiliate link runs from shareAffiliateLink through the interactor's asynchronous fetch into a
 * support email.
 */
package com.zalvelio.forbittrex.modules.ralvovo.presentation.presenter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import base.BasePresenter
import com.zalvelio.forbittrex.modules.trading.domain.repository.WebSocketRepository
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.InfoAccountItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTNavDrawerInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.repository.TradingRepository2
import settings.AppSettings
import dagger.hilt.android.lifecycle.HiltViewModel
import de.cketti.mailto.EmailIntentBuilder
import interactor.CopyTradingInteractor
import java.util.Timer
import java.util.TimerTask
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem
import model.ProductInfoStore
import navigation.NavigationHelper
import app.ralvovo.ui.BkOrdersFragment
import app.ralvovo.ui.RalvoVoBkUsersFragment
import app.util.AppConstants
import app.util.FormatUtils

/**
 * Presenter for the orders/copies screen. Nav-drawer state comes from the shared item on
 * ralvoVoInteractor, so the last show call decides its flags.
 */
@HiltViewModel
class RalvoVoBkPresenter @Inject constructor(
    private val ralvoVoInteractor: CopyTradingInteractor
) : BasePresenter<RalvoVoBkPresenter.RalvoVoBkView>() {

    /**
     * Assigned inside registerCallbacks during init, so it is set before onCleared can read it. It
     * is kept so that the same instance can be passed to unregister.
     */
    private lateinit var repositoryListener: TradingRepository2.RepositoryListener

    override fun onCleared() {
        super.onCleared()
        // Only the repository listener is removed here, using the instance stored by
        // registerCallbacks.
        ralvoVoInteractor.unregisterRepositoryListener(repositoryListener)
    }

    init {
        registerCallbacks()
    }

    /**
     * Every presenter call into this view goes through view?, so each one is a no-op while no view
     * is attached.
     */
    interface RalvoVoBkView : BasePresenter.BaseView {
        fun showNavItem(infoItem: KTNavDrawerInfoItem?)
        fun openNavItemInfo(infoItem: KTNavDrawerInfoItem?)
        fun openNavItemDetails(infoItem: KTNavDrawerInfoItem?)
        fun showTradeType(tradeType: AppConstants.RalvoVoType?)
        fun showLoader()
        fun showMessage(message: String?)
        fun showEmptyState()
    }

    fun showMessage(message: String) {
        view?.showMessage(message)
    }

    fun showNavItemInfo(infoItem: KTNavDrawerInfoItem) {
        view?.openNavItemInfo(infoItem)
    }

    fun showNavItemDetails(infoItem: KTNavDrawerInfoItem) {
        view?.openNavItemDetails(infoItem)
    }

    override fun onHiddenChanged(isHidden: Boolean) {
        super.onHiddenChanged(isHidden)
        // Runs on every visibility flip, both when the screen is hidden and when it is shown.
        refreshState()
    }

    fun refreshState() {
        // The empty state is shown only when both flags are false. For example, hasOrders=false
        // with hasCopies=true shows emptyMessage through showMessage instead.
        if (!ralvoVoInteractor.hasOrders && !ralvoVoInteractor.hasCopies) {
            showEmptyState()
        } else {
            showMessage(ralvoVoInteractor.emptyMessage)
        }
    }

    fun updateNavItems() {
        // This is the same branch as in bindTradeType. CT_BK_ORDERS picks the collapsed, unpinned
        // variant, and every other type, including null, picks the expanded, pinned one.
        if (ralvoVoInteractor.ralvoVoType == AppConstants.RalvoVoType.CT_BK_ORDERS) {
            showOrdersNavItem()
        } else {
            showCopiesNavItem()
        }
    }

    fun showOrdersNavItem() {
        // apply mutates the interactor's own navItem in place, so navItem is that same object. Of
        // the flags, only isExpanded and isPinned differ from showCopiesNavItem.
        val navItem = ralvoVoInteractor.navItem.apply {
            isHidden = false
            isEnabled = true
            isClickable = true
            isVisible = true
            showIcon = true
            showArrow = true
            isCollapsible = true
            isExpanded = false
            isPinned = false
        }
        view?.showNavItem(navItem)
    }

    fun showCopiesNavItem() {
        val navItem = ralvoVoInteractor.navItem.apply {
            isHidden = false
            isEnabled = true
            isClickable = true
            isVisible = true
            showIcon = true
            showArrow = true
            isCollapsible = true
            isExpanded = true
            isPinned = true
        }
        view?.showNavItem(navItem)
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        // The trade type and nav flags are set before initDrawer runs and before the empty/message
        // state is chosen.
        bindTradeType()
        initActivity()
        refreshState()

    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    fun bindTradeType() {
        val tradeType = ralvoVoInteractor.ralvoVoType

        // The view receives the raw type, which may be null, before the nav item is chosen from
        // it.
        view?.showTradeType(tradeType)

        if (tradeType == AppConstants.RalvoVoType.CT_BK_ORDERS) {
            showOrdersNavItem()
        } else {
            showCopiesNavItem()
        }
    }

    private fun requestAffiliateLink() {
        val context = getHostContext()
        if (context != null) {
            // The context is captured now and used later in the callback, whatever view is
            // attached by then. Nothing is requested when no view is attached.
            ralvoVoInteractor.fetchAffiliateLink {
                emailAffiliateLink(context, it)
            }
        }
    }

    /**
     * Returns null when no view is attached.
     */
    fun getHostContext(): Context? = view?.context

    fun initActivity() {
        (view?.activity as MainRDActivity?)?.initDrawer()
    }

    fun showEmptyState() {
        view?.showEmptyState()
    }

    fun registerCallbacks() {
        // The account and order listeners call updateNavItems on whichever thread delivers the
        // event. The three listeners below switch to Dispatchers.Main first.
        ralvoVoInteractor.registerAccountListener(object : AppSettings.AccountItemListener {
            override fun onAccountItemUpdated(accountItem: InfoAccountItem) {
                updateNavItems()
            }

            // Account visibility changes are ignored.
            override fun onAccountStateChanged(hidden: Boolean) {}
        })

        ralvoVoInteractor.registerOrderListener(object : AppSettings.OrderListener {
            override fun onOrderAdded() {
                updateNavItems()
            }

            override fun onOrderChanged() {
                updateNavItems()
            }
        })

        ralvoVoInteractor.registerTelUserListener(object : AppSettings.TelUserListener {
            override fun onTelUserUpdated(telUser: String) {
                GlobalScope.launch(Dispatchers.Main) {
                    handleTelUserChanged(this@RalvoVoBkPresenter)
                }
            }
        })

        ralvoVoInteractor.registerInfoItemListener(object : WebSocketRepository.InfoItemListener {
            override fun onInfoItemChanged(infoItem: ExchangeInfoItem?) {
                GlobalScope.launch(Dispatchers.Main) {
                    handleInfoItemChanged(infoItem, this@RalvoVoBkPresenter)
                }
            }
        })

        // Unlike the listeners above, this one is stored in a field so that onCleared can
        // unregister it.
        repositoryListener = object : TradingRepository2.RepositoryListener {
            override fun onProductInfoChanged(infoItem: ProductInfoStore) {
                GlobalScope.launch(Dispatchers.Main) {
                    handleProductInfoChanged(infoItem, this@RalvoVoBkPresenter)
                }
            }
        }
        ralvoVoInteractor.registerRepositoryListener(repositoryListener)
    }

    fun openSupport() {
        // When no view is attached, the activity passed here is null.
        NavigationHelper.openDialog(view?.activity, 6, "")
    }

    fun schedulePostRefresh() {
        // Each call creates its own Timer thread. After 250 ms the task posts
        // postRefreshTask(this) to the main looper, then cancels the timer so the thread can end.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                Handler(Looper.getMainLooper()).post(postRefreshTask(this@RalvoVoBkPresenter))
                timer.cancel()
            }
        }, 250)
    }

    fun openLink(message: String) {
        // Only the first URL returned by FormatUtils.extractUrls is opened. If there is none, or
        // no activity, the method returns without doing anything.
        val urls = FormatUtils.extractUrls(message)

        if (urls.isNotEmpty()) {
            val theUrl = urls[0]
            val uri = Uri.parse(theUrl)
            val activity = view?.activity ?: return
            try {
                // Any exception from startActivity, such as having no app to handle ACTION_VIEW,
                // is swallowed, so a failed open is silent.
                activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (ex: Exception) {
                //do nothing
            }
        }
    }

    /**
     * Only asks the view to show its loader.
     */
    fun closeView() { view?.showLoader() }

    companion object {

        private fun emailAffiliateLink(context: Context, link: String?) {
            // A non-empty link is formatted into the string resource and framed above and below by
            // em-dash rules, followed by a blank line. A null or empty link gives an empty body.
            val affiliateLink = if (link?.isNotEmpty() == true) {
                "\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\n" +
                    String.format(
                        context.getString(R.string.my_affiliate_link_colon),
                        link
                    ) + "\n\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\n\n"
            } else ""

            // Builds the support email with the fixed subject suffix and starts it from the given
            // context.
            EmailIntentBuilder.from(context)
                .to("support@helpdesk.example")
                .subject(context.getString(R.string.support_email_copy_trading_subject) + " (Bitget)")
                .body(affiliateLink).start()
        }

        @JvmStatic
        fun shareAffiliateLink(presenter: RalvoVoBkPresenter) {
            presenter.requestAffiliateLink()
        }
    }

    /**
     * When the user moves to the users fragment, the copies variant is forced, and the orders
     * fragment forces the orders variant. Any other fragment leaves the shared nav item unchanged.
     */
    fun onFragmentChanged(fragment: Fragment) = when {
        fragment is RalvoVoBkUsersFragment -> showCopiesNavItem()
        fragment is BkOrdersFragment -> showOrdersNavItem()
        else -> Unit
    }

    fun schedulePostReload() {
        // Works the same way as schedulePostRefresh, but the runnable posted is
        // postReloadTask(this).
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                Handler(Looper.getMainLooper()).post(postReloadTask(this@RalvoVoBkPresenter))
                timer.cancel()
            }
        }, 250)
    }

}
