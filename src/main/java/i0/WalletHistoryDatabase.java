package i0;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvelio.forbittrex.modules.main.presentation.Application;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.WalletHistoryItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * The wallet history kept on the device: one list of daily WalletHistoryItems per account and
 * wallet type, oldest first. Items are stored without their parsed balance items (those are
 * rebuilt from currencyNames/currencyAmounts when the history is read).
 */
public class WalletHistoryDatabase {

    private static final String PREFS_NAME = "wallet_history";
    private static WalletHistoryDatabase instance;

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy");

    private WalletHistoryDatabase(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized WalletHistoryDatabase getInstance() {
        if (instance == null) {
            instance = new WalletHistoryDatabase(Application.getInstance());
        }
        return instance;
    }

    private static String key(int accountId, String type) {
        return accountId + "_" + (type == null ? "" : type.toUpperCase());
    }

    private synchronized ArrayList<WalletHistoryItem> read(int accountId, String type) {
        String json = prefs.getString(key(accountId, type), null);
        ArrayList<WalletHistoryItem> items = null;
        if (json != null) {
            items = gson.fromJson(json, new TypeToken<ArrayList<WalletHistoryItem>>() {}.getType());
        }
        return items != null ? items : new ArrayList<WalletHistoryItem>();
    }

    private long time(WalletHistoryItem item) {
        try {
            Date date = item.getTimestamp() != null ? timeFormat.parse(item.getTimestamp()) : null;
            return date != null ? date.getTime() : 0;
        } catch (ParseException e) {
            return 0;
        }
    }

    /** Every stored item of the account's wallet type, oldest first. */
    public ArrayList<WalletHistoryItem> getHistoryItems(int accountId, String type) {
        return read(accountId, type);
    }

    /** The last limit items of the account's wallet type, oldest first. */
    public ArrayList<WalletHistoryItem> getWalletHistory(int accountId, String type, int limit) {
        ArrayList<WalletHistoryItem> items = read(accountId, type);
        if (items.size() > limit) {
            return new ArrayList<>(items.subList(items.size() - limit, items.size()));
        }
        return items;
    }

    /** The newest item of the account's wallet type, or null when there is none. */
    public WalletHistoryItem getLatestItem(int accountId, String type) {
        ArrayList<WalletHistoryItem> items = read(accountId, type);
        return items.isEmpty() ? null : items.get(items.size() - 1);
    }

    /** Adds the item to its account's and wallet type's history, kept in time order. */
    public synchronized void saveItem(WalletHistoryItem item) {
        ArrayList<WalletHistoryItem> items = read(item.getAccountId(), item.getWalletType());
        WalletHistoryItem stored = new WalletHistoryItem(item);
        stored.getBalanceItems().clear();
        items.add(stored);
        Collections.sort(items, new Comparator<WalletHistoryItem>() {
            @Override
            public int compare(WalletHistoryItem a, WalletHistoryItem b) {
                return Long.compare(time(a), time(b));
            }
        });
        prefs.edit().putString(key(item.getAccountId(), item.getWalletType()), gson.toJson(items)).apply();
    }

    public synchronized void deleteHistory(int accountId, String type) {
        prefs.edit().remove(key(accountId, type)).apply();
    }
}
