package base;

/** A screen that may consume the Back button itself. */
public interface BackPressFragment {

    /** @return true when the press was handled and must not close the screen */
    boolean handleBackPressed();
}
