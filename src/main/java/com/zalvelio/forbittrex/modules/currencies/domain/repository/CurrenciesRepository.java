package com.zalvelio.forbittrex.modules.currencies.domain.repository;

import android.content.Context;

import com.zalvelio.forbittrex.modules.main.presentation.Application;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import app.util.FormatUtils;
import app.util.MarketStatsStore;
import rx.Observable;
import settings.AppSettings;

/**
 * Names of the currencies (bundled in assets/currencies.json, code → name) and the rates between
 * coins and fiat currencies. Coin prices come from {@link MarketStatsStore} (spot, in USDT, taken
 * as USD); fiat currencies are converted with their rate per US dollar, bundled in assets/fiat_rates.json
 * (code → units per US dollar).
 */
public class CurrenciesRepository {

    private static final String CURRENCIES_ASSET = "currencies.json";
    private static final String FIAT_RATES_ASSET = "fiat_rates.json";
    private static CurrenciesRepository instance;

    private final Context context;
    private TreeMap<String, String> names;
    private final Map<String, Double> fiatPerUsd = new ConcurrentHashMap<>();

    private CurrenciesRepository(Context context) {
        this.context = context.getApplicationContext();
        fiatPerUsd.put("USD", 1.0);
        String json = FormatUtils.readAssetFile(this.context, FIAT_RATES_ASSET);
        if (json != null) {
            try {
                JSONObject rates = new JSONObject(json);
                Iterator<String> keys = rates.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    setFiatRate(key, rates.getDouble(key));
                }
            } catch (JSONException ignored) {
            }
        }
    }

    public static synchronized CurrenciesRepository getInstance(Context context) {
        if (instance == null) {
            instance = new CurrenciesRepository(context != null ? context : Application.getInstance());
        }
        return instance;
    }

    public static CurrenciesRepository getInstance() {
        return getInstance(Application.getInstance());
    }

    /** Emits the map of currency code → long name. */
    public Observable<TreeMap> getCurrencies() {
        return Observable.fromCallable(() -> (TreeMap) loadNames());
    }

    /** Long name of a currency ("Bitcoin" for "BTC"); the code itself when the name is unknown. */
    public String getCurrencyName(String code) {
        if (code == null) {
            return "";
        }
        String name = loadNames().get(code.toUpperCase());
        return name != null ? name : code;
    }

    private synchronized TreeMap<String, String> loadNames() {
        if (names == null) {
            TreeMap<String, String> map = new TreeMap<>();
            String json = FormatUtils.readAssetFile(context, CURRENCIES_ASSET);
            if (json != null) {
                try {
                    JSONObject object = new JSONObject(json);
                    Iterator<String> keys = object.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        map.put(key.toUpperCase(), object.getString(key));
                    }
                } catch (JSONException ignored) {
                }
            }
            names = map;
        }
        return names;
    }

    /** Records how many units of a fiat currency one US dollar buys. */
    public void setFiatRate(String currency, double perUsd) {
        if (currency != null && perUsd > 0) {
            fiatPerUsd.put(currency.toUpperCase(), perUsd);
        }
    }

    /** Value of one unit of a currency in US dollars; 0 when not known. */
    private double usdValue(String currency) {
        if (currency == null || currency.isEmpty()) {
            return 1.0;
        }
        String code = currency.toUpperCase();
        if (code.equals("USD") || code.equals("USDT") || code.equals("USDC")) {
            return 1.0;
        }
        if (FormatUtils.isFiatCurrency(code)) {
            Double perUsd = fiatPerUsd.get(code);
            return perUsd != null && perUsd > 0 ? 1.0 / perUsd : 0.0;
        }
        return MarketStatsStore.getPrice(code, "EXCHANGE");
    }

    /** How much of {@code to} one unit of {@code from} is worth; 0 when a price is missing. */
    public double getRate(String from, String to) {
        double toValue = usdValue(to);
        if (toValue == 0.0) {
            return 0.0;
        }
        return usdValue(from) / toValue;
    }

    /** Value of one unit of a currency in the user's fiat currency. */
    public double getRate(String currency) {
        return getRate(currency, AppSettings.getInstance(context).getBaseCurrency());
    }

    /** Value of one US dollar (the unit of the exchange's USDT prices) in the user's fiat currency. */
    public double getFiatRate() {
        return getRate("USD");
    }
}
