package openpositions.ui;

import android.app.Activity;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceItem;

import java.util.ArrayList;

import app.util.AppConstants;
import app.util.FormatUtils;

/**
 * Spot (or funding) wallet rows: the amount of the chosen wallet type (balance, available, withdrawable, in trade,
 * unrealized PnL) with its fiat value and the coin's price. Opened from a new trade, the rows show the available
 * amount.
 */
public class GenericBalanceAdapter extends BalanceRowAdapter {

    private AppConstants.ExtraType walletType;

    public GenericBalanceAdapter(Activity activity, ArrayList balances, String fiatSymbol, boolean fromNewTrading) {
        super(activity, balances, fiatSymbol);
        this.walletType = fromNewTrading ? AppConstants.ExtraType.AVAILABLE_WALLET : AppConstants.ExtraType.BALANCE_WALLET;
    }

    public void setWalletType(AppConstants.ExtraType walletType) {
        if (walletType != null) {
            this.walletType = walletType;
            notifyDataSetChanged();
        }
    }

    @Override
    protected double amountOf(CurrencyBalanceItem item) {
        switch (walletType) {
            case AVAILABLE_WALLET:
                return item.getAvailable();
            case WITHDRAWABLE_WALLET:
                return item.getAvailableWithdraw();
            case TRADE_WALLET:
                return item.getLocked();
            case UPNL_WALLET:
                return item.getUnrealizedPnl();
            default:
                return item.getBalance();
        }
    }

    @Override
    protected double fiatOf(CurrencyBalanceItem item) {
        if (walletType == AppConstants.ExtraType.BALANCE_WALLET) {
            return item.getBalanceFiat();
        }
        if (item.getBalance() == 0) { // nothing to scale: the amount at the coin's fiat price
            return amountOf(item) * item.getPriceFiat();
        }
        return item.getBalanceFiat() * amountOf(item) / item.getBalance();
    }

    @Override
    protected String detailOf(CurrencyBalanceItem item) {
        return FormatUtils.formatDecimalWithPrecision(item.getPriceFiat(), 2) + " " + fiatSymbol;
    }
}
