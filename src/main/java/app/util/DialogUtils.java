/*
 * Builds and immediately shows material-dialogs dialogs with the Android OK and Cancel labels.
 * Each method returns the shown dialog so the caller can dismiss it. Only the callback form of the
 * message dialog blocks Back and outside taps.
 */
package app.util;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

/** The app's message and confirmation dialogs (material-dialogs). */
public final class DialogUtils {

    /**
     * Static helpers only; there are no instances.
     */
    private DialogUtils() {
    }

    /** A message with an OK button; {@code cancelable} lets a tap outside or Back close it. */
    public static MaterialDialog showMessageDialog(Context context, String title, String message, boolean cancelable) {
        // show() both builds and displays the dialog, so the result is already on screen.
        return new MaterialDialog.Builder(context)
                .title(title)
                .content(message)
                .positiveText(android.R.string.ok)
                .cancelable(cancelable)
                .show();
    }

    /** A message whose OK button runs {@code onOk}. */
    public static MaterialDialog showMessageDialog(Context context, String title, String message,
                                                   MaterialDialog.SingleButtonCallback onOk) {
        // Not cancelable, so neither Back nor an outside tap can close the dialog without onOk
        // running.
        return new MaterialDialog.Builder(context)
                .title(title)
                .content(message)
                .positiveText(android.R.string.ok)
                .onPositive(onOk)
                .cancelable(false)
                .show();
    }

    /** Asks to confirm; only the OK button runs {@code onPositive}. */
    public static MaterialDialog showConfirmDialog(Context context, String title, String message,
                                                   MaterialDialog.SingleButtonCallback onPositive) {
        // A null negative callback means Cancel only closes the dialog.
        return showConfirmDialog(context, title, message, onPositive, null);
    }

    public static MaterialDialog showConfirmDialog(Context context, String title, String message,
                                                   MaterialDialog.SingleButtonCallback onPositive,
                                                   MaterialDialog.SingleButtonCallback onNegative) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title(title)
                .content(message)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive(onPositive);
        // Registered only when given, so the Cancel button still closes the dialog with no extra
        // action.
        if (onNegative != null) {
            builder.onNegative(onNegative);
        }
        return builder.show();
    }
}
