/*
 * Handles WebView certificate errors by asking the user in a Yes/No dialog instead of deciding
 * automatically. Yes records the acceptance in AppSettings and lets the page load continue, while
 * No cancels it. Subclasses inherit this handling, and the dialog is built on the Context given to
 * the constructor.
 */
package app.security;

import android.content.Context;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import settings.AppSettings;

public abstract class SslWarningClient extends WebViewClient  {

    /**
     * Shared by the dialog builder and by the AppSettings lookup in the Yes handler.
     */
    Context context;

    public SslWarningClient(Context c) {
        super();
        context = c;
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler errorHandler, SslError e) {
        // An exception while building or showing the dialog is swallowed, so the error handler
        // then gets neither proceed nor cancel.
        try {
            // Ask the user for every invalid certificate
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("Web certificate is not valid, do you want to continue?");
                builder.setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // The acceptance is recorded before proceed(), so if recording
                                    // throws, the empty catch skips proceed and the load stays
                                    // pending.
                                    AppSettings.getInstance(context).acceptInvalidCertificate();
                                    if (errorHandler != null) {
                                        errorHandler.proceed();
                                    }
                                } catch (Exception e1)
                                {}
                            }
                        });
                builder.setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (errorHandler != null) {
                                    // Cancelling stops the load that raised the certificate error.
                                    errorHandler.cancel();
                                }
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        } catch (Exception ez) {}
    }
}
