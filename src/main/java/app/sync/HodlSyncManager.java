package app.sync;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvelio.forbittrex.modules.backup.domain.model.HodlBackupItem;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.markets.domain.model.HodlItem;

import java.util.ArrayList;

import app.storage.HodlRepository;
import settings.AppSettings;

/**
 * Keeps the online copy of the hodl items, under the user's node of the realtime database
 * ("users/&lt;userId&gt;/hodl/&lt;accountId&gt;/&lt;KEY&gt;", the items as JSON), in step with the device's. With online
 * sync off or no signed-in user, only the device's items count.
 */
public class HodlSyncManager {

    public interface ItemsListener {
        void onItems(ArrayList items);
    }

    public interface RestoreListener {
        void onResult(ArrayList items, GenericError error);
    }

    private static HodlSyncManager instance;

    private final Context context;
    private final Gson gson = new Gson();

    private HodlSyncManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized HodlSyncManager getInstance(Context context) {
        if (instance == null) {
            instance = new HodlSyncManager(context);
        }
        return instance;
    }

    private DatabaseReference items(int accountId, String key) {
        DatabaseReference user = AppSettings.getInstance(context).getBrokerStatusReference();
        if (user == null || key == null) {
            return null;
        }
        return user.child("hodl").child(String.valueOf(accountId)).child(key.toUpperCase());
    }

    private void read(int accountId, String key, final RestoreListener listener) {
        DatabaseReference ref = items(accountId, key);
        if (ref == null) {
            listener.onResult(null, new GenericError());
            return;
        }
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (!snapshot.exists()) {
                    listener.onResult(null, new GenericError());
                    return;
                }
                ArrayList<HodlItem> items = null;
                if (snapshot.exists()) {
                    items = gson.fromJson(String.valueOf(snapshot.getValue()), new TypeToken<ArrayList<HodlItem>>() {}.getType());
                }
                listener.onResult(items != null ? items : new ArrayList<HodlItem>(), null);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                listener.onResult(null, new GenericError());
            }
        });
    }

    /** The account's items under the key changed on the device: with online sync on, they are copied online. */
    public void notifyChanged(int accountId, String key) {
        if (AppSettings.getInstance(context).isOnlineSyncEnabled()) {
            DatabaseReference ref = items(accountId, key);
            if (ref != null) {
                ref.setValue(gson.toJson(HodlRepository.getInstance(context).findAll(accountId, key)));
            }
        }
    }

    /**
     * The selected account's items under the key. With online sync on, an online copy that exists takes the place of
     * the device's items first.
     */
    public void fetchItems(final String key, final ItemsListener listener) {
        final int accountId = AppSettings.getInstance(context).getAccountIndex();
        if (!AppSettings.getInstance(context).isOnlineSyncEnabled()) {
            listener.onItems(HodlRepository.getInstance(context).findAll(key));
            return;
        }
        read(accountId, key, new RestoreListener() {
            @Override
            public void onResult(ArrayList items, GenericError error) {
                if (error == null && items != null && !items.isEmpty()) {
                    HodlRepository.getInstance(context).replaceAll(accountId, key, items);
                }
                listener.onItems(HodlRepository.getInstance(context).findAll(key));
            }
        });
    }

    /** The online items of the backup's key for the selected account; an error when there is no online copy. */
    public void restoreItems(HodlBackupItem backup, final RestoreListener listener) {
        read(AppSettings.getInstance(context).getAccountIndex(), backup.getAccountKey(), listener);
    }
}
