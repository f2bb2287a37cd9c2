package app.ralvovo.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.databinding.FragmentRalvoVoMeMyCopiesBinding
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMEPositionItem
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMEUserItem
import com.zalvelio.forbittrex.modules.ralvovo.presentation.presenter.RalvoVoMEMyCopiesPresenter
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity
import app.ralvovo.adapter.ClosedPositionsAdapter
import app.ralvovo.adapter.OpenPositionsAdapter
import app.ralvovo.model.CopierViewData
import app.util.RalvoVoSubcomponent
import app.util.FormatUtils
import app.util.StringResources
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class RalvoVoMyCopiesFragment : BaseFragment(), RalvoVoMEMyCopiesPresenter.CopierInfoView {

    /**
     * These hold the most recently created sheet of each kind. Each new credentials or positions
     * dialog overwrites the reference.
     */
    private lateinit var balanceSheet: BottomSheetDialog
    private lateinit var apiCheckDialog: BottomSheetDialog
    private lateinit var copierOptionsDialog: BottomSheetDialog

    /**
     * This shows a confirmation sheet for a single position. The position is captured in the
     * confirm handler, so confirming acts on that exact position.
     */
    override fun showIgnorePositionDialog(item: CopierViewData, position: CTMEPositionItem) {
        val bottomSheetDialog = BottomSheetDialog(getFragmentContext(), R.style.ModalBottomSheetDialog)
        bottomSheetDialog.setContentView(R.layout.sc_generic_confirm_view)
        bottomSheetDialog.setOnDismissListener {
            onSheetDismissedPopSecond(this, it)
        }

        val titleLabel = bottomSheetDialog.findViewById<TextView>(R.id.titleLabel)
        val descriptionLabel = bottomSheetDialog.findViewById<TextView>(R.id.descriptionLabel)
        val closeButton = bottomSheetDialog.findViewById<ImageView>(R.id.closeButton)
        val cancelButton = bottomSheetDialog.findViewById<Button>(R.id.cancelButton)
        val confirmButton = bottomSheetDialog.findViewById<Button>(R.id.confirmButton)

        closeButton?.setOnClickListener {
            onDismissClicked2(this, it)
        }

        cancelButton?.setOnClickListener {
            onCancelAction(this, it)
        }

        confirmButton?.setOnClickListener {
            onPositionViewClicked(this, position, it)
        }

        titleLabel?.text = StringResources.getString(R.string.ignore_position)
        descriptionLabel?.text = StringResources.getString(R.string.ignore_position_confirm_messsage)

        // show() runs before the sheet is added to openDialogs, so a loading request only ever
        // targets a sheet that is already displayed.
        bottomSheetDialog.show()
        openDialogs.add(bottomSheetDialog)
    }

    override fun showCredentialsDialog(item: CopierViewData) {
        val bottomSheetDialog = BottomSheetDialog(getFragmentContext(), R.style.ModalBottomSheetDialog)
        apiCheckDialog = bottomSheetDialog
        bottomSheetDialog.setContentView(R.layout.sc_check_credentials_view)
        bottomSheetDialog.setOnDismissListener {
            onSheetDismissedClear(this, it)
        }

        bottomSheetDialog.setOnShowListener {
            expandBottomSheet2(it)
        }

        val titleLabel = bottomSheetDialog.findViewById<TextView>(R.id.titleLabel)
        val accountTitle = bottomSheetDialog.findViewById<TextView>(R.id.accountTitle)
        val closeButton = bottomSheetDialog.findViewById<ImageView>(R.id.closeButton)
        val tutorialButton = bottomSheetDialog.findViewById<TextView>(R.id.tutorialButton)
        val scanQRContainer = bottomSheetDialog.findViewById<ViewGroup>(R.id.scanQRContainer)
        val apiKeyTextField = bottomSheetDialog.findViewById<EditText>(R.id.apiKeyTextField)
        val apiKeyPasteButton = bottomSheetDialog.findViewById<TextView>(R.id.apiKeyPasteButton)
        val apiSecretTextField = bottomSheetDialog.findViewById<EditText>(R.id.apiSecretTextField)
        val apiSecretPasteButton = bottomSheetDialog.findViewById<TextView>(R.id.apiSecretPasteButton)
        val apiPassphraseContainer = bottomSheetDialog.findViewById<ViewGroup>(R.id.apiPassphraseContainer)
        val apiPassphraseTextField = bottomSheetDialog.findViewById<EditText>(R.id.apiPassphraseTextField)
        val apiPassphrasePasteButton = bottomSheetDialog.findViewById<TextView>(R.id.apiPassphrasePasteButton)
        val cancelButton = bottomSheetDialog.findViewById<Button>(R.id.cancelButton)
        val saveButton = bottomSheetDialog.findViewById<Button>(R.id.saveButton)
        val restrictedIPContainer = bottomSheetDialog.findViewById<ViewGroup>(R.id.restrictedIPContainer)
        val restrictedIPListValue = bottomSheetDialog.findViewById<TextView>(R.id.restrictedIPListValue)
        val restrictedIPTutorialButton = bottomSheetDialog.findViewById<TextView>(R.id.restrictedIPTutorialButton)
        val restrictedIPsCopyButton = bottomSheetDialog.findViewById<TextView>(R.id.restrictedIPsCopyButton)
        val updateCredentialsTip = bottomSheetDialog.findViewById<TextView>(R.id.updateCredentialsTip)
        val apiStatusContainer = bottomSheetDialog.findViewById<ViewGroup>(R.id.apiStatusContainer)
        val apiStatusDetailContainer = bottomSheetDialog.findViewById<ViewGroup>(R.id.apiStatusDetailContainer)
        val apiKeyGeneralStatus = bottomSheetDialog.findViewById<TextView>(R.id.apiKeyGeneralStatus)
        val apiKeyGeneralStatusImage = bottomSheetDialog.findViewById<ImageView>(R.id.apiKeyGeneralStatusImage)
        val chooseAPIContainer = bottomSheetDialog.findViewById<ViewGroup>(R.id.chooseAPIContainer)
        val chooseAPIButton = bottomSheetDialog.findViewById<TextView>(R.id.chooseAPIButton)

        // The exchange name is passed as a format argument, so the surrounding wording comes from
        // the localized string resource.
        updateCredentialsTip?.text = StringResources.getString(R.string.set_your_api_keys_connect, "Bitget")

        titleLabel?.text = StringResources.getString(R.string.configure_api_keys)
        // The whole chain is null-safe. If there is no update request or copier info, the title
        // ends up empty instead of throwing.
        accountTitle?.text = item.updateRequest()?.copierInfo()?.name()

        apiKeyTextField?.setText(item.account().credentials().apiKey())
        apiSecretTextField?.setText(item.account().credentials().apiSecret())
        apiPassphraseTextField?.setText(item.account().credentials().passphrase())

        closeButton?.setOnClickListener {
            onRefreshActionClicked(this, it)
        }

        tutorialButton?.setOnClickListener {
            onHistoryClicked(this, it)
        }

        restrictedIPTutorialButton?.setOnClickListener {
            onStopCopyingClicked(this, it)
        }

        scanQRContainer?.setOnClickListener {
            onResumeClicked2(this, it)
        }

        cancelButton?.setOnClickListener {
            onAddCopierClicked(this, it)
        }

        saveButton?.setOnClickListener {
            onFilterClicked(this, it)
        }

        // The fields are filled from the stored credentials before these watchers are attached.
        // The initial setText calls therefore do not push values to the presenter or re-evaluate
        // the save button.
        if (apiKeyTextField != null) {
            apiKeyTextField.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(text: CharSequence?, i: Int, i1: Int, i2: Int) {}
                override fun onTextChanged(text: CharSequence?, i: Int, i1: Int, i2: Int) {}
                // Each edit sends the whole current field text to the presenter, not a delta. The
                // save button's enabled state is then recomputed from the new value.
                override fun afterTextChanged(editable: Editable?) {
                    getPresenter()?.updateApiKey(apiKeyTextField.text.toString())
                    applyEnButton(saveButton)
                }
            })
        }

        // A search or submit action on the keyboard only drops focus; it does not save. Saving
        // happens only through saveButton.
        if (apiKeyTextField != null) {
            apiKeyTextField.setSearchSubmitCallback {
                apiKeyTextField.clearFocus()
            }
        }

        apiKeyPasteButton?.setOnClickListener {
            onPasteTextClicked(apiKeyTextField, this, it)
        }

        if (apiSecretTextField != null) {
            apiSecretTextField.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(text: CharSequence?, i: Int, i1: Int, i2: Int) {}
                override fun onTextChanged(text: CharSequence?, i: Int, i1: Int, i2: Int) {}
                override fun afterTextChanged(editable: Editable?) {
                    getPresenter()?.updateApiSecret(apiSecretTextField.text.toString())
                    applyEnButton(saveButton)
                }
            })
        }

        if (apiSecretTextField != null) {
            apiSecretTextField.setSearchSubmitCallback {
                apiSecretTextField.clearFocus()
            }
        }

        apiSecretPasteButton?.setOnClickListener {
            onPasteTextAction(apiSecretTextField, this, it)
        }

        // The passphrase row is always shown in this dialog, whatever the account's credentials
        // contain.
        apiPassphraseContainer?.visibility = VISIBLE
        if (apiPassphraseTextField != null) {
            apiPassphraseTextField.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(text: CharSequence?, i: Int, i1: Int, i2: Int) {}
                override fun onTextChanged(text: CharSequence?, i: Int, i1: Int, i2: Int) {}
                override fun afterTextChanged(editable: Editable?) {
                    getPresenter()?.updatePassphrase(apiPassphraseTextField.text.toString())
                    applyEnButton(saveButton)
                }
            })
        }

        if (apiPassphraseTextField != null) {
            apiPassphraseTextField.setSearchSubmitCallback {
                apiPassphraseTextField.clearFocus()
            }
        }

        apiPassphrasePasteButton?.setOnClickListener {
            onPasteTextFallback(apiPassphraseTextField, this, it)
        }

        if (item.account().credentials().hasRestrictedIps()) {
            restrictedIPContainer?.visibility = VISIBLE
            restrictedIPListValue?.text = item.account().credentials().restrictedIps()
            // This replaces the restrictedIPTutorialButton listener set above. The earlier handler
            // only applies when the account has no restricted IPs.
            restrictedIPTutorialButton?.setOnClickListener {
                onReloadClicked2(this, it)
            }

            restrictedIPsCopyButton?.setOnClickListener {
                onOpenDetailsClicked(this, it)
            }
        } else {
            restrictedIPContainer?.visibility = GONE
        }

        // The API key status views stay hidden in this dialog
        apiStatusContainer?.visibility = GONE
        apiStatusDetailContainer?.visibility = GONE
        apiKeyGeneralStatus?.visibility = GONE
        apiKeyGeneralStatusImage?.visibility = GONE

        if (item.canChooseApi()) {
            chooseAPIContainer?.visibility = VISIBLE
            chooseAPIButton?.setOnClickListener {
                onSortClicked(this, it)
            }
        } else {
            chooseAPIContainer?.visibility = GONE
        }

        bottomSheetDialog.show()
        openDialogs.add(bottomSheetDialog)
    }

    override fun showPositionsDialog(viewData: CopierViewData, tradingMode: String, userItem: CTMEUserItem) {
        val bottomSheetDialog = BottomSheetDialog(getFragmentContext(), R.style.ModalBottomSheetDialog)
        copierOptionsDialog = bottomSheetDialog
        bottomSheetDialog.setContentView(R.layout.ctme_positions_list_view)
        bottomSheetDialog.setOnDismissListener {
            onPositionsSheetDismissed(this, it)
        }

        val titleLabel = bottomSheetDialog.findViewById<TextView>(R.id.titleLabel)
        val subTitleLabel = bottomSheetDialog.findViewById<TextView>(R.id.subTitleLabel)
        val auxButton = bottomSheetDialog.findViewById<ImageView>(R.id.auxButton)
        val closeButton = bottomSheetDialog.findViewById<ImageView>(R.id.closeButton)
        val positionsContainerView = bottomSheetDialog.findViewById<View>(R.id.positionsContainerView)
        val positionsRecyclerView = bottomSheetDialog.findViewById<RecyclerView>(R.id.positionsRecyclerView)
        val notFoundContainerView = bottomSheetDialog.findViewById<View>(R.id.notFoundContainerView)
        val notFoundText = bottomSheetDialog.findViewById<TextView>(R.id.notFoundText)
        val positionStatusTabLayout = bottomSheetDialog.findViewById<TabLayout>(R.id.positionStatusTabLayout)
        var positionsAdapter: ClosedPositionsAdapter? = null
        closeButton?.setOnClickListener {
            onRetryClicked(this, it)
        }

        // For example, this produces "Position (X)", where X is the label FormatUtils gives for
        // tradingMode without its second option.
        titleLabel?.text = StringResources.getString(R.string.position) + " (" + FormatUtils.getMarketTypeLabel(tradingMode, false) + ")"
        subTitleLabel?.visibility = VISIBLE
        subTitleLabel?.text = userItem.userData()?.nickname
        notFoundText?.text = StringResources.getString(R.string.no_positions)

        val openPositionsAdapter = OpenPositionsAdapter(getFragmentContext())
        openPositionsAdapter.setPositionClickListener(object : OpenPositionsAdapter.PositionClickListener {
            override fun onPositionClicked(position: CTMEPositionItem) {
                getPresenter()?.onPositionSelected(position)
            }
        })

        // Rows are enabled for interaction only when the user item is not hidden. The second
        // argument is the negation of isHidden().
        positionsAdapter = ClosedPositionsAdapter(getFragmentContext(), !userItem.isHidden())
        positionsAdapter.setPositionActionListener(object : ClosedPositionsAdapter.PositionActionListener {
            override fun onPositionClicked(position: CTMEPositionItem) {
                getPresenter()?.onPositionSelected(position)
            }

            override fun onPositionLongPressed(position: CTMEPositionItem) {
                getPresenter()?.onPositionLongPressed(position)
            }
        })

        // The sheet always opens on this adapter with positionsFor(tradingMode). Switching to
        // openPositionsAdapter is left to the tab listener.
        val items = userItem.positionsFor(tradingMode)
        positionsRecyclerView?.setHasFixedSize(true)
        positionsRecyclerView?.adapter = positionsAdapter
        val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        positionsRecyclerView?.layoutManager = layoutManager
        positionsAdapter.setItems(items)
        // An empty list swaps the list container for the "no positions" view so the sheet never
        // shows a blank list.
        if (!items.isEmpty()) {
            positionsContainerView?.visibility = VISIBLE
            notFoundContainerView?.visibility = GONE
        } else {
            positionsContainerView?.visibility = GONE
            notFoundContainerView?.visibility = VISIBLE
        }

        // The listener is attached before the initial tab selection below. That way, selecting the
        // second tab runs the same swap logic as a user tap.
        positionStatusTabLayout?.addOnTabSelectedListener(
            positionsTabSelectedListener(userItem, tradingMode, positionsRecyclerView, positionsAdapter, this, openPositionsAdapter, positionsContainerView, notFoundContainerView)
        )

        // If the layout has fewer than two tabs, getTabAt(1) returns null and the sheet stays on
        // the first tab.
        if (viewData.shouldSelectSecondTab() && positionStatusTabLayout != null) {
            positionStatusTabLayout.getTabAt(1)?.select()
        }

        bottomSheetDialog.show()
        openDialogs.add(bottomSheetDialog)
    }

    private lateinit var binding: FragmentRalvoVoMeMyCopiesBinding
    private val callback: RalvoVoSubcomponent.RalvoVoViewComponent? = null

    private val presenterLazy: Lazy<RalvoVoMEMyCopiesPresenter> = cycleLazy()

    /**
     * This holds every sheet this fragment has shown, in the order they were shown. The last entry
     * counts as the active sheet for showLoadingState.
     */
    private var openDialogs = ArrayList<BottomSheetDialog>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentRalvoVoMeMyCopiesBinding.inflate(inflater, container, false)
        val v = binding.root
        // The presenter is tied to this fragment's lifecycle as soon as the view is inflated,
        // before the view is returned.
        getPresenter()?.bindLifecycle(this, lifecycle)
        return v
    }

    /**
     * This callback can arrive before onCreateView. The isInitialized check keeps the presenter
     * from being told about visibility before the view exists.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // This assumes the host activity is a MainRDActivity. The cast throws if the fragment is
        // attached anywhere else.
        if (activity != null && !hidden) {
            (activity as MainRDActivity).onFragmentShown()
        }
        if (this::binding.isInitialized) {
            getPresenter()?.onVisibilityChanged(hidden)
        }
    }

    /**
     * Only the most recently added sheet gets the loading overlay, which relies on every show
     * method appending its sheet to openDialogs after show(). Each such sheet needs a
     * bottomSheetLoadingView whose parent is a RelativeLayout, because the layout params are cast
     * to RelativeLayout.LayoutParams. With no open sheets, nothing happens.
     */
    override fun showLoadingState() {
        if (openDialogs.isNotEmpty()) {
            val activeSheet = openDialogs.last()
            val loadingView = activeSheet.findViewById<View>(R.id.bottomSheetLoadingView)
            val containerView = activeSheet.findViewById<View>(R.id.containerView)
            val layoutParams = loadingView?.layoutParams as RelativeLayout.LayoutParams
            // The overlay takes the current measured height of containerView so it covers the
            // content exactly. If there is no containerView, the height is 0. A container that has
            // not been laid out yet also reports 0.
            layoutParams.height = containerView?.height ?: 0
            loadingView.layoutParams = layoutParams
            loadingView.visibility = VISIBLE
        }
    }

    /**
     * When callback is null, the safe call makes this do nothing.
     */
    override fun requestProductAction(productId: String, showReason: String) {
        callback?.onProductAction(productId, showReason)
    }

}
