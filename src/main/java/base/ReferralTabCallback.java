package base;

/** A page of the profile's tabs that is told when it is shown or left. */
public abstract class ReferralTabCallback extends BaseFragment {

    public abstract void setTabHidden(boolean hidden);
}
