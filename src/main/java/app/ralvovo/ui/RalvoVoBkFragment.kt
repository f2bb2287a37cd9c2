/*
 * Hosts two tabs, accounts and orders, in one content frame and is the view its presenter drives.
 * onCreateView binds the presenter to the lifecycle and schedules a refresh. The presenter then
 * picks the tab through showTradeType, sets the screen state through showLoader, showMessage or
 * showEmptyState, and updates the drawer through showNavItem. Any tab selection, by hand or
 * through showTradeType, swaps the child fragment and stores the choice on the interactor.
 */
package app.ralvovo.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import app.util.AppConstants
import base.BaseFragment
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity
import com.zalvelio.forbittrex.modules.ralvovo.presentation.presenter.RalvoVoBkPresenter
import com.zalvelio.forbittrex.modules.ralvovo.presentation.presenter.RalvoVoPresenterFactory
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTNavDrawerInfoItem
import interactor.CopyTradingInteractor

/**
 * A master with copier accounts (the drawer's Bk entry): the accounts and their orders as two tabs, opened on the tab
 * the interactor's type names; a message instead of the tabs when the screen can't be used.
 */
class RalvoVoBkFragment : BaseFragment(), RalvoVoBkPresenter.RalvoVoBkView {
    /**
     * The presenter is a ViewModel made by the factory, so it survives the view being recreated on
     * configuration changes.
     */
    private val presenter: RalvoVoBkPresenter by viewModels { RalvoVoPresenterFactory(requireContext()) }
    private lateinit var tabs: TabLayout
    private lateinit var contentFrame: View
    private lateinit var messageView: TextView
    private lateinit var loader: View
    /**
     * -1 matches no tab, so the first showTab call attaches a child.
     */
    private var shownTab = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_ralvo_vo_tabs, container, false)
        tabs = root.findViewById<TabLayout>(R.id.ralvoVoTabs)!!
        contentFrame = root.findViewById<View>(R.id.ralvoVoContentFrame)!!
        messageView = root.findViewById<TextView>(R.id.ralvoVoMessage)!!
        loader = root.findViewById<View>(R.id.ralvoVoLoader)!!
        tabs.addTab(tabs.newTab().setText(R.string.bk_accounts_tab))
        tabs.addTab(tabs.newTab().setText(R.string.bk_orders_tab))
        // The listener is added after the tabs, so the automatic selection of the first added tab
        // doesn't call showTab.
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showTab(tab.position)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        presenter.bind(this, lifecycle)
        presenter.schedulePostRefresh()
        return root
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        presenter.onHiddenChanged(hidden)
    }

    /** The tab shown; the interactor keeps it so the presenter's drawer entry follows it. */
    private fun showTab(position: Int) {
        // showTradeType selects the tab, which can fire onTabSelected, and then calls showTab
        // itself; this check stops the second call for the same position.
        if (position == shownTab) return
        shownTab = position
        // The orders tab stores CT_BK_ORDERS and the accounts tab stores null, which showTradeType
        // maps back to tab 0.
        CopyTradingInteractor.getInstance(requireContext()).ralvoVoType =
            if (position == 1) AppConstants.RalvoVoType.CT_BK_ORDERS else null
        val tab: Fragment = if (position == 1) BkOrdersFragment() else RalvoVoBkUsersFragment()
        // replace removes the other tab's child, so a tab's fragment is built again each time it
        // is shown.
        childFragmentManager.beginTransaction().replace(R.id.ralvoVoContentFrame, tab).commit()
        presenter.onFragmentChanged(tab)
    }

    override fun showTradeType(tradeType: AppConstants.RalvoVoType?) {
        // Any type but CT_BK_ORDERS, null included, opens the accounts tab.
        val position = if (tradeType == AppConstants.RalvoVoType.CT_BK_ORDERS) 1 else 0
        tabs.getTabAt(position)?.select()
        showTab(position)
    }

    override fun showNavItem(infoItem: KTNavDrawerInfoItem?) {
        val item = infoItem ?: return
        // Returns without change when the activity, the drawer or the entry is missing.
        val entry = activity?.findViewById<NavigationView>(R.id.nav_view)?.menu?.findItem(R.id.nav_ralvovo_bk) ?: return
        // Shown only when visible and not hidden, e.g. an item that is visible but hidden keeps
        // the entry out of the menu.
        entry.isVisible = item.isVisible && !item.isHidden
        entry.isEnabled = item.isEnabled
        // The entry is checked on each update, which marks this screen as the current one in the
        // drawer.
        entry.isChecked = true
    }

    override fun openNavItemInfo(infoItem: KTNavDrawerInfoItem?) {
        (activity as? MainRDActivity)?.openDrawer()
    }

    override fun openNavItemDetails(infoItem: KTNavDrawerInfoItem?) {
        presenter.openSupport()
    }

    override fun showLoader() {
        loader.visibility = View.VISIBLE
        // The frame stays hidden until showMessage or showEmptyState brings it back.
        contentFrame.visibility = View.GONE
    }

    /** An empty message shows the tabs. */
    override fun showMessage(message: String?) {
        loader.visibility = View.GONE
        messageView.text = message
        messageView.visibility = if (message.isNullOrEmpty()) View.GONE else View.VISIBLE
        contentFrame.visibility = if (message.isNullOrEmpty()) View.VISIBLE else View.GONE
    }

    /** Neither orders nor copier accounts: what the screen is for, above the tabs. */
    override fun showEmptyState() {
        loader.visibility = View.GONE
        messageView.setText(R.string.help_copy_trading_bk)
        messageView.visibility = View.VISIBLE
        // Unlike showMessage, this keeps the tabs visible under the help text.
        contentFrame.visibility = View.VISIBLE
    }
}
