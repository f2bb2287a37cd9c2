package app.ralvovo.ui

import android.view.View
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.databinding.FragmentRalvoVoMeMyCopiesBinding
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMECopierInfoItem
import com.zalvelio.forbittrex.modules.ralvovo.presentation.presenter.RalvoVoMEMyCopiesPresenter
import dagger.hilt.android.AndroidEntryPoint
import model.CopierViewData
import adapters.CopierAdapter
import app.util.RalvoVoSubcomponent
import app.util.StringResources

@AndroidEntryPoint
class RalvoVoMyCopiesFragment(
    purchasesListener: RalvoVoSubcomponent.RalvoVoViewComponent? = null
) : BaseFragment(), RalvoVoMEMyCopiesPresenter.MyCopiesView {
    private lateinit var binding: FragmentRalvoVoMeMyCopiesBinding
    private var copierOptionsDialog: BottomSheetDialog? = null
    private var copierConfirmDialog: BottomSheetDialog? = null
    private val presenter: RalvoVoMEMyCopiesPresenter? by viewModels<RalvoVoMEMyCopiesPresenter>()
    private val callback = purchasesListener
    private var openDialogs = ArrayList<BottomSheetDialog>()
    private fun initCopiers(copierViewData: CopierViewData) {
        val copiersAdapter = CopierAdapter(requireCtx())
        copiersAdapter.setListener(object : CopierAdapter.CopierAdapterListener {
            override fun onRemoveClicked(item: CTMECopierInfoItem) {
                // The presenter is nullable, so the click is dropped when it is null.
                presenter?.removeCopier(item)
            }
            override fun onEditClicked(item: CTMECopierInfoItem) {
                presenter?.editCopier(item)
            }
            override fun onStopClicked(item: CTMECopierInfoItem) {
                presenter?.stopCopier(item)
            }
            override fun onTradingModeSelected(k5Label: String, tradingMode: String) {
                presenter?.changeTradingMode(k5Label, tradingMode)
            }
        })
        // Each branch sets all four views, so a re-render that switches between list and empty
        // state leaves nothing stale from the previous one.
        val hasCopiers = copierViewData.group.hasCopiers()
        if (hasCopiers) {
            binding.copiersContainerView.visibility = View.VISIBLE
            binding.copiersEmptyView.notFoundContainerView.visibility = View.GONE
            binding.copiersLabelContainer.visibility = View.VISIBLE
            // The count is shown in parentheses; three copiers show "(3)".
            binding.copiersNumLabel.setText("(${copierViewData.group.count()})")
            binding.copiersRecyclerView.setHasFixedSize(true)
            binding.copiersRecyclerView.adapter = copiersAdapter
            val linearLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            binding.copiersRecyclerView.layoutManager = linearLayoutManager
            copiersAdapter.setItems(copierViewData.copiers)
        } else {
            binding.copiersContainerView.visibility = View.GONE
            binding.copiersEmptyView.notFoundContainerView.visibility = View.VISIBLE
            binding.copiersEmptyView.notFoundText.text = StringResources.getString(R.string.no_copiers_configured)
            binding.copiersLabelContainer.visibility = View.GONE
            // Cleared so an earlier count is not left behind while hidden.
            binding.copiersNumLabel.text = ""
        }
    }
    /**
     * Every render builds a new adapter and layout manager rather than updating the existing ones.
     */
    override fun renderCopierGroup(item: CopierViewData) {
        initCopiers(item)
    }
    // Hides the loading view of the most recently opened bottom sheet.
    override fun hideLoadingSheet() {
        // The guard is needed because last() throws NoSuchElementException on an empty list, so
        // with no sheet open this does nothing.
        if (openDialogs.isNotEmpty()) {
            // If the sheet has no loading view, the safe call does nothing.
            openDialogs.last().findViewById<View>(R.id.bottomSheetLoadingView)?.visibility = View.GONE
        }
    }
}
