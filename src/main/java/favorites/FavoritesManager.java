package favorites;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvelio.forbittrex.modules.favorites.domain.model.FavoriteItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;

import java.util.ArrayList;

/** The markets the user marked as favourites, kept per trading mode in SharedPreferences. */
public class FavoritesManager {

    private static FavoritesManager instance;

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    private FavoritesManager(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences("favorites", Context.MODE_PRIVATE);
    }

    public static synchronized FavoritesManager getInstance(Context context) {
        if (instance == null) {
            instance = new FavoritesManager(context);
        }
        return instance;
    }

    /** The favourites of a trading mode ("EXCHANGE", "FUTURES" ...); empty when there are none. */
    public ArrayList<FavoriteItem> getFavorites(String tradingMode) {
        ArrayList<FavoriteItem> items = gson.fromJson(prefs.getString("favorites_" + tradingMode, "[]"),
                new TypeToken<ArrayList<FavoriteItem>>() { }.getType());
        return items != null ? items : new ArrayList<>();
    }

    /** Whether the market of {@code info} quoted in {@code currency} is a favourite. */
    public boolean isFavorite(ExchangeInfoItem info, String currency) {
        if (info == null || info.getMarket() == null || currency == null) {
            return false;
        }
        for (FavoriteItem item : getFavorites(info.getTradingMode())) {
            if (info.getMarket().equalsIgnoreCase(item.getMarket()) && currency.equalsIgnoreCase(item.getCurrency())) {
                return true;
            }
        }
        return false;
    }
}
