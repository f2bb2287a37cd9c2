/*
 * Reads, deletes and writes the wallet history kept in the realtime database under the reference
 * that AppSettings.getBrokerStatusReference gives. Every path goes through history, which yields
 * null without that reference or a type. read turns the value stored there, the JSON list
 * notifyHistoryChanged writes, back into items, and loadItems and restoreBackup wrap it for the
 * selected account. notifyHistoryChanged pushes the local WalletHistoryDatabase lists up, and
 * removeHistory clears one node.
 */
package v;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.WalletHistoryBackupItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.WalletHistoryItem;

import java.util.ArrayList;

import app.util.AccountSections;
import i0.WalletHistoryDatabase;
import settings.AppSettings;

/**
 * The online copy of the wallet history, under the user's node of the realtime database
 * ("users/&lt;userId&gt;/wallet_history/&lt;accountId&gt;/&lt;TYPE&gt;", the items as JSON).
 * Without a signed-in user there is no online copy.
 */
public class WalletHistoryStore {

    /**
     * Gets the items alone; a failed read arrives as an empty list.
     */
    public interface ItemsCallback {
        void onItems(ArrayList<WalletHistoryItem> items);
    }

    /**
     * Gets either the items with a null error, or null items with an error.
     */
    public interface BackupCallback {
        void onItems(ArrayList<WalletHistoryItem> items, GenericError error);
    }

    private static WalletHistoryStore instance;

    private final Context context;
    private final Gson gson = new Gson();

    private WalletHistoryStore(Context context) {
        this.context = context;
    }

    /**
     * The context of the first call is kept; contexts passed later are ignored.
     */
    public static synchronized WalletHistoryStore getInstance(Context context) {
        if (instance == null) {
            instance = new WalletHistoryStore(context);
        }
        return instance;
    }

    private DatabaseReference history(int accountId, String type) {
        DatabaseReference user = AppSettings.getInstance(context).getBrokerStatusReference();
        if (user == null || type == null) {
            return null;
        }
        // The type is upper-cased, so "spot" and "SPOT" name the same node.
        return user.child("wallet_history").child(String.valueOf(accountId)).child(type.toUpperCase());
    }

    private void read(int accountId, String type, final BackupCallback callback) {
        DatabaseReference ref = history(accountId, type);
        if (ref == null) {
            // With no user reference or no type, the callback still runs, at once, with a bare
            // error.
            callback.onItems(null, new GenericError());
            return;
        }
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A missing online copy is an error that says so, not an empty history.
                if (!snapshot.exists()) {
                    callback.onItems(null, new GenericError().withMessage(context.getString(R.string.wallet_history_no_backups)));
                    return;
                }
                // The stored value is the JSON string that notifyHistoryChanged wrote;
                // String.valueOf hands it to Gson, and a null from Gson becomes an empty list.
                ArrayList<WalletHistoryItem> items = gson.fromJson(String.valueOf(snapshot.getValue()), new TypeToken<ArrayList<WalletHistoryItem>>() {}.getType());
                callback.onItems(items != null ? items : new ArrayList<WalletHistoryItem>(), null);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // A cancelled read gets the same bare error as a missing reference.
                callback.onItems(null, new GenericError());
            }
        });
    }

    /** The online items of the selected account's wallet type (empty when there are none). */
    public void loadItems(String type, final ItemsCallback callback) {
        read(AppSettings.getInstance(context).getAccountIndex(), type, new BackupCallback() {
            @Override
            public void onItems(ArrayList<WalletHistoryItem> items, GenericError error) {
                if (callback != null) {
                    // A missing copy, a cancelled read and no user all end as an empty list here,
                    // so callers see them as an empty history.
                    callback.onItems(items != null ? items : new ArrayList<WalletHistoryItem>());
                }
            }
        });
    }

    /** The online items of the backup's wallet type for the selected account. */
    public void restoreBackup(WalletHistoryBackupItem backup, final BackupCallback callback) {
        // Only the backup's wallet type is used; the account is the one selected now.
        read(AppSettings.getInstance(context).getAccountIndex(), backup.getWalletType(), new BackupCallback() {
            @Override
            public void onItems(ArrayList<WalletHistoryItem> items, GenericError error) {
                if (callback != null) {
                    callback.onItems(items, error);
                }
            }
        });
    }

    public void removeHistory(int accountId, String type) {
        DatabaseReference ref = history(accountId, type);
        if (ref != null) {
            // Writing null deletes the node in the realtime database.
            ref.setValue(null);
        }
    }

    /** Copies the device's history of every account and wallet type online. */
    public void notifyHistoryChanged() {
        // Walks account ids 0 through 100 and every type, with one read of the local database
        // each: 101 times the number of types.
        for (int accountId = 0; accountId <= 100; accountId++) {
            for (String type : AccountSections.accountTypes) {
                ArrayList<WalletHistoryItem> items = WalletHistoryDatabase.getInstance().getHistoryItems(accountId, type);
                DatabaseReference ref = history(accountId, type);
                // An empty local list writes nothing, so the online node for it is left as it was.
                if (ref != null && !items.isEmpty()) {
                    ref.setValue(gson.toJson(items));
                }
            }
        }
    }
}
