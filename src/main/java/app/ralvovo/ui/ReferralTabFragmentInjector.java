package app.ralvovo.ui;

import dagger.hilt.EntryPoint;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.FragmentComponent;

import rewards.ReferralRDFragment;

/** Hilt's injector for the referral page, which BaseHiltFragmentAlt calls on attach. */
@EntryPoint
@InstallIn(FragmentComponent.class)
public interface ReferralTabFragmentInjector {
    void injectReferralTabFragment(ReferralRDFragment fragment);
}
