package app.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.zalvelio.forbittrex.R;

/**
 * The futures help dialogs: show(fragmentManager, title, tag, extra) opens the futures explanation
 * under the given tag; a null title gives the default one, and extra, when not empty, is added
 * below the text.
 */
public final class FuturesDialogs {
    public static final FuturesDialogs instance = new FuturesDialogs();

    private FuturesDialogs() {
    }

    public void show(FragmentManager fragmentManager, String title, String tag, String extra) {
        if (fragmentManager == null || fragmentManager.isStateSaved()) {
            return;
        }
        InfoDialog dialog = new InfoDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("extra", extra);
        dialog.setArguments(args);
        dialog.show(fragmentManager, tag);
    }

    /** The dialog itself (a public class with no arguments, so the fragment manager can recreate it). */
    public static class InfoDialog extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = requireArguments();
            String title = args.getString("title");
            String extra = args.getString("extra");
            String text = getString(R.string.futures_info_text) + (extra == null || extra.isEmpty() ? "" : "\n\n" + extra);
            return new AlertDialog.Builder(requireContext())
                    .setTitle(title != null ? title : getString(R.string.futures_info_title))
                    .setMessage(text)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
    }
}
