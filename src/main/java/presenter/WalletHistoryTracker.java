package presenter;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.WalletHistoryBackupItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.WalletHistoryItem;

import java.util.ArrayList;

import app.orders.BalanceHistoryManager;
import app.response.ErrorCallback;
import settings.AppSettings;

/**
 * The wallet-history rules both wallet screens share (WalletRDPresenter and WalletPresenter): which history options
 * apply, tracking started and stopped, the tracked items loaded, reset, and the backups offered and restored, for the
 * wallet type its presenter names at each call (the trading mode, FUT_COIN_M for COIN-M futures).
 */
public class WalletHistoryTracker {

    public interface WalletTypeSource {
        String walletType();
    }

    public interface HistoryReceiver {
        /** The tracked items (empty when there are none); failed when they could not be read. */
        void onHistory(ArrayList<WalletHistoryItem> items, boolean failed);
    }

    private final BalanceHistoryManager balanceManager;
    private final WalletTypeSource typeSource;
    private ArrayList<WalletHistoryItem> history = new ArrayList<>();

    public WalletHistoryTracker(BalanceHistoryManager balanceManager, WalletTypeSource typeSource) {
        this.balanceManager = balanceManager;
        this.typeSource = typeSource;
    }

    public String walletType() {
        return typeSource.walletType();
    }

    public ArrayList<WalletHistoryItem> getHistory() {
        return history;
    }

    public boolean isTracking() {
        return balanceManager.isAccountEnabled(walletType());
    }

    public boolean canEnable(boolean hasKeys) {
        return hasKeys && !isTracking();
    }

    public boolean canDisable() {
        return isTracking();
    }

    public boolean canShow() {
        return isTracking() && history.size() > 1;
    }

    public boolean canReset() {
        return isTracking() && !history.isEmpty();
    }

    public boolean canRestore(boolean hasKeys) {
        return hasKeys;
    }

    /**
     * Records today's point of each tracked wallet (updateAllWalletHistory, once a day each), then loads the tracked
     * items of the wallet type (kept for the can* rules and the chart).
     */
    public void load(final HistoryReceiver receiver) {
        balanceManager.updateAllWalletHistory(AppSettings.getInstance().isDemoMode(), () ->
                balanceManager.loadWalletHistory(walletType(), (items, error) -> {
                    history = items != null ? new ArrayList<WalletHistoryItem>(items) : new ArrayList<WalletHistoryItem>();
                    receiver.onHistory(history, error != null);
                }));
    }

    public void startTracking() {
        balanceManager.ensureSyncScheduled(); // before the sync that enabling starts, which it would wait out
        balanceManager.enableMarketForAccount(walletType());
    }

    public void stopTracking() {
        balanceManager.disableMarketForAccount(walletType());
    }

    public void reset() {
        balanceManager.clearHistory(walletType());
        history = new ArrayList<>();
    }

    /** The backups that can be restored: the online copy of this wallet type's history. */
    public ArrayList<WalletHistoryBackupItem> backups() {
        ArrayList<WalletHistoryBackupItem> backups = new ArrayList<>();
        backups.add(new WalletHistoryBackupItem(walletType()));
        return backups;
    }

    public void restore(WalletHistoryBackupItem backup, ErrorCallback callback) {
        balanceManager.restoreBackup(backup, callback);
    }
}
