package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import java.util.ArrayList;
import java.util.List;

import settings.AppSettings;

/**
 * The ids of the open orders the user asked to be notified about, kept online under the user's
 * node of the realtime database ("users/&lt;userId&gt;/notified_orders", a list of order ids).
 */
public class OpenOrdersSync {

    public interface OrderIdsCallback {
        void onResult(ArrayList<String> uuids, GenericError error);
    }

    private static OpenOrdersSync instance;

    private final Context context;

    private OpenOrdersSync(Context context) {
        this.context = context;
    }

    public static synchronized OpenOrdersSync getInstance(Context context) {
        if (instance == null) {
            instance = new OpenOrdersSync(context);
        }
        return instance;
    }

    /**
     * Reads the stored ids once. Without a signed-in user there is nothing to read: the list is
     * empty and the error set.
     */
    public void fetchOpenOrderIds(final OrderIdsCallback callback) {
        DatabaseReference user = AppSettings.getInstance(context).getBrokerStatusReference();
        if (user == null) {
            if (callback != null) callback.onResult(new ArrayList<String>(), new GenericError());
            return;
        }
        user.child("notified_orders").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                ArrayList<String> ids = new ArrayList<>();
                Object value = snapshot.getValue();
                if (value instanceof List) {
                    for (Object id : (List) value) {
                        if (id != null) ids.add(id.toString());
                    }
                }
                if (callback != null) callback.onResult(ids, null);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                if (callback != null) callback.onResult(new ArrayList<String>(), new GenericError());
            }
        });
    }
}
