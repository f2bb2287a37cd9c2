/*
 * Builds the referral tab from the shared tab page layout with its own title. It reports the page
 * as seen to ProfilePresenter each time setTabHidden says the tab is visible, not when the view is
 * created.
 */
package rewards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvelio.forbittrex.R;

import app.ralvovo.ui.BaseHiltFragmentAlt;
import presenters.ProfilePresenter;

/** Referral page of the profile: a plain page with its title; showing it clears its badge. */
public class ReferralRDFragment extends BaseHiltFragmentAlt {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_tab_page_rd);
        ((TextView) rootView.findViewById(R.id.pageTitle)).setText(R.string.profile_tab_referral);
        return rootView;
    }

    @Override
    public void setTabHidden(boolean hidden) {
        // Only the reveal counts; hiding the tab records nothing.
        if (!hidden) {
            ProfilePresenter.markSeen(ProfilePresenter.PAGE_REFERRAL);
        }
    }
}
