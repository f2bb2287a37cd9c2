/*
 * Keeps the demo wallet in a private SharedPreferences file, one upper-cased currency key per coin
 * with its amount stored as a string, and turns either that wallet or the exchange's spot balances
 * into a VirtualBalanceResponse. saveBalance and clearBalances write the file, while getBalance
 * and getVirtualBalances read it back.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.VirtualBalanceResponse;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import rx.Observable;
import rx.functions.Func1;

/**
 * The virtual wallet: in demo mode the coins of the demo wallet kept on the device (currency to
 * amount); otherwise the real spot balances, which BalanceHistoryManager measures against the
 * saved baseline.
 */
public class VirtualBalanceRepository {

    private static final String PREFS_NAME = "virtual_wallet";
    private static VirtualBalanceRepository instance;

    private final Context context;
    private final SharedPreferences prefs;

    private VirtualBalanceRepository(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized VirtualBalanceRepository getInstance(Context context) {
        if (instance == null) {
            instance = new VirtualBalanceRepository(context);
        }
        return instance;
    }

    /** The demo wallet's coins, by currency name. */
    public ArrayList<CurrencyBalanceItem> getVirtualBalances() {
        ArrayList<CurrencyBalanceItem> items = new ArrayList<>();
        // Copying into a TreeMap sorts the coins by key, so "BTC" comes before "ETH"; an empty
        // file gives an empty list.
        for (Map.Entry<String, ?> entry : new TreeMap<>(prefs.getAll()).entrySet()) {
            CurrencyBalanceItem item = new CurrencyBalanceItem();
            item.setCurrency(entry.getKey());
            // saveBalance stores "1.5", and this parses it back to 1.5. The demo wallet has
            // nothing locked, so balance and available both get the whole amount.
            double amount = Double.parseDouble(String.valueOf(entry.getValue()));
            item.setBalance(amount);
            item.setAvailable(amount);
            items.add(item);
        }
        return items;
    }

    public double getBalance(String currency) {
        // Keys are upper-cased here and in saveBalance, so "btc" reads what "BTC" wrote; a coin
        // never saved reads as 0.
        return Double.parseDouble(prefs.getString(currency.toUpperCase(), "0"));
    }

    public void saveBalance(String currency, double balance) {
        // apply writes to disk later but updates the in-memory preferences at once, so the next
        // getBalance sees the value.
        prefs.edit().putString(currency.toUpperCase(), String.valueOf(balance)).apply();
    }

    public void clearBalances() {
        prefs.edit().clear().apply();
    }

    /** The demo wallet in demo mode, else the spot balances read from the exchange. */
    public Observable<Pair<VirtualBalanceResponse, GenericError>> getBalancesObservable(boolean demo) {
        // The demo wallet is read when this method is called, not on subscribe; the single pair is
        // that snapshot with a null error.
        if (demo) {
            VirtualBalanceResponse response = new VirtualBalanceResponse();
            response.setBalances(getVirtualBalances());
            return Observable.just(new Pair<VirtualBalanceResponse, GenericError>(response, null));
        }
        Observable<Pair<ExchangeBalanceResponse, GenericError>> spot =
                OrdersRepository.getInstance(context).fetchAssetBalancesFor(false, null);
        return spot.map(new Func1<Pair<ExchangeBalanceResponse, GenericError>, Pair<VirtualBalanceResponse, GenericError>>() {
            @Override
            public Pair<VirtualBalanceResponse, GenericError> call(Pair<ExchangeBalanceResponse, GenericError> pair) {
                // A null pair becomes a null response with a new GenericError. Any other pair
                // keeps its own error and gets a response only when it carried balances.
                if (pair == null) {
                    return new Pair<VirtualBalanceResponse, GenericError>(null, new GenericError());
                }
                VirtualBalanceResponse response = null;
                if (pair.first != null) {
                    response = new VirtualBalanceResponse();
                    response.setBalances(pair.first.getBalances());
                }
                return new Pair<>(response, pair.second);
            }
        });
    }
}
