package billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The store stand-in answers unpaid: no purchases, and a purchase flow that ends without one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StoreStandInTest {

    @Test
    public void storeAnswersUnpaid() {
        final List<Object> flowOutcome = new ArrayList<>();
        final List<Purchase> owned = new ArrayList<>();
        BillingClient client = BillingClient.newBuilder(RuntimeEnvironment.getApplication())
                .setListener((result, purchases) -> {
                    flowOutcome.add(result.getResponseCode());
                    flowOutcome.add(purchases);
                })
                .enablePendingPurchases().build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {}

            @Override
            public void onBillingServiceDisconnected() {}
        });

        client.queryPurchasesAsync(BillingClient.ProductType.SUBS, (result, purchases) -> owned.addAll(purchases));
        BillingResult launch = client.launchBillingFlow(Robolectric.buildActivity(Activity.class).get(),
                BillingFlowParams.newBuilder().build());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(owned.isEmpty());
        assertEquals(BillingClient.BillingResponseCode.OK, launch.getResponseCode());
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, flowOutcome.get(0));
        assertNull(flowOutcome.get(1));
    }
}
