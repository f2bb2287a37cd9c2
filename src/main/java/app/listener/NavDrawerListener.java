/*
 * Declares navigation drawer callbacks for item select, open and remove, each carrying a
 * KTNavDrawerInfoItem, plus section toggling, panel visibility and state, logout and back. The
 * method getContentFragment is the only one returning a value, an androidx Fragment that the
 * implementer supplies.
 */
package app.listener;

import androidx.fragment.app.Fragment;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTNavDrawerInfoItem;

public interface NavDrawerListener {
    void onItemSelected(KTNavDrawerInfoItem item);
    void onItemOpened(KTNavDrawerInfoItem item);
    void onToggleSection(String section, boolean expanded);
    void onLogout();
    void onNavigateBack();
    void onPanelShown();
    void onPanelHidden();
    Fragment getContentFragment();
    void onStateChanged(boolean isExpanded, boolean isForced);
    void onItemRemoved(KTNavDrawerInfoItem item);
    void setLoading(boolean show);
}
