/*
 * Drives the RalvoVo screen from state supplied by RalvoVoSGInteractor and holds no state of its
 * own. On creation it shows the interactor's tab type and builds the matching nav drawer item. It
 * then asks the hosting MainRDActivity to refresh its navigation and shows either the empty state
 * or a status message. Each hide or show change re-runs that last step. Two timer helpers wait 250
 * ms and then hop to the main looper, one to request a reload and one to compose the support email
 * with the affiliate link.
 */
package com.zalvelio.forbittrex.modules.ralvovo.presentation.presenter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTNavDrawerInfoItem
import navigation.NavigationHelper
import dagger.hilt.android.lifecycle.HiltViewModel
import de.cketti.mailto.EmailIntentBuilder
import base.BasePresenter
import m0.RalvoVoSGInteractor
import app.util.AppConstants
import app.util.FormatUtils
import java.util.Timer
import java.util.TimerTask
import javax.inject.Inject

/**
 * Presenter for the copy trading screen. Every view call goes through a null check, so calls
 * made while no view is present do nothing.
 */
@HiltViewModel
class RalvoVoSGPresenter @Inject constructor(
    private val ralvoVoSGInteractor: RalvoVoSGInteractor
) : BasePresenter<RalvoVoSGPresenter.RalvoVoView>() {

    interface RalvoVoView : BasePresenter.BaseView {
        fun showTabType(type: AppConstants.RalvoVoType)
        fun showEmptyState()
        fun reloadData()
        fun displayMessage(message: String)
        fun showNavItem(navItem: KTNavDrawerInfoItem)
    }

    fun onRefreshRequested() {
        view?.reloadData()
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)

    }

    /**
     * Re-evaluating on every visibility change keeps the empty state or message current with the
     * interactor.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        refreshPage()
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        // applyInitialTab also runs configureNavigation, so the tab and nav item are set before
        // the activity refreshes its navigation.
        applyInitialTab()
        notifyActivity()
        refreshPage()
    }

    fun scheduleFirstRefresh() {
        // The Timer runs its task on a background thread, so the view call is posted to the main
        // looper; cancelling inside run stops the timer thread after its single run.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                Handler(Looper.getMainLooper()).post { onRefreshRequested() }
                timer.cancel()
            }
        }, 250)
    }

    fun scheduleAffiliateEmail() {
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                Handler(Looper.getMainLooper()).post { emailAffiliateLink() }
                timer.cancel()
            }
        }, 250)
    }

    private fun emailAffiliateLink() {
        // The context is captured before the asynchronous link fetch, and with no view attached
        // nothing is sent.
        val context = currentContext() ?: return
        ralvoVoSGInteractor.fetchAffiliateLink { link ->
            sendAffiliateEmail(context, link)
        }
    }

    fun applyInitialTab() {
        val tabType = ralvoVoSGInteractor.getTabType()
        view?.showTabType(tabType)
        configureNavigation()
    }

    fun refreshPage() {
        // Only signed-in users without access get the empty state; signed-out users and users with
        // access see the status message.
        if (ralvoVoSGInteractor.isSignedIn() && !ralvoVoSGInteractor.hasRalvoVoAccess()) {
            showSignInPrompt()
        } else {
            showMessage(ralvoVoSGInteractor.getStatusMessage())
        }
    }

    fun notifyActivity() {
        // The activity must be a MainRDActivity or null; a missing view or activity returns early.
        val activity = view?.activity as MainRDActivity? ?: return
        activity.refreshNavigation()
    }

    fun showSignInPrompt() {
        view?.showEmptyState()
    }

    fun configureNavigation() {
        // Any tab type other than marketplace or my-channels falls through to the default nav.
        val tabType = ralvoVoSGInteractor.getTabType()
        if (tabType == AppConstants.RalvoVoType.CTSG_MARKETPLACE) {
            showMarketplaceNav()
        } else if (tabType == AppConstants.RalvoVoType.CTSG_MY_CHANNELS) {
            showMyChannelsNav()
        } else {
            showDefaultNav()
        }
    }

    fun showMarketplaceNav() {
        // Only these flags are set; any other field keeps the value returned by getNavItem.
        val navItem = ralvoVoSGInteractor.getNavItem().apply {
            collapsed = false
            showMarketplace = true
            showMyChannels = true
            showRalvoVo = true
            showFollowers = true
            showPositions = true
            showHistory = true
        }
        view?.showNavItem(navItem)
    }

    fun showMyChannelsNav() {
        val navItem = ralvoVoSGInteractor.getNavItem().apply {
            collapsed = false
            showMarketplace = true
            showMyChannels = true
            showRalvoVo = true
            showFollowers = true
            showPositions = true
            showHistory = true
        }
        view?.showNavItem(navItem)
    }

    fun showDefaultNav() {
        // Same as the other two builders plus showSettings.
        val navItem = ralvoVoSGInteractor.getNavItem().apply {
            collapsed = false
            showMarketplace = true
            showMyChannels = true
            showRalvoVo = true
            showFollowers = true
            showPositions = true
            showHistory = true
            showSettings = true
        }
        view?.showNavItem(navItem)
    }

    fun openHelpDialog() {
        NavigationHelper.openDialog(view?.activity, 9, "")
    }


    fun currentContext(): Context? = view?.context

    fun openLink(message: String) {
        // Only the first extracted URL is opened, and a message without URLs does nothing.
        val urls = FormatUtils.extractUrls(message)
        if (urls.isNotEmpty()) {
            val uri = Uri.parse(urls[0])
            view?.activity?.apply {
                try {
                    // A failure to start the activity, such as ActivityNotFoundException when no
                    // app handles the URI, is swallowed.
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: Exception) {
                }
            }
        }
    }

    fun selectNavTab(position: Int) {
        // Positions other than 0, 1 and 2 are ignored.
        when (position) {
            0 -> showMarketplaceNav()
            1 -> showMyChannelsNav()
            2 -> showDefaultNav()
        }
    }

    fun showMessage(message: String) {
        view?.displayMessage(message)
    }

    companion object {
        private fun sendAffiliateEmail(context: Context, affiliateLink: String) {
            var messageBody = ""
            // With an empty link the body is empty; otherwise the formatted link sits between two
            // separator lines and is followed by a blank line.
            if (affiliateLink.isNotEmpty()) {
                val affiliateMessage = context.getString(R.string.my_affiliate_link_colon)
                    .format(affiliateLink)
                messageBody =
                    "———————————————————————\n$affiliateMessage\n———————————————————————\n\n"
            }
            // The recipient is a fixed support address, and the subject is a resource string with
            // a fixed suffix in parentheses.
            val emailIntent = EmailIntentBuilder.from(context)
                .to("support@company.example")
                .subject(context.getString(R.string.support_email_signals_subject) + " (Bitget)")
                .body(messageBody)
            emailIntent.start()
        }
    }
}
