/*
 * Hosts two tabs, the masters ranking and my copies, in one content frame. It is both the view its
 * presenter drives and the listener the ranking tab reports to. onCreateView binds the presenter
 * and schedules a refresh. The presenter then picks the tab through showTradeType, the screen
 * state through showLoader, showMessage and showEmptyState, and the drawer entry through
 * showNavItem. Any tab selection swaps the child and stores the choice on the interactor, and a
 * copy made from the ranking leads to my copies.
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
import app.util.RalvoVoSubcomponent
import base.BaseFragment
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity
import com.zalvelio.forbittrex.modules.ralvovo.presentation.presenter.RalvoVoMEPresenter
import com.zalvelio.forbittrex.modules.ralvovo.presentation.presenter.RalvoVoPresenterFactory
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTNavDrawerInfoItem
import interactor.CopyTradingMEInteractor

/**
 * Copying masters (the drawer's ME entries): the masters ranking and my copies as two tabs, opened on the tab the
 * interactor's type names; a message instead of the tabs when the screen can't be used.
 */
class RalvoVoMEFragment : BaseFragment(), RalvoVoMEPresenter.RalvoVoMEView, RalvoVoListener {
    /**
     * The presenter is a ViewModel made by the factory, so it survives the view being recreated on
     * configuration changes.
     */
    private val presenter: RalvoVoMEPresenter by viewModels { RalvoVoPresenterFactory(requireContext()) }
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
        tabs.addTab(tabs.newTab().setText(R.string.masters_ranking))
        tabs.addTab(tabs.newTab().setText(R.string.nav_my_copies))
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
        // showTradeType selects the tab and then calls showTab itself; this check drops the repeat
        // for the same position.
        if (position == shownTab) return
        shownTab = position
        CopyTradingMEInteractor.getInstance(requireContext()).ralvoVoType =
            if (position == 1) AppConstants.RalvoVoType.CTME_MY_COPIES else null
        val tab: Fragment = if (position == 1) {
            // Both children get the activity as a view component when it implements one, and null
            // otherwise.
            RalvoVoMyCopiesFragment(activity as? RalvoVoSubcomponent.RalvoVoViewComponent)
        } else {
            // The ranking also gets this fragment, so a copy made there comes back through
            // onCopierAdded.
            RalvoVoMERankingFragment(this, activity as? RalvoVoSubcomponent.RalvoVoViewComponent)
        }
        // replace removes the other tab's child, so switching tabs builds a new fragment each
        // time.
        childFragmentManager.beginTransaction().replace(R.id.ralvoVoContentFrame, tab).commit()
        presenter.onFragmentChanged(tab)
    }

    /** A master copied from the ranking: my copies are shown, loaded again with the new copier. */
    override fun onCopierAdded() {
        // Looks at the child now in the frame. If it is my copies, that child reloads in place;
        // otherwise the screen switches to the my copies tab, which builds a new child.
        val copies = childFragmentManager.findFragmentById(R.id.ralvoVoContentFrame) as? RalvoVoMyCopiesFragment
        if (copies != null) copies.refresh() else showTradeType(AppConstants.RalvoVoType.CTME_MY_COPIES)
    }

    override fun showTradeType(tradeType: AppConstants.RalvoVoType?) {
        // Any type but CTME_MY_COPIES, null included, opens the ranking tab.
        val position = if (tradeType == AppConstants.RalvoVoType.CTME_MY_COPIES) 1 else 0
        tabs.getTabAt(position)?.select()
        showTab(position)
    }

    /** My copies' entry carries the badge; the ranking's doesn't. */
    override fun showNavItem(infoItem: KTNavDrawerInfoItem?) {
        val item = infoItem ?: return
        // Returns without change when the activity or the drawer is missing, or when the chosen
        // entry isn't in the menu.
        val menu = activity?.findViewById<NavigationView>(R.id.nav_view)?.menu ?: return
        val entry = menu.findItem(if (item.isBadgeVisible) R.id.nav_ralvovo_me_copies else R.id.nav_ralvovo_me_ranking) ?: return
        entry.isVisible = item.isVisible && !item.isHidden
        entry.isEnabled = item.isEnabled
        // Only the chosen entry is updated and checked; the other entry keeps its state.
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

    /** Copiers without positions: said above the tabs. */
    override fun showEmptyState() {
        loader.visibility = View.GONE
        messageView.setText(R.string.ctme_copies_without_positions)
        messageView.visibility = View.VISIBLE
        // Unlike showMessage, this keeps the tabs visible under the text.
        contentFrame.visibility = View.VISIBLE
    }
}
