package app.ralvovo.ui

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ralvovo.model.CopierViewData
import app.selector.adapters.SelectorAdapter
import app.trading.adapters.ClosedPositionsAdapter
import app.trading.adapters.OpenPositionsAdapter
import app.trading.adapters.OrdersAdapter
import app.util.RalvoVoSubcomponent
import app.util.FormatUtils
import app.util.StringResources
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.databinding.FragmentRalvoVoMeMyCopiesBinding
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMEUserItem
import com.zalvelio.forbittrex.modules.ralvovo.presentation.presenter.RalvoVoMEMyCopiesPresenter
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem
import dagger.hilt.android.AndroidEntryPoint
import java.util.ArrayList

@AndroidEntryPoint
class RalvoVoMyCopiesFragment : BaseFragment(), RalvoVoMEMyCopiesPresenter.CopierInfoView {

    private var binding: FragmentRalvoVoMeMyCopiesBinding? = null
    private lateinit var callback: RalvoVoSubcomponent.RalvoVoViewComponent
    /**
     * Must be initialized before any show* method runs, because each one appends its sheet here
     * and a lateinit read before assignment throws.
     */
    private lateinit var openDialogs: ArrayList<Any>
    private var apiCheckDialog: BottomSheetDialog? = null
    /**
     * Set only by showLastOrders; refreshPositions reads its views from whatever sheet was stored
     * here last.
     */
    private var copierOptionsDialog: BottomSheetDialog? = null

    override fun showDeleteApiKeysConfirm(item: CopierViewData) {
        val sheetDialog = BottomSheetDialog(baseContext(), R.style.ModalBottomSheetDialog)
        sheetDialog.setContentView(R.layout.sc_generic_confirm_view)
        sheetDialog.setOnDismissListener { onLastSheetDismissed(this@RalvoVoMyCopiesFragment, it) }

        val titleLabel = sheetDialog.findViewById<TextView>(R.id.titleLabel)
        val descriptionLabel = sheetDialog.findViewById<TextView>(R.id.descriptionLabel)
        val closeButton = sheetDialog.findViewById<ImageView>(R.id.closeButton)
        val cancelButton = sheetDialog.findViewById<Button>(R.id.cancelButton)
        val confirmButton = sheetDialog.findViewById<Button>(R.id.confirmButton)

        closeButton?.setOnClickListener { onBackClicked(this@RalvoVoMyCopiesFragment, it) }
        cancelButton?.setOnClickListener { onAddClicked(this@RalvoVoMyCopiesFragment, it) }
        // The confirm handler receives the item so it acts on this copier, not on whatever is
        // selected later.
        confirmButton?.setOnClickListener {
            onSelectItemClicked(
                this@RalvoVoMyCopiesFragment,
                item,
                it
            )
        }
        titleLabel?.text = StringResources.getString(R.string.delete_api_keys)
        descriptionLabel?.text = StringResources.getString(R.string.delete_api_confirmation_text)
        sheetDialog.show()
        // Added only after show(), so the list holds sheets that were actually displayed.
        openDialogs.add(sheetDialog)
    }

    override fun showApiCredentials(apiCredentials: APICredentials) {
        // Every lookup goes through the nullable apiCheckDialog, so with no dialog stored this
        // method changes nothing.
        val apiKeyEt = apiCheckDialog?.findViewById<EditText>(R.id.apiKeyTextField)
        val apiSecretEt = apiCheckDialog?.findViewById<EditText>(R.id.apiSecretTextField)
        val apiPassEt = apiCheckDialog?.findViewById<EditText>(R.id.apiPassphraseTextField)
        val apiKeyGeneralStatusTV = apiCheckDialog?.findViewById<TextView>(R.id.apiKeyGeneralStatus)
        val apiKeyGeneralStatusIV = apiCheckDialog?.findViewById<ImageView>(R.id.apiKeyGeneralStatusImage)
        val apiErrorContainer = apiCheckDialog?.findViewById<View?>(R.id.apiErrorContainer)
        val apiPermissionsContainer = apiCheckDialog?.findViewById<View?>(R.id.apiPermissionsContainer)

        apiKeyEt?.setText(apiCredentials.apiKey)
        apiSecretEt?.setText(apiCredentials.apiSecret)
        apiPassEt?.setText(apiCredentials.passphrase)
        // Refilling the fields resets the status to not checked with the red cross and hides the
        // error and permission views, so an earlier check result does not stay on screen.
        apiKeyGeneralStatusTV?.text = StringResources.getString(R.string.not_checked_api_keys_message)
        apiKeyGeneralStatusIV?.setImageDrawable(
            ContextCompat.getDrawable(
                baseContext(),
                R.drawable.red_cross
            )
        )
        apiErrorContainer?.visibility = View.GONE
        apiPermissionsContainer?.visibility = View.GONE
    }

    override fun showItemOrders(item: CopierViewData) {
        bindCopierItem(item)
    }

    override fun showDeleteCopierConfirm(item: CopierViewData) {
        val sheetDialog = BottomSheetDialog(baseContext(), R.style.ModalBottomSheetDialog)
        sheetDialog.setContentView(R.layout.sc_generic_confirm_view)
        sheetDialog.setOnDismissListener { onSheetDismissedPopLast(this@RalvoVoMyCopiesFragment, it) }

        val titleLabel = sheetDialog.findViewById<TextView>(R.id.titleLabel)
        val descriptionLabel = sheetDialog.findViewById<TextView>(R.id.descriptionLabel)
        val closeButton = sheetDialog.findViewById<ImageView>(R.id.closeButton)
        val cancelButton = sheetDialog.findViewById<Button>(R.id.cancelButton)
        val confirmButton = sheetDialog.findViewById<Button>(R.id.confirmButton)

        closeButton?.setOnClickListener { onCancelClicked2(this@RalvoVoMyCopiesFragment, it) }
        cancelButton?.setOnClickListener { onCloseClicked(this@RalvoVoMyCopiesFragment, it) }
        confirmButton?.setOnClickListener {
            onDeleteItemClicked(
                this@RalvoVoMyCopiesFragment,
                item,
                it
            )
        }

        titleLabel?.text = StringResources.getString(R.string.delete_copier)
        descriptionLabel?.text = StringResources.getString(R.string.delete_copier_confirmation_text)
        sheetDialog.show()
        openDialogs.add(sheetDialog)
    }

    override fun showLastOrders(
        viewData: CopierViewData,
        tradingMode: String,
        userItem: CTMEUserItem
    ) {
        val sheetDialog = BottomSheetDialog(baseContext(), R.style.ModalBottomSheetDialog)
        // Stored before the content is set so later refreshPositions calls target this sheet.
        copierOptionsDialog = sheetDialog
        sheetDialog.setContentView(R.layout.sc_segmented_order_list_view)
        sheetDialog.setOnDismissListener { onSheetNDismissed(this@RalvoVoMyCopiesFragment, it) }

        val titleLabel = sheetDialog.findViewById<TextView>(R.id.titleLabel)
        val subTitleLabel = sheetDialog.findViewById<TextView>(R.id.subTitleLabel)
        val auxButton = sheetDialog.findViewById<ImageView>(R.id.auxButton)
        val closeButton = sheetDialog.findViewById<ImageView>(R.id.closeButton)
        val ordersContainerView = sheetDialog.findViewById<View?>(R.id.ordersContainerView)
        val ordersRecyclerView = sheetDialog.findViewById<RecyclerView>(R.id.ordersRecyclerView)
        val notFoundContainerView = sheetDialog.findViewById<View?>(R.id.notFoundContainerView)
        val notFoundText = sheetDialog.findViewById<TextView>(R.id.notFoundText)
        val orderStatusTabLayout = sheetDialog.findViewById<TabLayout>(R.id.orderStatusTabLayout)

        closeButton?.setOnClickListener { onSaveClicked(this@RalvoVoMyCopiesFragment, it) }

        // Builds "<last orders> (<market type label>)" for the given trading mode.
        titleLabel?.text = StringResources.getString(R.string.last_orders) +
                " (" + FormatUtils.getMarketTypeLabel(tradingMode, false) + ")"

        subTitleLabel?.visibility = View.VISIBLE
        // If userData is null the subtitle is set to null text and shows empty, yet stays visible.
        subTitleLabel?.text = userItem.userData?.name

        notFoundText?.text = StringResources.getString(R.string.no_orders_found)

        // The list passed here is replaced by the filtered list given to setItems before the sheet
        // is shown.
        val adapter = OrdersAdapter(baseContext(), userItem.orders)
        adapter.setOnOrderClickListener(object : OrdersAdapter.OnOrderClickListener {
            override fun onOrderClick(order: KTOrderDetailItem) {
                presenterOf(this@RalvoVoMyCopiesFragment)?.selectOrder(order)
            }
        })

        // The rows do not change the RecyclerView's own size, so item changes skip a full relayout
        // of the list.
        ordersRecyclerView?.setHasFixedSize(true)
        ordersRecyclerView?.adapter = adapter
        val linearLayoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        ordersRecyclerView?.layoutManager = linearLayoutManager

        // Only filled orders are shown at first, e.g. 5 orders for the mode with 2 filled gives 2
        // rows.
        val allOrders = userItem.getOrdersForMode(tradingMode)
        val listToShow = ArrayList<KTOrderDetailItem>()
        allOrders.forEach { order ->
            if (order.isFilled) {
                listToShow.add(order)
            }
        }
        adapter.setItems(listToShow)

        // An empty filtered list swaps the list for the not-found view, so the sheet never shows a
        // blank list.
        if (listToShow.isNotEmpty()) {
            ordersContainerView?.visibility = View.VISIBLE
            notFoundContainerView?.visibility = View.GONE
        } else {
            ordersContainerView?.visibility = View.GONE
            notFoundContainerView?.visibility = View.VISIBLE
        }

        // Gets the unfiltered orders so each tab can apply its own filter instead of narrowing the
        // filled-only subset.
        val tabListener = OrderStatusTabListener(
            allOrders, adapter, ordersContainerView, notFoundContainerView
        )
        // Adding the listener does not fire it for the already selected tab, so the initial
        // filled-only list and empty state are set by hand above.
        orderStatusTabLayout?.addOnTabSelectedListener(tabListener)

        sheetDialog.show()
        openDialogs.add(sheetDialog)
    }

    /**
     * Inside this method `callback` is the parameter, which shadows the field of the same name; it
     * may be null.
     */
    override fun showSelector(
        title: String,
        options: ArrayList<*>,
        selectedIndex: Int,
        callback: ((Any?) -> Unit)?
    ) {
        val sheetDialog = BottomSheetDialog(baseContext(), R.style.ModalBottomSheetDialog)
        sheetDialog.setContentView(R.layout.sc_selector_detail_view)
        sheetDialog.setOnDismissListener { onThirdSheetDismissed(this@RalvoVoMyCopiesFragment, it) }

        val titleLabel = sheetDialog.findViewById<TextView>(R.id.titleLabel)
        val closeButton = sheetDialog.findViewById<ImageView>(R.id.closeButton)
        val selectorRecyclerView = sheetDialog.findViewById<RecyclerView>(R.id.selectorRecyclerView)

        closeButton?.setOnClickListener { onRefreshClicked(this@RalvoVoMyCopiesFragment, it) }
        titleLabel?.text = title

        // The initial highlight is the row at selectedIndex; choices go to the callback through
        // SelectorCallbackListener.
        val adapter = SelectorAdapter(baseContext(), options, selectedIndex)
        adapter.setOnSelectListener(SelectorCallbackListener(callback))

        selectorRecyclerView?.setHasFixedSize(true)
        selectorRecyclerView?.adapter = adapter
        val linearLayoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        selectorRecyclerView?.layoutManager = linearLayoutManager

        sheetDialog.show()
        openDialogs.add(sheetDialog)
    }

    override fun refreshPositions(userItem: CTMEUserItem, tradingMode: String) {
        // Nothing to refresh until showLastOrders has stored a sheet.
        val optionsDialog = copierOptionsDialog ?: return

        val positionsRecyclerView = optionsDialog.findViewById<RecyclerView>(R.id.positionsRecyclerView)
        val positionsContainerView = optionsDialog.findViewById<View>(R.id.positionsContainerView)
        val notFoundContainerView = optionsDialog.findViewById<View>(R.id.notFoundContainerView)

        // The when has no else, so a null adapter or one of another type leaves both containers
        // untouched.
        when (val adapter = positionsRecyclerView?.adapter) {
            is ClosedPositionsAdapter -> {
                adapter.refresh()
                // Visibility comes from userItem.hasPositions for the mode, not from the adapter's
                // own item count.
                if (userItem.hasPositions(tradingMode)) {
                    positionsContainerView?.visibility = View.VISIBLE
                    notFoundContainerView?.visibility = View.GONE
                } else {
                    positionsContainerView?.visibility = View.GONE
                    notFoundContainerView?.visibility = View.VISIBLE
                }
            }
            is OpenPositionsAdapter -> {
                adapter.refresh()
                if (userItem.hasPositions(tradingMode)) {
                    positionsContainerView?.visibility = View.VISIBLE
                    notFoundContainerView?.visibility = View.GONE
                } else {
                    positionsContainerView?.visibility = View.GONE
                    notFoundContainerView?.visibility = View.VISIBLE
                }
            }
        }
    }
}
