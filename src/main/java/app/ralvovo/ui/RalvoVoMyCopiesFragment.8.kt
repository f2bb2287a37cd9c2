package app.ralvovo.ui

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import app.util.FormatUtils
import app.util.StringResources
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.databinding.FragmentRalvoVoMeMyCopiesBinding
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMEUserItem
import com.zalvelio.forbittrex.modules.ralvovo.presentation.presenter.RalvoVoMEMyCopiesPresenter
import dagger.hilt.android.AndroidEntryPoint
import viewdata.CopierViewData

/**
 * Renders a master's or copier's stats in bottom sheets on behalf of
 * RalvoVoMEMyCopiesPresenter.
 */
@AndroidEntryPoint
class RalvoVoMyCopiesFragment : BaseFragment(), RalvoVoMEMyCopiesPresenter.CopierInfoView {

    private var binding: FragmentRalvoVoMeMyCopiesBinding? = null
    private var sheetDialog: BottomSheetDialog? = null
    private var secondSheetDialog: BottomSheetDialog? = null
    private var searchUserDialog: BottomSheetDialog? = null
    // Every dialog shown by this fragment.
    private var openDialogs = ArrayList<Dialog>()

    // Shows a master's stats for the given trading mode in a bottom sheet.
    override fun showUserInfoDialog(ctmeUserItem: CTMEUserItem, tradingMode: String) {
        // Views are looked up on the dialog after setContentView, and findViewById returns null
        // for an id missing from that layout, which is why every view below is used through a safe
        // call.
        val dialog = BottomSheetDialog(requireHostContext(), R.style.ModalBottomSheetDialog)
        dialog.setContentView(R.layout.ctme_search_user_view)
        dialog.setOnDismissListener { onFirstSheetDismissed(it) }
        val cardContainer = dialog.findViewById<CardView>(R.id.cardContainer)
        val rankingIndex = dialog.findViewById<TextView>(R.id.rankingIndex)
        val masterAccountImage = dialog.findViewById<ImageView>(R.id.masterAccountImage)
        val alias = dialog.findViewById<TextView>(R.id.alias)
        val k5LabelValue = dialog.findViewById<TextView>(R.id.k5LabelValue)
        val titleLabel = dialog.findViewById<TextView>(R.id.titleLabel)
        val openUserButton = dialog.findViewById<ImageView>(R.id.auxButton)
        val closeButton = dialog.findViewById<ImageView>(R.id.closeButton)
        val searchContainerView = dialog.findViewById<ViewGroup>(R.id.searchContainer)
        val searchInput = dialog.findViewById<EditText>(R.id.searchFilter)
        val searchButton = dialog.findViewById<ViewGroup>(R.id.searchButton)
        val clearIcon = dialog.findViewById<ImageView>(R.id.clearIcon)
        val userContainerView = dialog.findViewById<View>(R.id.userContainerView)
        val userBoxContainerView = dialog.findViewById<View>(R.id.tradingModeContainer)
        val premiumMasterView = dialog.findViewById<TextView>(R.id.premiumMasterView)
        val nROEValue = dialog.findViewById<TextView>(R.id.nROEValue)
        val nProfitValue = dialog.findViewById<TextView>(R.id.nProfitValue)
        val openProfitValue = dialog.findViewById<TextView>(R.id.openProfitValue)
        val winRateValue = dialog.findViewById<TextView>(R.id.winRateValue)
        val seeOrdersButton = dialog.findViewById<RelativeLayout>(R.id.seeOrdersButton)
        val seePositionsButton = dialog.findViewById<RelativeLayout>(R.id.seePositionsButton)
        val copyUserButton = dialog.findViewById<TextView?>(R.id.copyUserButton)
        val copyMasterUserButton = dialog.findViewById<Button>(R.id.copyMasterUserButton)
        val notFoundContainerView = dialog.findViewById<View>(R.id.notFoundContainerView)
        val notFoundText = dialog.findViewById<TextView>(R.id.notFoundText)

        // Close and clear get the same handlers as in the search sheet. Orders and positions are
        // wired to onSyncClicked and onExportClicked.
        closeButton?.setOnClickListener(::onDismissClicked)

        clearIcon?.setOnClickListener {
            clearInputText(searchInput, it)
        }

        // The title combines a localized label with the master's name, for example "<master
        // label>: <name>".
        titleLabel?.text = StringResources.getString(R.string.master)+": ${ctmeUserItem.master().name()}"
        notFoundText?.text = StringResources.getString(R.string.user_not_found)
        searchContainerView?.visibility = View.GONE
        userBoxContainerView?.visibility = View.GONE
        premiumMasterView?.visibility = View.GONE
        userContainerView?.visibility = View.GONE
        notFoundContainerView?.visibility = View.VISIBLE
        // INVISIBLE rather than GONE keeps the button's space in the layout while hiding it.
        copyUserButton?.visibility = View.INVISIBLE
        copyMasterUserButton?.visibility = View.GONE
        // The stats are used without a null check, so statsFor must return a value for every
        // tradingMode passed in.
        val ctmeLiteUserStatsItem = ctmeUserItem.statsFor(tradingMode)
        // This overrides the not-found state set just above, so the sheet always ends with the
        // user container shown and the not-found container hidden.
        userContainerView?.visibility = View.VISIBLE
        notFoundContainerView?.visibility = View.GONE
        seeOrdersButton?.setOnClickListener(::onSyncClicked)
        seePositionsButton?.setOnClickListener(::onExportClicked)

        if(ctmeLiteUserStatsItem.isPremium()) {
            premiumMasterView?.background = ContextCompat.getDrawable(requireHostContext(), R.drawable.rounded_yellow_midlight_button)
            premiumMasterView?.text = StringResources.getString(R.string.premium)
            // The premium stroke is drawn as the card's foreground, and the else branch sets it
            // back to null.
            cardContainer?.foreground = ContextCompat.getDrawable(requireHostContext(), R.drawable.rounded_stroke_background_9)
        } else {
            premiumMasterView?.background = ContextCompat.getDrawable(requireHostContext(), R.drawable.rounded_positive_midlight_button)
            premiumMasterView?.text = StringResources.getString(R.string.free_copy)
            cardContainer?.foreground = null
        }
        rankingIndex?.visibility = View.GONE
        masterAccountImage?.visibility = View.VISIBLE
        alias?.text = ctmeLiteUserStatsItem.alias()
        k5LabelValue?.text = ctmeLiteUserStatsItem.k5Value()
        val nROE = ctmeLiteUserStatsItem.nRoe()
        // Zero gets neither a "+" prefix nor a signed colour; it falls through to textPrimaryColor
        // below. The same rule applies to nProfit and openProfit.
        val nROEPrefix = if (nROE > 0) "+" else ""
        when {
            nROE > 0 -> nROEValue?.setTextColor(
                FormatUtils.resolveThemeColor(
                    requireHostContext(),
                    R.attr.positiveGreen
                )
            )
            nROE < 0 -> nROEValue?.setTextColor(
                FormatUtils.resolveThemeColor(
                    requireHostContext(),
                    R.attr.negativeRed
                )
            )
            else -> nROEValue?.setTextColor(
                FormatUtils.resolveThemeColor(
                    requireHostContext(),
                    R.attr.textPrimaryColor
                )
            )
        }
        // nRoe is scaled by 100 before formatting, so a value of 0.125 is passed to formatPercent
        // as 12.5. Only strictly positive values get the "+" prefix.
        val nROEF = nROEPrefix + FormatUtils.formatPercent(nROE * 100.0)
        nROEValue?.text = nROEF

        val nProfit = ctmeLiteUserStatsItem.nProfit()
        val nProfitPrefix = if (nProfit > 0) "+" else ""
        when {
            nProfit > 0 -> nProfitValue?.setTextColor(
                FormatUtils.resolveThemeColor(
                    requireHostContext(),
                    R.attr.positiveGreen
                )
            )
            nProfit < 0 -> nProfitValue?.setTextColor(
                FormatUtils.resolveThemeColor(
                    requireHostContext(),
                    R.attr.negativeRed
                )
            )
            else -> nProfitValue?.setTextColor(
                FormatUtils.resolveThemeColor(
                    requireHostContext(),
                    R.attr.textPrimaryColor
                )
            )
        }
        // The " USDT" suffix is appended whatever the value, including zero.
        val nProfitF = nProfitPrefix + FormatUtils.formatSmartDecimals(nProfit) + " USDT"
        nProfitValue?.text = nProfitF

        val openProfit = ctmeLiteUserStatsItem.openProfit()
        val openProfitPrefix = if (openProfit > 0) "+" else ""
        when {
            openProfit > 0 -> openProfitValue?.setTextColor(
                FormatUtils.resolveThemeColor(
                    requireHostContext(),
                    R.attr.positiveGreen
                )
            )
            openProfit < 0 -> openProfitValue?.setTextColor(
                FormatUtils.resolveThemeColor(
                    requireHostContext(),
                    R.attr.negativeRed
                )
            )
            else -> openProfitValue?.setTextColor(
                FormatUtils.resolveThemeColor(
                    requireHostContext(),
                    R.attr.textPrimaryColor
                )
            )
        }
        val openProfitF = openProfitPrefix + FormatUtils.formatSmartDecimals(openProfit) + " USDT"
        openProfitValue?.text = openProfitF

        val leverage = ctmeLiteUserStatsItem.leverage().toString()
        // Win rate is scaled the same way and followed by the leverage in parentheses. For
        // example, a winRate of 0.6 and a leverage of 10 give formatPercent(60.0) + " (10)".
        val winRateF = FormatUtils.formatPercent(ctmeLiteUserStatsItem.winRate() * 100.0) + " ($leverage)"
        winRateValue?.text = winRateF
        dialog.show()
        // The dialog is recorded only after show(). Each call adds a new entry, so repeated calls
        // leave one entry per sheet shown.
        this.openDialogs.add(dialog)
    }

    /**
     * Works only on searchUserDialog; when that is null every lookup below is null, so the whole
     * update silently does nothing.
     */
    override fun updateUserDialog(copierViewData: CopierViewData) {
        val searchUserDialogView = searchUserDialog
        val userContainerView = searchUserDialogView?.findViewById<ViewGroup>(R.id.userContainerView)
        val notFoundContainerView = searchUserDialogView?.findViewById<ViewGroup>(R.id.notFoundContainerView)
        val searchContainerView = searchUserDialogView?.findViewById<ViewGroup>(R.id.searchContainer)
        val cardContainer = searchUserDialogView?.findViewById<CardView>(R.id.cardContainer)
        val rankingIndex = searchUserDialogView?.findViewById<TextView>(R.id.rankingIndex)
        val alias = searchUserDialogView?.findViewById<TextView>(R.id.alias)
        val k5LabelValue = searchUserDialogView?.findViewById<TextView>(R.id.k5LabelValue)
        val premiumMasterView = searchUserDialogView?.findViewById<TextView>(R.id.premiumMasterView)
        val copyUserButton = searchUserDialogView?.findViewById<TextView?>(R.id.copyUserButton)
        val copyMasterUserButton = searchUserDialogView?.findViewById<Button>(R.id.copyMasterUserButton)
        val nROEValue = searchUserDialogView?.findViewById<TextView>(R.id.nROEValue)
        val nProfitValue = searchUserDialogView?.findViewById<TextView>(R.id.nProfitValue)
        val openProfitValue = searchUserDialogView?.findViewById<TextView>(R.id.openProfitValue)
        val winRateValue = searchUserDialogView?.findViewById<TextView>(R.id.winRateValue)
        val seeOrdersButton = searchUserDialogView?.findViewById<RelativeLayout>(R.id.seeOrdersButton)
        val seePositionsButton = searchUserDialogView?.findViewById<RelativeLayout>(R.id.seePositionsButton)

        val ctmeLiteUserStatsItem = copierViewData.userStats()

        // Null stats switch the sheet to its not-found state. The copy buttons and other fields
        // keep whatever a previous update left in them.
        if(ctmeLiteUserStatsItem != null) {

            // Both containers are set explicitly because the same dialog is reused across updates,
            // and an earlier call may have left it in the not-found state.
            userContainerView?.visibility = View.VISIBLE
            notFoundContainerView?.visibility = View.GONE

            // The copy buttons are shown only when copying is enabled. GONE removes them from the
            // layout, unlike the INVISIBLE used when the sheet first opens.
            if(copierViewData.isCopyEnabled()) {
                copyUserButton?.visibility = View.VISIBLE
                copyMasterUserButton?.visibility = View.VISIBLE
            } else {
                copyUserButton?.visibility = View.GONE
                copyMasterUserButton?.visibility = View.GONE
            }

            // Click listeners are attached even when the buttons are hidden. They only fire once
            // the buttons become visible.
            copyUserButton?.setOnClickListener(::onCopyUserClicked)
            copyMasterUserButton?.setOnClickListener(::onResumeClicked)

            seeOrdersButton?.setOnClickListener(::onReloadClicked)
            seePositionsButton?.setOnClickListener(::onRetryClicked2)

            // This styling must match the premium branch in showUserInfoDialog so that both sheets
            // render a master the same way.
            if(ctmeLiteUserStatsItem.isPremium()) {
                premiumMasterView?.background = ContextCompat.getDrawable(requireHostContext(), R.drawable.rounded_yellow_midlight_button)
                premiumMasterView?.text = StringResources.getString(R.string.premium)
                cardContainer?.foreground = ContextCompat.getDrawable(requireHostContext(), R.drawable.rounded_stroke_background_9)
            } else {
                premiumMasterView?.background = ContextCompat.getDrawable(requireHostContext(), R.drawable.rounded_positive_midlight_button)
                premiumMasterView?.text = StringResources.getString(R.string.free_copy)
                // Clearing the foreground matters here because the card is reused. Without it, a
                // premium stroke from an earlier update would stay on a free master.
                cardContainer?.foreground = null
            }
            // The ranking index is hidden in both sheets, so no position number is shown for the
            // user.
            rankingIndex?.visibility = View.GONE
            alias?.text = ctmeLiteUserStatsItem.alias()
            k5LabelValue?.text = ctmeLiteUserStatsItem.k5Value()

            val nROE = ctmeLiteUserStatsItem.nRoe()
            val nROEPrefix = if (nROE > 0) "+" else ""
            when {
                nROE > 0 -> nROEValue?.setTextColor(
                    FormatUtils.resolveThemeColor(
                        requireHostContext(),
                        R.attr.positiveGreen
                    )
                )
                nROE < 0 -> nROEValue?.setTextColor(
                    FormatUtils.resolveThemeColor(
                        requireHostContext(),
                        R.attr.negativeRed
                    )
                )
                else -> nROEValue?.setTextColor(
                    FormatUtils.resolveThemeColor(
                        requireHostContext(),
                        R.attr.textPrimaryColor
                    )
                )
            }
            val nROEF = nROEPrefix + FormatUtils.formatPercent(nROE * 100.0)
            nROEValue?.text = nROEF
            val nProfit = ctmeLiteUserStatsItem.nProfit()
            val nProfitPrefix = if (nProfit > 0) "+" else ""
            when {
                nProfit > 0 -> nProfitValue?.setTextColor(
                    FormatUtils.resolveThemeColor(
                        requireHostContext(),
                        R.attr.positiveGreen
                    )
                )
                nProfit < 0 -> nProfitValue?.setTextColor(
                    FormatUtils.resolveThemeColor(
                        requireHostContext(),
                        R.attr.negativeRed
                    )
                )
                else -> nProfitValue?.setTextColor(
                    FormatUtils.resolveThemeColor(
                        requireHostContext(),
                        R.attr.textPrimaryColor
                    )
                )
            }
            val nProfitF = nProfitPrefix + FormatUtils.formatSmartDecimals(nProfit) + " USDT"
            nProfitValue?.text = nProfitF
            val openProfit = ctmeLiteUserStatsItem.openProfit()
            val openProfitPrefix = if (openProfit > 0) "+" else ""
            when {
                openProfit > 0 -> openProfitValue?.setTextColor(
                    FormatUtils.resolveThemeColor(
                        requireHostContext(),
                        R.attr.positiveGreen
                    )
                )
                openProfit < 0 -> openProfitValue?.setTextColor(
                    FormatUtils.resolveThemeColor(
                        requireHostContext(),
                        R.attr.negativeRed
                    )
                )
                else -> openProfitValue?.setTextColor(
                    FormatUtils.resolveThemeColor(
                        requireHostContext(),
                        R.attr.textPrimaryColor
                    )
                )
            }
            val openProfitF =
                openProfitPrefix + FormatUtils.formatSmartDecimals(openProfit) + " USDT"
            openProfitValue?.text = openProfitF
            val leverage = ctmeLiteUserStatsItem.leverage().toString()
            val winRateF =
                FormatUtils.formatPercent(ctmeLiteUserStatsItem.winRate() * 100.0) + " ($leverage)"
            winRateValue?.text = winRateF
        } else {
            userContainerView?.visibility = View.GONE
            notFoundContainerView?.visibility = View.VISIBLE
        }
    }

}
