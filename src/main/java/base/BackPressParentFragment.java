package base;

/** A screen holding child screens that get the Back button first. */
public interface BackPressParentFragment {

    /** @return true when the press was handled (by this screen or one of its children) */
    boolean handleBackPressed();
}
