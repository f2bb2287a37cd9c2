package app.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;

/** The overlay that tells how an order sent through the broker went. */
public final class ViewUtils {

    private ViewUtils() {
    }

    public interface BrokerResultCallback {
        void onConfirm();

        void onCancel();
    }

    /**
     * Shows the result in the overlay {@code current}, or in a new one added to {@code container}
     * when there is none yet; returns the overlay.
     */
    public static ViewGroup showBrokerOrderInfo(BrokerTradeResult result, ViewGroup container, ViewGroup current,
                                                Context context, final BrokerResultCallback callback) {
        if (container == null || context == null) {
            return current;
        }
        ViewGroup overlay = current;
        if (overlay == null) {
            overlay = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.view_broker_order_info, container, false);
            container.addView(overlay);
        }
        int message = R.string.broker_order_failed;
        if (result != null && result.isCompleted()) {
            message = R.string.broker_order_completed;
        } else if (result != null && result.isRejected()) {
            message = R.string.broker_order_rejected;
        }
        ((TextView) overlay.findViewById(R.id.brokerOrderInfoMessage)).setText(message);
        ((ProgressBar) overlay.findViewById(R.id.brokerOrderInfoProgress)).setProgress(0);
        overlay.findViewById(R.id.brokerOrderInfoConfirm).setOnClickListener(v -> {
            if (callback != null) {
                callback.onConfirm();
            }
        });
        overlay.findViewById(R.id.brokerOrderInfoCancel).setOnClickListener(v -> {
            if (callback != null) {
                callback.onCancel();
            }
        });
        overlay.setVisibility(View.VISIBLE);
        return overlay;
    }

    /** Sets the overlay's progress bar (0-100). */
    public static void setOverlayProgress(ViewGroup overlay, int progress) {
        ProgressBar bar = overlay.findViewById(R.id.brokerOrderInfoProgress);
        if (bar != null) {
            bar.setProgress(progress);
        }
    }

    /** Hides the overlay; it stays in its container to be shown again. */
    public static void hideOverlayView(ViewGroup overlay) {
        overlay.setVisibility(View.GONE);
    }
}
