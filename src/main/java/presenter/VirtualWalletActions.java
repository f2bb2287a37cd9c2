package presenter;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.GenericBalanceResponse;

import java.util.ArrayList;

import app.orders.BalanceHistoryManager;
import app.response.ErrorCallback;
import app.response.GenericBalanceCallback;
import app.util.FormatUtils;

/**
 * The virtual (demo) wallet both wallet screens share (WalletRDPresenter and WalletPresenter): its balances valued like
 * the real ones, and the actions of its options popup. The coins live in VirtualBalanceRepository; the baseline its
 * profits count from is the saved balances string (BalanceHistoryManager.saveVirtualBalances).
 */
public class VirtualWalletActions {

    /** What "add coin" puts into the virtual wallet. */
    public static final String ADDED_COIN = "USDT";
    public static final double ADDED_AMOUNT = 1000;

    private final BalanceHistoryManager balanceManager;

    public VirtualWalletActions(BalanceHistoryManager balanceManager) {
        this.balanceManager = balanceManager;
    }

    /** The virtual wallet's coins, valued from the spot markets' prices like the spot wallet. */
    public void load(final GenericBalanceCallback callback) {
        balanceManager.fetchVirtualBalance(true, (response, error) -> {
            if (response == null || error != null) {
                callback.onResult(null, error != null ? error : new GenericError());
            } else {
                response.setFiatSymbol(FormatUtils.getCurrencySymbol(balanceManager.getDefaultCurrency()));
                balanceManager.applyExchangeConversion(response, "EXCHANGE", callback::onResult);
            }
        });
    }

    /** Copies the real spot balances of the stored key into the virtual wallet; profits count from them. */
    public void cloneRealWallet(final ErrorCallback callback) {
        balanceManager.fetchGenericBalance(true, null, (GenericBalanceResponse response, GenericError error) -> {
            if (response == null || error != null) {
                callback.onError(error != null ? error : new GenericError());
                return;
            }
            ArrayList<CurrencyBalanceItem> real = new ArrayList<CurrencyBalanceItem>(response.getBalances());
            balanceManager.resetSync();
            for (CurrencyBalanceItem item : real) {
                balanceManager.storeVirtualBalance(item.getCurrency(), item.getBalance());
            }
            balanceManager.saveVirtualBalances(real);
            callback.onError(null);
        });
    }

    /** Adds ADDED_AMOUNT of ADDED_COIN to the virtual wallet; returns the coin's new amount. */
    public double addCoin() {
        double amount = balanceManager.getVirtualBalance(ADDED_COIN) + ADDED_AMOUNT;
        balanceManager.saveLocalBalance(ADDED_COIN, amount);
        return amount;
    }

    /** Empties the virtual wallet. */
    public void resetWallet() {
        balanceManager.resetSync();
    }

    /** Profits count from the balances shown now. */
    public void resetProfits(ArrayList<CurrencyBalanceItem> balances) {
        balanceManager.saveVirtualBalances(balances);
    }
}
