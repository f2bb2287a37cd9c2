/*
 * Fills a copier's positions list when a tab is picked. Tab 0 shows closed positions for uId and
 * tab 1 shows open ones, each through its own adapter on one shared RecyclerView. The presenter is
 * then told which tab is active, and either the content or the empty container is shown.
 */
package app.ralvovo.ui

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMEPositionItem
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMEUserItem
import com.zalvelio.forbittrex.modules.ralvovo.presentation.presenter.RalvoVoMEMyCopiesPresenter

import app.ralvovo.adapter.ClosedPositionsAdapter
import app.ralvovo.adapter.OpenPositionsAdapter

class CopierTabSelectedListener(val item: CTMEUserItem, val uId: String, val rv: RecyclerView?,
                                val closedPositionsAdapter: ClosedPositionsAdapter, val caller: RalvoVoMyCopiesFragment,
                                val openPositionsAdapter: OpenPositionsAdapter,
                                val contentContainer: View?,
                                val emptyContainer: View?
    ) : TabLayout.OnTabSelectedListener {
    override fun onTabSelected(tab: TabLayout.Tab) {
        // Starts empty, so a tab at any other position leaves the adapters untouched and shows the
        // empty container.
        var fullList: List<CTMEPositionItem> = emptyList()
        if (tab.position == 0) {
            fullList = item.positionsFor(uId)
            // The adapter is swapped before it is filled; with rv null, only the adapter's items
            // change.
            rv?.adapter = closedPositionsAdapter
            closedPositionsAdapter.updateItems(fullList)
            // The presenter is fetched on each selection; if the lookup yields null, the presenter
            // call is skipped.
            val presenter: RalvoVoMEMyCopiesPresenter? = RalvoVoMyCopiesFragment.presenterOf(caller)
            presenter?.onClosedPositionsTabSelected()
        } else if (tab.position == 1) {
            fullList = item.openPositionsFor(uId)
            rv?.adapter = openPositionsAdapter
            openPositionsAdapter.updateItems(fullList)
            val presenter: RalvoVoMEMyCopiesPresenter? = RalvoVoMyCopiesFragment.presenterOf(caller)
            presenter?.onOpenPositionsTabSelected()
        }

        if (fullList.isNotEmpty()) {
            contentContainer?.visibility = View.VISIBLE
            emptyContainer?.visibility = View.GONE
        } else {
            contentContainer?.visibility = View.GONE
            emptyContainer?.visibility = View.VISIBLE
        }
    }

    /**
     * Unselect and reselect are no-ops, so tapping the current tab again does not reload its list.
     */
    override fun onTabUnselected(tab: TabLayout.Tab) {
    }

    override fun onTabReselected(tab: TabLayout.Tab) {
    }
}
