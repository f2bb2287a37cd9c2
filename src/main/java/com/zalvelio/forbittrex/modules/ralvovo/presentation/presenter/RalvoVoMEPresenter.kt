/*
 * Drives the ranking/my-copies copy-trading screen, taking its trade type, copier and position
 * checks, empty message and nav-drawer item from the injected CopyTradingMEInteractor and passing
 * them to the attached view. Event listeners set up at construction feed updateNavItems directly,
 * and the other events go to the handle* helpers on the main thread. onCreate binds the trade type
 * and nav item, initialises the drawer, and then refreshes state, and every visibility change
 * refreshes state again. An affiliate-link request ends in a prefilled support email, and two
 * timer helpers post delayed runnables to the main looper.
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
import interactor.CopyTradingMEInteractor
import java.util.Timer
import java.util.TimerTask
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem
import model.ProductInfoStore
import navigation.NavigationHelper
import app.ralvovo.ui.RalvoVoMERankingFragment
import app.ralvovo.ui.RalvoVoMyCopiesFragment
import app.util.AppConstants
import app.util.FormatUtils

/**
 * Presenter for the ranking/my-copies screen. Nav-drawer flags are written into the shared item
 * held by ralvoVoMEInteractor.
 */
@HiltViewModel
class RalvoVoMEPresenter @Inject constructor(
    private val ralvoVoMEInteractor: CopyTradingMEInteractor
) : BasePresenter<RalvoVoMEPresenter.RalvoVoMEView>() {

    /**
     * Filled in by registerCallbacks, which runs from init, and read again by onCleared to
     * unregister the same instance.
     */
    private lateinit var repositoryListener: TradingRepository2.RepositoryListener

    override fun onCleared() {
        super.onCleared()
        // The other listeners registered in registerCallbacks are not referenced here.
        ralvoVoMEInteractor.unregisterRepositoryListener(repositoryListener)
    }

    init {
        // Callbacks are registered in init, before a view exists. Handlers go through view? and
        // are no-ops until a view attaches.
        registerCallbacks()
    }

    /**
     * The presenter reaches this view only through view?, so calls are dropped while it is
     * detached.
     */
    interface RalvoVoMEView : BasePresenter.BaseView {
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
        // Re-evaluated on both hide and show.
        refreshState()
    }

    fun refreshState() {
        // The empty state requires copiers and no positions. For example, hasCopiers=true with
        // hasPositions=false shows it, while hasCopiers=false shows emptyMessage no matter what
        // the positions are.
        if (ralvoVoMEInteractor.hasCopiers() && !ralvoVoMEInteractor.hasPositions()) {
            showEmptyState()
        } else {
            showMessage(ralvoVoMEInteractor.emptyMessage)
        }
    }

    fun updateNavItems() {
        // CTME_MY_COPIES selects the badge-visible variant named showOrdersNavItem. Every other
        // type, including null, selects the badge-hidden one.
        if (ralvoVoMEInteractor.ralvoVoType == AppConstants.RalvoVoType.CTME_MY_COPIES) {
            showOrdersNavItem()
        } else {
            showCopiesNavItem()
        }
    }

    fun showOrdersNavItem() {
        // Writes straight into the interactor's navItem object. The only flag that differs from
        // showCopiesNavItem is isBadgeVisible.
        val navItem = ralvoVoMEInteractor.navItem.apply {
            isHidden = false
            isEnabled = true
            isClickable = true
            isVisible = true
            showIcon = true
            showArrow = true
            isTinted = true
            isBadgeVisible = true
        }
        view?.showNavItem(navItem)
    }

    fun showCopiesNavItem() {
        val navItem = ralvoVoMEInteractor.navItem.apply {
            isHidden = false
            isEnabled = true
            isClickable = true
            isVisible = true
            showIcon = true
            showArrow = true
            isTinted = true
            isBadgeVisible = false
        }
        view?.showNavItem(navItem)
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        // The nav flags are in place before the drawer is initialised and before the empty/message
        // choice is made.
        bindTradeType()
        initActivity()
        refreshState()

    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    fun bindTradeType() {
        val tradeType = ralvoVoMEInteractor.ralvoVoType

        view?.showTradeType(tradeType)

        // This mirrors updateNavItems, so the trade type alone decides the initial badge
        // visibility.
        if (tradeType == AppConstants.RalvoVoType.CTME_MY_COPIES) {
            showOrdersNavItem()
        } else {
            showCopiesNavItem()
        }
    }

    private fun requestAffiliateLink() {
        val context = getHostContext()
        if (context != null) {
            // The context is taken once, before the fetch. If no view is attached, no fetch
            // starts.
            ralvoVoMEInteractor.fetchAffiliateLink {
                emailAffiliateLink(context, it)
            }
        }
    }

    /**
     * Null while detached.
     */
    fun getHostContext(): Context? = view?.context

    fun initActivity() {
        (view?.activity as MainRDActivity?)?.initDrawer()
    }

    fun showEmptyState() {
        view?.showEmptyState()
    }

    fun registerCallbacks() {
        // Account and order events update the nav item on the caller's thread. The remaining three
        // listeners switch to Dispatchers.Main before handling the event.
        ralvoVoMEInteractor.registerAccountListener(object : AppSettings.AccountItemListener {
            override fun onAccountItemUpdated(accountItem: InfoAccountItem) {
                updateNavItems()
            }

            // This event is received and ignored.
            override fun onAccountStateChanged(hidden: Boolean) {}
        })

        ralvoVoMEInteractor.registerOrderListener(object : AppSettings.OrderListener {
            override fun onOrderAdded() {
                updateNavItems()
            }

            override fun onOrderChanged() {
                updateNavItems()
            }
        })

        ralvoVoMEInteractor.registerTelUserListener(object : AppSettings.TelUserListener {
            override fun onTelUserUpdated(telUser: String) {
                GlobalScope.launch(Dispatchers.Main) {
                    handleTelUserChanged(this@RalvoVoMEPresenter)
                }
            }
        })

        ralvoVoMEInteractor.registerInfoItemListener(object : WebSocketRepository.InfoItemListener {
            override fun onInfoItemChanged(infoItem: ExchangeInfoItem?) {
                GlobalScope.launch(Dispatchers.Main) {
                    handleInfoItemChanged(infoItem, this@RalvoVoMEPresenter)
                }
            }
        })

        // This is the only listener kept in a field, which lets onCleared unregister exactly this
        // object.
        repositoryListener = object : TradingRepository2.RepositoryListener {
            override fun onProductInfoChanged(infoItem: ProductInfoStore) {
                GlobalScope.launch(Dispatchers.Main) {
                    handleProductInfoChanged(infoItem, this@RalvoVoMEPresenter)
                }
            }
        }
        ralvoVoMEInteractor.registerRepositoryListener(repositoryListener)
    }

    fun openSupport() {
        // Passes view?.activity, which is null while detached.
        NavigationHelper.openDialog(view?.activity, 7, "")
    }

    fun schedulePostRefresh() {
        // Uses a fresh Timer per call, which waits 250 ms and then posts postRefreshTask(this) to
        // the main thread. Cancelling the timer inside run stops its thread after this single use.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                Handler(Looper.getMainLooper()).post(postRefreshTask(this@RalvoVoMEPresenter))
                timer.cancel()
            }
        }, 250)
    }

    fun openLink(message: String) {
        // Only urls[0] is used. An empty result, or the lack of an activity, ends the call
        // quietly.
        val urls = FormatUtils.extractUrls(message)

        if (urls.isNotEmpty()) {
            val theUrl = urls[0]
            val uri = Uri.parse(theUrl)
            val activity = view?.activity ?: return
            try {
                // Failures from startActivity are caught and dropped, so the user gets no feedback
                // if no app can open the URI.
                activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (ex: Exception) {
                //do nothing
            }
        }
    }

    /**
     * Only asks the view to show its loader, and does nothing while detached.
     */
    fun closeView() { view?.showLoader() }

    companion object {

        private fun emailAffiliateLink(context: Context, link: String?) {
            // When the link is non-null and non-empty, it is placed into the formatted resource
            // between two em-dash rule lines, followed by a blank line. Otherwise the body is
            // empty.
            val affiliateLink = if (link?.isNotEmpty() == true) {
                "\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\n" +
                    String.format(
                        context.getString(R.string.my_affiliate_link_colon),
                        link
                    ) + "\n\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\n\n"
            } else ""

            // Starts the prefilled support email with the resource subject plus a fixed suffix.
            EmailIntentBuilder.from(context)
                .to("support@helpdesk.example")
                .subject(context.getString(R.string.support_email_copy_trading_subject) + " (Bitget)")
                .body(affiliateLink).start()
        }

        @JvmStatic
        fun shareAffiliateLink(presenter: RalvoVoMEPresenter) {
            presenter.requestAffiliateLink()
        }
    }

    /**
     * The ranking fragment selects the badge-hidden variant and the my-copies fragment selects the
     * badge-visible one. Other fragments change nothing.
     */
    fun onFragmentChanged(fragment: Fragment) = when (fragment) {
        is RalvoVoMERankingFragment -> showCopiesNavItem()
        is RalvoVoMyCopiesFragment -> showOrdersNavItem()
        else -> Unit
    }

    fun schedulePostReload() {
        // Same single-use Timer pattern as schedulePostRefresh, except that the runnable posted
        // after 250 ms is postReloadTask(this).
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                Handler(Looper.getMainLooper()).post(postReloadTask(this@RalvoVoMEPresenter))
                timer.cancel()
            }
        }, 250)
    }

}
