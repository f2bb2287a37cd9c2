package openpositions.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceItem;

import java.util.ArrayList;

import app.util.FormatUtils;

/**
 * The rows of a wallet list: one coin a row with its amount, its value in the chosen fiat and a detail figure.
 * Each wallet kind's adapter says which amount and which detail its rows show.
 */
public abstract class BalanceRowAdapter extends RecyclerView.Adapter<BalanceRowAdapter.BalanceViewHolder> {

    /** A tap on a coin row. */
    public interface OnItemClickListener {
        void onItemClick(CurrencyBalanceItem item);
    }

    protected final Activity activity;
    protected final String fiatSymbol;
    private ArrayList<CurrencyBalanceItem> balances;
    private OnItemClickListener listener;

    protected BalanceRowAdapter(Activity activity, ArrayList balances, String fiatSymbol) {
        this.activity = activity;
        this.balances = balances != null ? new ArrayList<CurrencyBalanceItem>(balances) : new ArrayList<CurrencyBalanceItem>();
        this.fiatSymbol = fiatSymbol != null ? fiatSymbol : "";
    }

    /** The amount of the coin this wallet kind counts. */
    protected abstract double amountOf(CurrencyBalanceItem item);

    /** The value in fiat of that amount. */
    protected abstract double fiatOf(CurrencyBalanceItem item);

    /** The figure the row shows under the fiat value. */
    protected abstract String detailOf(CurrencyBalanceItem item);

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /** The rows become these balances. */
    public void setBalances(ArrayList balances) {
        this.balances = balances != null ? new ArrayList<CurrencyBalanceItem>(balances) : new ArrayList<CurrencyBalanceItem>();
        notifyDataSetChanged();
    }

    public void clear() {
        setBalances(null);
    }

    @Override
    public BalanceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wallet_balance_row, parent, false);
        return new BalanceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BalanceViewHolder holder, int position) {
        final CurrencyBalanceItem item = balances.get(position);
        holder.coinName.setText(item.getCurrency());
        holder.coinLongName.setText(item.getCurrencyLong() != null ? item.getCurrencyLong() : "");
        holder.amountValue.setText(FormatUtils.formatDecimalWithPrecision(amountOf(item), 8));
        holder.fiatValue.setText(FormatUtils.formatDecimalWithPrecision(fiatOf(item), 2) + " " + fiatSymbol);
        holder.detailValue.setText(detailOf(item));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onItemClick(item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return balances.size();
    }

    static class BalanceViewHolder extends RecyclerView.ViewHolder {
        final TextView coinName;
        final TextView coinLongName;
        final TextView amountValue;
        final TextView fiatValue;
        final TextView detailValue;

        BalanceViewHolder(View view) {
            super(view);
            coinName = view.findViewById(R.id.coinName);
            coinLongName = view.findViewById(R.id.coinLongName);
            amountValue = view.findViewById(R.id.amountValue);
            fiatValue = view.findViewById(R.id.fiatValue);
            detailValue = view.findViewById(R.id.detailValue);
        }
    }
}
