package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvelio.forbittrex.modules.markets.domain.model.HodlItem;

import java.util.ArrayList;

import settings.AppSettings;

/**
 * The hodl items kept on the device: one list per account and item key (trading mode), each item with an id unique
 * on the device. Reads and writes go to the selected account unless an account is named.
 */
public class HodlRepository {

    private static final String PREFS_NAME = "hodl_items";
    private static HodlRepository instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    private HodlRepository(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized HodlRepository getInstance(Context context) {
        if (instance == null) {
            instance = new HodlRepository(context);
        }
        return instance;
    }

    private static String key(int accountId, String itemKey) {
        return accountId + "_" + (itemKey == null ? "" : itemKey.toUpperCase());
    }

    private int account() {
        return AppSettings.getInstance(context).getAccountIndex();
    }

    private synchronized ArrayList<HodlItem> read(int accountId, String itemKey) {
        String json = prefs.getString(key(accountId, itemKey), null);
        ArrayList<HodlItem> items = null;
        if (json != null) {
            items = gson.fromJson(json, new TypeToken<ArrayList<HodlItem>>() {}.getType());
        }
        return items != null ? items : new ArrayList<HodlItem>();
    }

    private synchronized void write(int accountId, String itemKey, ArrayList<HodlItem> items) {
        prefs.edit().putString(key(accountId, itemKey), gson.toJson(items)).apply();
    }

    /** Stores a new item of a market the user picked, under that market's trading mode. */
    public void insertItem(HodlItem item) {
        saveItem(item, item.getExchangeInfo().getTradingMode());
    }

    /** Stores the item as a new one under the item key (trading mode) of the selected account. */
    public synchronized void saveItem(HodlItem item, String itemKey) {
        long id = prefs.getLong("next_id", 1);
        prefs.edit().putLong("next_id", id + 1).apply();
        item.setId(id);
        item.setItemKey(itemKey);
        ArrayList<HodlItem> items = read(account(), itemKey);
        items.add(item);
        write(account(), itemKey, items);
    }

    /** Replaces the stored item with the same id. */
    public synchronized void updateItem(HodlItem item) {
        ArrayList<HodlItem> items = read(account(), item.getItemKey());
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == item.getId()) {
                items.set(i, item);
                write(account(), item.getItemKey(), items);
                return;
            }
        }
    }

    public synchronized void deleteItem(HodlItem item) {
        ArrayList<HodlItem> items = read(account(), item.getItemKey());
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == item.getId()) {
                items.remove(i);
                write(account(), item.getItemKey(), items);
                return;
            }
        }
    }

    /** The selected account's item with this id, under any trading mode; null when there is none. */
    public HodlItem findById(long itemId) {
        for (String mode : prefs.getAll().keySet()) {
            String prefix = account() + "_";
            if (mode.startsWith(prefix)) {
                for (HodlItem item : read(account(), mode.substring(prefix.length()))) {
                    if (item.getId() == itemId) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /** The selected account's items under the item key, in the order they were added. */
    public ArrayList findAll(String itemKey) {
        return read(account(), itemKey);
    }

    /** The account's items under the item key, as they are stored. */
    public ArrayList<HodlItem> findAll(int accountId, String itemKey) {
        return read(accountId, itemKey);
    }

    /** Forgets the account's items under the item key. */
    public synchronized void clearAccount(int accountId, String itemKey) {
        prefs.edit().remove(key(accountId, itemKey)).apply();
    }

    /** Replaces the account's items under the item key with these, keeping their ids. */
    public synchronized void replaceAll(int accountId, String itemKey, ArrayList<HodlItem> items) {
        write(accountId, itemKey, items);
    }
}
