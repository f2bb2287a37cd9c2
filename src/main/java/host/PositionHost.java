package host;

import androidx.fragment.app.FragmentManager;

/**
 * The screen that hosts the close-position panel (MainRDActivity): it shows the panel's messages
 * and lends its fragment manager for the panel's dialogs.
 */
public interface PositionHost {
    void showMessage(String message);

    FragmentManager getSupportFragmentManager();
}
