package navigation;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/** Opens the screens and pages the presenters lead to. */
public final class NavigationHelper {

    private NavigationHelper() {
    }

    /**
     * Opens the help of a screen in a dialog: topic 9 is signal copy trading; extra, when not
     * empty, is added below the topic's text.
     */
    public static void openDialog(Activity activity, int topic, String extra) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        int textId = topic == 9 ? com.zalvelio.forbittrex.R.string.help_signal_copy_trading : com.zalvelio.forbittrex.R.string.generic_error;
        String text = activity.getString(textId) + (extra == null || extra.isEmpty() ? "" : "\n\n" + extra);
        new android.app.AlertDialog.Builder(activity).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
    }

    /** Opens a web page in the browser; nothing happens without an activity or a browser. */
    public static void openUrl(Activity activity, String url) {
        if (activity == null || url == null) {
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
