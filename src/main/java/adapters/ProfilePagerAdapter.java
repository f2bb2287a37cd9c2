/*
 * Supplies the profile's pages to a ViewPager in one of two layouts, chosen at construction by
 * showReferralOption: six pages with trading points and referral, or four without them. getCount
 * and getPageTitle read the title array of that layout. getItem maps a position onto the six-page
 * order and builds a new fragment there, handing the surveys and announcements pages their
 * constructor flags. The FragmentStatePagerAdapter base keeps and restores the fragments it has
 * created.
 */
package adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;
import com.zalvelio.forbittrex.modules.store.presentation.ui.fragment.AnnouncementsRDFragment;
import com.zalvelio.forbittrex.modules.store.presentation.ui.fragment.OtherAppsRDFragment;
import com.zalvelio.forbittrex.modules.store.presentation.ui.fragment.SurveysRDFragment;

import rewards.ReferralRDFragment;
import rewards.TradingPointsRDFragment;
import store.StoreRDFragment;

/**
 * Pages of the profile. With the referral option: store, trading points, referral, other apps,
 * surveys, announcements. Without it: store, other apps, surveys, announcements. instantiateItem
 * returns the page the adapter already holds at a position, or creates it.
 */
public class ProfilePagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Same order as the cases in getItem; if this array and that switch fall out of step, a tab's
     * title and its page disagree.
     */
    private static final int[] TITLES_WITH_REFERRAL = {R.string.profile_tab_store, R.string.profile_tab_trading_points,
            R.string.profile_tab_referral, R.string.profile_tab_other_apps, R.string.profile_tab_surveys,
            R.string.profile_tab_announcements};
    /**
     * Position 0 here maps to store and positions 1 to 3 to pages 3 to 5 of the six, matching
     * these titles.
     */
    private static final int[] TITLES = {R.string.profile_tab_store, R.string.profile_tab_other_apps,
            R.string.profile_tab_surveys, R.string.profile_tab_announcements};

    private final MainRDActivity activity;
    private final boolean showReferralOption;
    private final boolean showEnterAnnouncementsData;
    private final boolean showEnterNewSurveysOption;

    public ProfilePagerAdapter(FragmentManager fragmentManager, MainRDActivity activity, boolean showReferralOption,
                               boolean showEnterAnnouncementsData, boolean showEnterNewSurveysOption) {
        // With this behaviour, only the page on screen is moved to resumed; the other pages the
        // adapter holds stay started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.activity = activity;
        this.showReferralOption = showReferralOption;
        this.showEnterAnnouncementsData = showEnterAnnouncementsData;
        this.showEnterNewSurveysOption = showEnterNewSurveysOption;
    }

    @Override
    public Fragment getItem(int position) {
        // Without the referral option, positions 1 to 3 are the last three pages of the six.
        int page = showReferralOption || position == 0 ? position : position + 2;
        switch (page) {
            case 0:
                return new StoreRDFragment();
            case 1:
                return new TradingPointsRDFragment();
            case 2:
                return new ReferralRDFragment();
            case 3:
                return new OtherAppsRDFragment();
            case 4:
                return SurveysRDFragment.newInstance(showEnterNewSurveysOption);
            // Page 5 and any higher value give announcements.
            default:
                return AnnouncementsRDFragment.newInstance(showEnterAnnouncementsData);
        }
    }

    @Override
    public int getCount() {
        // Either 6 or 4; the pager asks getItem and getPageTitle only for positions below this
        // count.
        return showReferralOption ? TITLES_WITH_REFERRAL.length : TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The title is resolved from the activity on each call, so it follows the resources
        // current at that time.
        return activity.getString(showReferralOption ? TITLES_WITH_REFERRAL[position] : TITLES[position]);
    }
}
