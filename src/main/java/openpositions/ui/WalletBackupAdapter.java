/*
 * Lists WalletHistoryBackupItem rows in a RecyclerView, each inflated from wallet_backup_row and
 * titled with the item's wallet type. The adapter stores the list it is given, not a copy, so the
 * caller's later changes show after a RecyclerView notify call. A tap hands the row's item to
 * whichever listener is set when the tap happens.
 */
package openpositions.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.WalletHistoryBackupItem;

import java.util.ArrayList;

/** The wallet-history backups one can restore: a row per backup, named by its wallet. */
public class WalletBackupAdapter extends RecyclerView.Adapter<WalletBackupAdapter.BackupViewHolder> {

    /** A tap on a backup row. */
    public interface OnItemClickListener {
        void onItemClick(WalletHistoryBackupItem item);
    }

    private final Context context;
    private final ArrayList<WalletHistoryBackupItem> backups;
    private OnItemClickListener listener;

    public WalletBackupAdapter(Context context, ArrayList<WalletHistoryBackupItem> backups) {
        this.context = context;
        // A null list becomes an empty one, so getItemCount and onBindViewHolder never meet null.
        this.backups = backups != null ? backups : new ArrayList<WalletHistoryBackupItem>();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public BackupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated with attachToRoot false, because RecyclerView attaches row views
        // itself.
        return new BackupViewHolder(LayoutInflater.from(context).inflate(R.layout.wallet_backup_row, parent, false));
    }

    @Override
    public void onBindViewHolder(BackupViewHolder holder, int position) {
        final WalletHistoryBackupItem item = backups.get(position);
        holder.backupTitle.setText(item.getWalletType());
        // The handler captures the bound item rather than the position, so a tap reports the
        // backup shown when the row was last bound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read when the tap happens, not at bind time. A listener set
                // after binding still gets the tap, and with none set the tap is ignored.
                if (listener != null) {
                    listener.onItemClick(item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return backups.size();
    }

    static class BackupViewHolder extends RecyclerView.ViewHolder {
        final TextView backupTitle;

        BackupViewHolder(View view) {
            super(view);
            backupTitle = view.findViewById(R.id.backupTitle);
        }
    }
}
