/*
 * Hosts one child, the channels list, in a content frame and is the view its presenter drives.
 * onCreateView binds the presenter and schedules a first refresh. The presenter then calls
 * showTabType to attach the child, showEmptyState or displayMessage to put text in place of the
 * content, and showNavItem to update the drawer entry. reloadData has the interactor refresh
 * access, and the page refresh follows once that completes.
 */
package app.ralvovo.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.viewModels
import app.util.AppConstants
import app.util.RalvoVoSubcomponent
import base.BaseFragment
import com.google.android.material.navigation.NavigationView
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.modules.ralvovo.presentation.presenter.RalvoVoPresenterFactory
import com.zalvelio.forbittrex.modules.ralvovo.presentation.presenter.RalvoVoSGPresenter
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTNavDrawerInfoItem
import listener.CopyTradingListener
import m0.RalvoVoSGInteractor

/**
 * Signal copy trading (the drawer's entry): hosts the "my channels" tab, or says why it can't be
 * used: a sign-in request while signed out, the locked state without the signal product.
 */
class RalvoVoSGFragment : BaseFragment(), RalvoVoSGPresenter.RalvoVoView {
    private val presenter: RalvoVoSGPresenter by viewModels { RalvoVoPresenterFactory(requireContext()) }
    /**
     * These are nullable rather than lateinit, so showMessage does nothing, without failing, if it
     * is called before the view exists.
     */
    private var contentFrame: View? = null
    private var messageView: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_ralvo_vo_sg, container, false)
        contentFrame = root.findViewById<View>(R.id.ralvoVoContentFrame)
        messageView = root.findViewById<TextView>(R.id.ralvoVoMessage)
        presenter.bind(this, lifecycle)
        presenter.scheduleFirstRefresh()
        return root
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        presenter.onHiddenChanged(hidden)
    }

    override fun showTabType(type: AppConstants.RalvoVoType) {
        // The child is attached only while the frame is empty, so repeated calls keep the one
        // already shown, whatever type they pass.
        if (childFragmentManager.findFragmentById(R.id.ralvoVoContentFrame) == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.ralvoVoContentFrame, CopierChannelsFragment(activity as? CopyTradingListener,
                    activity as? RalvoVoSubcomponent.RalvoVoViewComponent))
                .commit()
        }
    }

    override fun showEmptyState() {
        // The locked text takes the place of the content, because showMessage hides the frame for
        // any non-empty message.
        showMessage(getString(R.string.ctsg_locked_message))
    }

    /** Asks the server again what the user may use, then shows the content or why not. */
    override fun reloadData() {
        // The page refresh runs in the callback, only after the access refresh reports back.
        RalvoVoSGInteractor.getInstance(requireContext()).refreshAccess { presenter.refreshPage() }
    }

    override fun displayMessage(message: String) {
        showMessage(message)
    }

    override fun showNavItem(navItem: KTNavDrawerInfoItem) {
        val entry = activity?.findViewById<NavigationView>(R.id.nav_view)?.menu?.findItem(R.id.nav_ralvovo_sg) ?: return
        // Only visibility and enabled state are set here; unlike the other drawer screens, the
        // entry isn't checked.
        entry.isVisible = navItem.isVisible && !navItem.isHidden
        entry.isEnabled = navItem.isEnabled
    }

    /** An empty message shows the content. */
    private fun showMessage(message: String) {
        messageView?.text = message
        messageView?.visibility = if (message.isEmpty()) View.GONE else View.VISIBLE
        contentFrame?.visibility = if (message.isEmpty()) View.VISIBLE else View.GONE
    }
}
