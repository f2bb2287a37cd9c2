package app.ralvovo.ui

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.databinding.FragmentRalvoVoMeMyCopiesBinding
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMECopierInfoItem
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMEPositionItem
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMEUpdateCopierInfoRequest
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMEUpdateCopierInfoType
import com.zalvelio.forbittrex.modules.ralvovo.presentation.presenter.RalvoVoMEMyCopiesPresenter
import dagger.hilt.android.AndroidEntryPoint
import app.util.FormatUtils
import app.util.LoadingOverlay
import model.CopierViewData

@AndroidEntryPoint
class RalvoVoMyCopiesFragment : BaseFragment(), RalvoVoMEMyCopiesPresenter.CopierInfoView {

    private lateinit var binding: FragmentRalvoVoMeMyCopiesBinding
    private lateinit var presenterLazy: Lazy<RalvoVoMEMyCopiesPresenter?>
    /**
     * Stack of the bottom sheets currently shown, newest last. The dismiss handlers pop from the
     * end, and showError writes into the last entry.
     */
    private var openDialogs: ArrayList<BottomSheetDialog> = ArrayList()

    private var apiCheckDialog: BottomSheetDialog? = null

    /**
     * Resolved on every access and may be null. Every handler goes through a safe call, so a tap
     * does nothing while no presenter is available.
     */
    private val presenter: RalvoVoMEMyCopiesPresenter?
        get() = presenterLazy.value

    private fun onReloadClicked(view: View) {
        presenter?.reload()
    }

    private fun onAddCopierClicked(view: View) {
        presenter?.addCopier()
    }

    private fun onFilterClicked(view: View) {
        presenter?.filter()
    }

    private fun onSortClicked(view: View) {
        presenter?.sort()
    }

    private fun retryClicked(view: View) {
        presenter?.retry()
    }

    private fun retryLoadClicked(view: View) {
        presenter?.retryLoad()
    }

    private fun swipeRefresh() {
        // The swipe spinner is turned off at once rather than when the refresh completes.
        binding.swipeRefreshLayout.isRefreshing = false
        presenter?.refresh()
    }

    // Each dismissed sheet drops the topmost entry of the open sheet stack.
    private fun onSheetDismissedPopLast(dialog: DialogInterface) {
        // The guard keeps a dismiss with an empty stack from throwing on removeAt(-1).
        if (openDialogs.isNotEmpty()) {
            openDialogs.removeAt(openDialogs.lastIndex)
        }
    }

    private fun onSheetDismissedPopSecond(dialog: DialogInterface) {
        if (openDialogs.isNotEmpty()) {
            openDialogs.removeAt(openDialogs.lastIndex)
        }
    }

    private fun onSheetDismissedRemoveSelf(
        dialog: BottomSheetDialog,
        currentDialog: DialogInterface,
    ) {
        // Removes this exact sheet wherever it sits, so dismissing a sheet that is not topmost
        // leaves the sheets above it tracked.
        if (openDialogs.isNotEmpty() && openDialogs.contains(dialog)) {
            openDialogs.remove(dialog)
        }
    }

    private fun onSheetDismissedPopThird(dialog: DialogInterface) {
        if (openDialogs.isNotEmpty()) {
            openDialogs.removeAt(openDialogs.lastIndex)
        }
    }

    private fun onSheetDismissedClear(dialog: DialogInterface) {
        if (openDialogs.isNotEmpty()) {
            openDialogs.removeAt(openDialogs.lastIndex)
        }

        // The reference is dropped on dismiss so a later check can tell that no API-check sheet is
        // showing. The presenter is told only after the stack has been popped.
        apiCheckDialog = null
        presenter?.onDialogClosed()
    }

    private fun onInfoItemEditClicked(infoItem: CTMECopierInfoItem, view: View) {
        presenter?.infoItemEdit(infoItem)
    }

    private fun onPauseCheckedChanged(
        infoItem: CTMECopierInfoItem,
        updateRequest: CTMEUpdateCopierInfoRequest,
        item: CopierViewData,
        button: Button?,
        buttonView: CompoundButton,
        isChecked: Boolean,
    ) {
        // The copy held by the row is changed before rebinding, so bindCopierItem draws the new
        // paused state.
        infoItem.paused = isChecked
        // Marks which field changed, so the request can carry only the edited settings.
        updateRequest.add(CTMEUpdateCopierInfoType.PAUSED)

        bindCopierItem(item)
        // A change makes the action button clickable again with the positive style.
        styleActionButton(button)
    }

    private fun onSettingsClicked(
        infoItem: CTMECopierInfoItem,
        view: View,
    ) {
        presenter?.openSettings(infoItem)
    }

    private fun onHistoryClicked(view: View) {
        presenter?.openHistory()
    }

    private fun onOpenDetailsClicked(view: View) {
        presenter?.openDetails()
    }

    private fun onRemoveCopierClicked(
        infoItem: CTMECopierInfoItem,
        view: View,
    ) {
        presenter?.removeCopier(infoItem)
    }

    private fun onStopCopyingClicked(view: View) {
        presenter?.stopCopying()
    }

    private fun onOptionsClicked(view: View) {
        presenter?.openOptions()
    }

    private fun onInfoItemEditAction(
        infoItem: CTMECopierInfoItem,
        view: View,
    ) {
        presenter?.infoItemEdit(infoItem)
    }

    private fun onDeleteItemClicked(
        item: CopierViewData,
        view: View,
    ) {
        presenter?.deleteCopier(item.id)
    }

    private fun onToggleCopyClicked(
        infoItem: CTMECopierInfoItem,
        view: View,
    ) {
        presenter?.toggleCopy(infoItem)
    }

    private fun onCopyModeClicked(
        infoItem: CTMECopierInfoItem,
        view: View,
    ) {
        presenter?.copyMode(infoItem)
    }

    private fun onAllocateClicked(
        infoItem: CTMECopierInfoItem,
        view: View,
    ) {
        presenter?.allocate(infoItem)
    }

    private fun onLeverageClicked(infoItem: CTMECopierInfoItem, view: View) {
        presenter?.leverage(infoItem)
    }

    private fun onLimitClicked(infoItem: CTMECopierInfoItem, view: View) {
        presenter?.limit(infoItem)
    }

    private fun onAutoCloseClicked(infoItem: CTMECopierInfoItem, view: View) {
        presenter?.autoClose(infoItem)
    }

    private fun onRiskClicked(infoItem: CTMECopierInfoItem, view: View) {
        presenter?.risk(infoItem)
    }

    private fun onSetPausedClicked(
        infoItem: CTMECopierInfoItem,
        view: View,
    ) {
        presenter?.setPaused(infoItem)
    }

    private fun onPositionClicked(position: CTMEPositionItem, view: View) {
        presenter?.selectPosition(position)
    }

    /**
     * A null button is ignored. Otherwise it becomes clickable again with the positive background
     * and primary text color.
     */
    private fun styleActionButton(button: Button?) {
        if (button != null) {
            button.isClickable = true

            button.background =
                ContextCompat.getDrawable(
                    getSafeContext(),
                    R.drawable.rounded_positive_button,
                )

            button.setTextColor(
                FormatUtils.resolveThemeColor(
                    getSafeContext(),
                    R.attr.textPrimaryColor,
                ),
            )
        }
    }

    private fun styleConfirmButton(button: Button?) {
        if (button != null) {
            button.isClickable = true

            button.background =
                ContextCompat.getDrawable(
                    getSafeContext(),
                    R.drawable.rounded_positive_button,
                )

            button.setTextColor(
                FormatUtils.resolveThemeColor(
                    getSafeContext(),
                    R.attr.textPrimaryColor,
                ),
            )
        }
    }

    private fun onPasteTextAction(textEdit: EditText?, view: View) {
        val clipboardText = readClipboardText()

        // An empty result covers no clipboard, no clip and non-text content. Skipping it keeps the
        // field's current text instead of clearing it.
        if (clipboardText.isNotEmpty() && textEdit != null) {
            textEdit.setText(clipboardText)
        }
    }

    private fun onPasteTextFallback(textEdit: EditText?, view: View) {
        val clipboardText = readClipboardText()

        if (clipboardText.isNotEmpty() && textEdit != null) {
            textEdit.setText(clipboardText)
        }
    }

    private fun onPasteText(textEdit: EditText?, view: View) {
        val clipboardText = readClipboardText()

        if (clipboardText.isNotEmpty() && textEdit != null) {
            textEdit.setText(clipboardText)
        }
    }

    /**
     * Returns "" when there is no context, no clipboard service or no primary clip. Only the first
     * clip item is read.
     */
    private fun readClipboardText(): String {
        val clipboardManager =
            context?.getSystemService(
                Context.CLIPBOARD_SERVICE,
            ) as ClipboardManager?

        val clipData = clipboardManager?.primaryClip ?: return ""
        val item = clipData.getItemAt(0) ?: return ""

        return item.text?.toString().orEmpty()
    }

    private fun onDismissAction(view: View) {
        presenter?.close()
    }

    private fun onDismissAction2(view: View) {
        presenter?.close()
    }

    private fun onDismissAction3(view: View) {
        presenter?.close()
    }

    private fun onCancelClicked(view: View) {
        presenter?.close()
    }

    private fun onCancelClicked2(view: View) {
        presenter?.close()
    }

    private fun onCloseClicked(view: View) {
        presenter?.close()
    }

    private fun onCloseClicked2(view: View) {
        presenter?.close()
    }

    private fun onCancelAction(view: View) {
        presenter?.close()
    }

    private fun onEnableSpotFuturesClicked(
        infoItem: CTMECopierInfoItem,
        updateRequest: CTMEUpdateCopierInfoRequest,
        button: Button?,
        item: CopierViewData,
        view: View,
    ) {
        // Spot and futures copying are set as opposites. Both change types are recorded because
        // both flags move on every toggle.
        infoItem.enableSpotFutures = true
        infoItem.futuresEnabled = false
        updateRequest.add(CTMEUpdateCopierInfoType.COPY_SPOT_ENABLED)
        updateRequest.add(CTMEUpdateCopierInfoType.COPY_FUTURES_ENABLED)

        styleActionButton(button)
        bindCopierItem(item)
    }

    private fun onDisableSpotFuturesClicked(
        infoItem: CTMECopierInfoItem,
        updateRequest: CTMEUpdateCopierInfoRequest,
        button: Button?,
        item: CopierViewData,
        view: View,
    ) {
        // This is the mirror of onEnableSpotFuturesClicked, with both flags flipped the other way
        // and both recorded.
        infoItem.enableSpotFutures = false
        infoItem.futuresEnabled = true
        updateRequest.add(CTMEUpdateCopierInfoType.COPY_SPOT_ENABLED)
        updateRequest.add(CTMEUpdateCopierInfoType.COPY_FUTURES_ENABLED)

        styleActionButton(button)
        bindCopierItem(item)
    }

    private fun expandBottomSheet(dialog: DialogInterface) {
        val bottomSheet =
            (dialog as BottomSheetDialog).findViewById<FrameLayout>(
                com.profittrading.forbitget.R.id.design_bottom_sheet,
            )

        if (bottomSheet != null) {
            // Opens the sheet fully instead of at its peek height. If the sheet container is not
            // found, nothing changes.
            BottomSheetBehavior.from(bottomSheet).state =
                BottomSheetBehavior.STATE_EXPANDED
        }
    }

    private fun performCheckClick(checkBox: AppCompatCheckBox?, view: View) {
        if (checkBox != null) {
            // performClick toggles the box and fires its listener, so a tap on the surrounding
            // view acts like a tap on the box.
            checkBox.performClick()
        }
    }

    private fun onEditorActionSubmit(
        callback: () -> Unit,
        editText: TextView,
        actionId: Int,
        event: KeyEvent?,
    ): Boolean {
        // Only the Done action triggers the callback. Other IME actions and key events are
        // ignored.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            callback()
        }

        // Returning false leaves the action unconsumed, so the default IME handling still runs
        // after the callback.
        return false
    }

    private fun onItemDetailClicked(item: CopierViewData, view: View) {
        presenter?.showItemDetail(item.id)
    }

    private fun onCopierSelected(item: CopierViewData, view: View) {
        presenter?.selectCopier(item.id)
    }

    override fun showLoading(loadingText: String?) {
        // loadingText is not used. The overlay is always shown without a message.
        LoadingOverlay.show(binding.loadingView.containerView)
    }

    override fun showError(title: String, description: String) {
        // Errors appear only inside the topmost open sheet. With no sheet open, this call shows
        // nothing.
        if (openDialogs.isNotEmpty()) {
            val dialog: AppCompatDialog = openDialogs.last()
            val errorContainer = dialog.findViewById<View>(R.id.bottomSheetErrorView)
            val errorTitle = dialog.findViewById<TextView>(R.id.errorTitleLabel)
            val errorDescription = dialog.findViewById<TextView>(R.id.errorDescriptionLabel)

            // A sheet whose layout lacks the error views skips those updates through the safe
            // calls.
            errorContainer?.visibility = View.VISIBLE
            errorTitle?.text = title
            errorDescription?.text = description
        }
    }
}
