package presenter;

import android.content.Context;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarginBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.repository.MarginLoanRepository;

import java.util.ArrayList;
import java.util.List;

import app.orders.BalanceHistoryManager;
import app.orders.OrdersInteractor;
import app.util.FormatUtils;
import app.util.MarketStatsStore;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * The account actions of both wallet screens' options popups (WalletRDPresenter and WalletPresenter): a transfer to
 * the other account, and borrowing or repaying in the margin wallet. Each reports to the screen it is given.
 */
public class WalletAccountActions {

    /** The view calls both wallet views (BalanceListener, NavigationListener) share for these actions. */
    public interface Screen {
        void showLoading();

        void hideLoading();

        void onWarning(String message);

        void onStatusChanged(String status);
    }

    private final Context context;
    private final OrdersInteractor ordersInteractor;
    private final CompositeSubscription loanSubscriptions = new CompositeSubscription();

    public WalletAccountActions(Context context, OrdersInteractor ordersInteractor) {
        this.context = context;
        this.ordersInteractor = ordersInteractor;
    }

    /**
     * Values the margin wallet from the markets' prices (rows, the assets' total in BTC and in the user's fiat, and each
     * debt at its coin's price like the holdings), then shows it.
     */
    public static void valueMargin(BalanceHistoryManager balanceManager, final MarginBalanceResponse response, final Runnable show) {
        balanceManager.applyExchangeConversion(response, "MARGIN", (valued, valueError) -> {
            double fiatRate = CurrenciesRepository.getInstance().getFiatRate();
            response.setTotalAssetOfBtc(response.getTotalValue());
            response.setTotalFiatValue(FormatUtils.multiplyScaled(response.getTotalFiatValue(), fiatRate));
            for (CurrencyBalanceItem item : (ArrayList<CurrencyBalanceItem>) response.getBalances()) {
                item.setBorrowedFiat(FormatUtils.multiplyScaled(item.getBorrowed(), item.getPriceFiat()));
                item.setBorrowedCrypto(FormatUtils.divideScaled(item.getBorrowedFiat(), MarketStatsStore.getBtcPrice("MARGIN", true) * fiatRate));
            }
            show.run();
        });
    }

    /** Moves the whole available amount of the first coin held to the other account (spot to futures and back). */
    public void transfer(List<CurrencyBalanceItem> balances, final String from, final Screen view) {
        CurrencyBalanceItem coin = null;
        for (CurrencyBalanceItem item : balances) {
            if (item.getAvailable() > 0) {
                coin = item;
                break;
            }
        }
        if (coin == null) {
            view.onWarning(context.getString(R.string.wallet_transfer_nothing));
            return;
        }
        final String to = "EXCHANGE".equals(from) ? "FUTURES" : "EXCHANGE";
        final CurrencyBalanceItem moved = coin;
        view.showLoading();
        ordersInteractor.submitLimitOrder(coin.getAvailable(), coin.getCurrency(), from, to, error -> {
            view.hideLoading();
            if (error != null) {
                view.onWarning(error.getMessage() != null ? error.getMessage() : context.getString(R.string.wallet_error));
            } else {
                view.onStatusChanged(context.getString(R.string.wallet_transfer_done, String.valueOf(moved.getAvailable()),
                        moved.getCurrency(), from, to));
            }
        });
    }

    /**
     * Borrowing lends the margin wallet as much again of the first coin it holds; repaying pays back the whole debt of the
     * first coin owed. Both go through MarginLoanRepository; the balances reload once the result is acknowledged.
     */
    public void loan(final boolean borrow, List<CurrencyBalanceItem> balances, final Screen view) {
        CurrencyBalanceItem coin = null;
        for (CurrencyBalanceItem item : balances) {
            if (borrow ? item.getAvailable() > 0 : item.getBorrowed() > 0) {
                coin = item;
                break;
            }
        }
        if (coin == null) {
            view.onWarning(context.getString(borrow ? R.string.wallet_transfer_nothing : R.string.wallet_repay_nothing));
            return;
        }
        final double size = borrow ? coin.getAvailable() : coin.getBorrowed();
        final String currency = coin.getCurrency();
        MarginLoanRepository loans = MarginLoanRepository.getInstance(context);
        view.showLoading();
        loanSubscriptions.add((borrow ? loans.borrow(currency, size) : loans.repay(currency, size))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(error -> {
                    view.hideLoading();
                    if (error != null) {
                        view.onWarning(error.getMessage() != null ? error.getMessage() : context.getString(R.string.wallet_error));
                    } else {
                        view.onStatusChanged(context.getString(borrow ? R.string.wallet_borrow_done : R.string.wallet_repay_done,
                                String.valueOf(size), currency));
                    }
                }));
    }

    public void clear() {
        loanSubscriptions.clear();
    }
}
