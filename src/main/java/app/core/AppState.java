package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvelio.forbittrex.modules.main.presentation.Application;
import com.zalvelio.forbittrex.modules.settings.domain.model.PrAux;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The proxies the app may send its requests through (kept in SharedPreferences), which one is in
 * use, and whether the exchange has blocked them all. Listeners hear when the proxy changes.
 */
public class AppState {

    public interface StateListener {
        void onStateChanged();
    }

    private static AppState instance;

    private final SharedPreferences prefs;
    private final List<StateListener> listeners = new CopyOnWriteArrayList<>();
    private ArrayList<PrAux> sources;
    private int current;
    private boolean blocked;
    private boolean loading;

    private AppState(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences("app_state", Context.MODE_PRIVATE);
    }

    public static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState(Application.getInstance());
        }
        return instance;
    }

    /** The configured proxies, in the order they are tried. */
    public synchronized ArrayList<PrAux> getSources() {
        if (sources == null) {
            ArrayList<PrAux> stored = new Gson().fromJson(prefs.getString("proxies", "[]"),
                    new TypeToken<ArrayList<PrAux>>() { }.getType());
            sources = stored != null ? stored : new ArrayList<>();
            current = firstEnabledFrom(0);
        }
        return sources;
    }

    private int firstEnabledFrom(int start) {
        for (int i = start; i < sources.size(); i++) {
            if (sources.get(i).isEnabled()) {
                return i;
            }
        }
        return -1;
    }

    public boolean isProxyEnabled() {
        return prefs.getBoolean("proxy_enabled", false) && getCurrentProxy() != null;
    }

    /** The proxy requests go through now, or null when there is none left. */
    public synchronized PrAux getCurrentProxy() {
        getSources();
        return current >= 0 && current < sources.size() ? sources.get(current) : null;
    }

    public synchronized boolean isBlocked() {
        return blocked;
    }

    /**
     * The exchange refused the current proxy ({@code code}: HTTP status, 998 no connection, 999
     * timeout): it is marked unhealthy and the next enabled proxy takes its place; with none left
     * the state is blocked.
     */
    public synchronized void markBlocked(int code) {
        PrAux proxy = getCurrentProxy();
        if (proxy != null) {
            proxy.setHealthy(false);
            current = firstEnabledFrom(current + 1);
        }
        blocked = getCurrentProxy() == null;
    }

    public synchronized void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void addStateListener(StateListener listener) {
        listeners.add(listener);
    }

    public void notifyStateChanged() {
        for (StateListener listener : listeners) {
            listener.onStateChanged();
        }
    }
}
