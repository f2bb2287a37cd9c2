package openpositions.ui;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The open-positions screen's list: the full rows of OpenPositionAdapter, whose buttons become the
 * screen's position actions, with the user's label shown as the row tag and live price updates
 * that refresh only a row's numbers.
 */
public class OpenPositionsAdapter extends OpenPositionAdapter {

    /**
     * The actions a row offers. Close now closes; the close options and the row itself open the
     * position's options; the detail button edits the take profit.
     */
    public interface OpenPositionActionListener {
        void onClosePosition(OpenPositionResponse position);
        void onEditPosition(OpenPositionResponse position, String title, boolean isStopLoss);
        void onPositionOptions(OpenPositionResponse position);
        void onPositionAlert(OpenPositionResponse position);
        void onPositionLabel(OpenPositionResponse position, String label);
    }

    private static final Object PAYLOAD_VALUES = new Object();

    private final Context context;
    private final ArrayList<OpenPositionResponse> positions = new ArrayList<>();

    public OpenPositionsAdapter(Context context, ArrayList items) {
        super(context, items, false, true);
        this.context = context;
        if (items != null) positions.addAll(items);
    }

    public void setActionListener(final OpenPositionActionListener actionListener) {
        setListener(new OpenPositionListener() {
            @Override
            public void onLeverageClicked(OpenPositionResponse item) {
                actionListener.onPositionOptions(item);
            }

            @Override
            public void onAddMarginClicked(OpenPositionResponse item) {
                actionListener.onPositionOptions(item);
            }

            @Override
            public void onShowOrdersClicked(OpenPositionResponse item, int position) {
                actionListener.onPositionOptions(item);
            }

            @Override
            public void onPositionClicked(OpenPositionResponse item) {
                actionListener.onPositionOptions(item);
            }

            @Override
            public void onCloseNowClicked(OpenPositionResponse item, int position) {
                actionListener.onClosePosition(item);
            }

            @Override
            public void onCloseOptionsClicked(OpenPositionResponse item, int position) {
                actionListener.onPositionOptions(item);
            }

            @Override
            public void onCloseOptionsDetailClicked(OpenPositionResponse item, int position) {
                actionListener.onEditPosition(item, context.getString(R.string.take_profit), false);
            }
        });
    }

    @Override
    public void clear() {
        super.clear();
        positions.clear();
    }

    @Override
    public void setItems(ArrayList items) {
        positions.clear();
        if (items != null) positions.addAll(items);
        super.setItems(items);
    }

    /**
     * A new price for a listed position (the same object, or the one with its symbol and side):
     * it becomes the position's last price and only the row's numbers are redrawn.
     */
    public void updatePosition(OpenPositionResponse position, double price) {
        if (position == null) return;
        for (int i = 0; i < positions.size(); i++) {
            OpenPositionResponse item = positions.get(i);
            boolean same = item == position || (item.getSymbol() != null && item.getSymbol().equalsIgnoreCase(position.getSymbol()) && item.isBuy() == position.isBuy());
            if (same) {
                if (price > 0) item.setLastPrice(price);
                item.updateUnrealisedRoePcntCalc();
                notifyItemChanged(i, PAYLOAD_VALUES);
                return;
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        if (payloads.contains(PAYLOAD_VALUES)) {
            bindPositionValues(positions.get(position), holder);
        } else {
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        OpenPositionViewHolder hold = (OpenPositionViewHolder) holder;
        String label = PositionLabels.getLabel(context, positions.get(position));
        if (hold.marketTag != null && !label.isEmpty()) {
            hold.marketTag.setText(label);
            hold.marketTag.setVisibility(View.VISIBLE);
        }
    }
}
