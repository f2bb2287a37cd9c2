package navigation;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;

import host.PositionHost;

/** Opens the screens and pages the presenters lead to. */
public final class NavigationHelper {

    private NavigationHelper() {
    }

    /**
     * Opens the help of a screen in a dialog: topic 9 is signal copy trading, 7 copying masters, 6 a master with
     * copier accounts; extra, when not empty, is added below the topic's text.
     */
    public static void openDialog(Activity activity, int topic, String extra) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        int textId = topic == 9 ? com.zalvelio.forbittrex.R.string.help_signal_copy_trading
                : topic == 7 ? com.zalvelio.forbittrex.R.string.help_copy_trading_me
                : topic == 6 ? com.zalvelio.forbittrex.R.string.help_copy_trading_bk : com.zalvelio.forbittrex.R.string.generic_error;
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

    /**
     * Opens a position's market (symbol, of broker) in the app: the app's main screen, which leads to
     * the market's screens, with the market named in the intent.
     */
    public static void openPositionInApp(PositionHost host, String broker, String symbol) {
        openPositionInExchange(host, broker, symbol, null);
    }

    /** As openPositionInApp, in the given exchange (trading mode). */
    public static void openPositionInExchange(PositionHost host, String broker, String symbol, String exchange) {
        if (!(host instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) host;
        Intent intent = new Intent(activity, MainRDActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("symbol", symbol)
                .putExtra("broker", broker);
        if (exchange != null) {
            intent.putExtra("exchange", exchange);
        }
        activity.startActivity(intent);
    }

    /** Opens the positions (the app's main screen) from a host that is not it; the position was stored before. */
    public static void openPositionList(PositionHost host) {
        if (!(host instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) host;
        activity.startActivity(new Intent(activity, MainRDActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }
}
