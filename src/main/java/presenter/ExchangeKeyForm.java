package presenter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import org.json.JSONException;
import org.json.JSONObject;

import app.orders.OrdersInteractor;
import app.response.CancelOrderCallback;

/**
 * The exchange key form both wallet screens open from their connect prompt (WalletPresenter and WalletRDPresenter),
 * on the copy-trading credentials view: API key, secret and passphrase, each with its paste button (its controls
 * for the copy-trading sheets alone are hidden). Saving hands them as a credentials text to
 * OrdersInteractor.cancelOrder, the key check of OrdersRepository.validateCredentials: the exchange's refusal is
 * shown in the form and nothing is stored; an accepted key is stored for the selected account and trading mode (and
 * the key status of each market after it), the form closes and the screen reloads.
 */
public class ExchangeKeyForm {

    private final Context context;
    private final OrdersInteractor ordersInteractor;
    private final Runnable onConnected;

    public ExchangeKeyForm(Context context, OrdersInteractor ordersInteractor, Runnable onConnected) {
        this.context = context;
        this.ordersInteractor = ordersInteractor;
        this.onConnected = onConnected;
    }

    public void show() {
        final BottomSheetDialog dialog = new BottomSheetDialog(context, R.style.ModalBottomSheetDialog);
        dialog.setContentView(R.layout.sc_check_credentials_view);
        ((TextView) dialog.findViewById(R.id.titleLabel)).setText(R.string.configure_api_keys);
        for (int id : new int[]{R.id.apiStatusContainer, R.id.tutorialButton, R.id.scanQRContainer, R.id.restrictedIPContainer, R.id.chooseAPIContainer}) {
            dialog.findViewById(id).setVisibility(View.GONE);
        }
        final EditText apiKey = dialog.findViewById(R.id.apiKeyTextField);
        final EditText apiSecret = dialog.findViewById(R.id.apiSecretTextField);
        final EditText passphrase = dialog.findViewById(R.id.apiPassphraseTextField);
        paste(dialog.findViewById(R.id.apiKeyPasteButton), apiKey);
        paste(dialog.findViewById(R.id.apiSecretPasteButton), apiSecret);
        paste(dialog.findViewById(R.id.apiPassphrasePasteButton), passphrase);
        dialog.findViewById(R.id.closeButton).setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.cancelButton).setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.saveButton).setOnClickListener(v -> check(dialog,
                credentialsText(apiKey.getText().toString(), apiSecret.getText().toString(), passphrase.getText().toString())));
        dialog.show();
    }

    /** As the copy-trading key sheets: the clipboard's first item, when it has text, replaces the field's. */
    private void paste(View button, final EditText field) {
        button.setOnClickListener(v -> {
            ClipData clip = ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
            CharSequence text = clip != null ? clip.getItemAt(0).getText() : null;
            if (text != null && text.length() > 0) field.setText(text);
        });
    }

    /** The credentials text OrdersRepository's key parsers read. */
    public static String credentialsText(String apiKey, String apiSecret, String passphrase) {
        try {
            return new JSONObject().put("apiKey", apiKey).put("secretKey", apiSecret).put("passphrase", passphrase).toString();
        } catch (JSONException e) {
            return "";
        }
    }

    private void check(final BottomSheetDialog dialog, String credentials) {
        final View loading = dialog.findViewById(R.id.bottomSheetLoadingView);
        loading.setVisibility(View.VISIBLE);
        ordersInteractor.checkCredentials(credentials, new CancelOrderCallback() {
            @Override
            public void onResult(boolean success, GenericError error) {
                loading.setVisibility(View.GONE);
                if (success) {
                    dialog.dismiss();
                    onConnected.run();
                    return;
                }
                dialog.findViewById(R.id.apiStatusContainer).setVisibility(View.VISIBLE);
                ((TextView) dialog.findViewById(R.id.apiKeyGeneralStatus)).setText(R.string.not_valid_api_keys);
                ((TextView) dialog.findViewById(R.id.apiErrorMessage)).setText(error != null && error.getMessage() != null
                        ? error.getMessage() : context.getString(R.string.not_valid_api_keys));
            }

            @Override
            public void onResult(GenericError error) {
                onResult(false, error);
            }
        });
    }
}
