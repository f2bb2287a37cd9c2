package openpositions.ui;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;

import java.util.ArrayList;

/**
 * Open-position row adapters: their items, their row listener, and the partial refreshes of an
 * already bound row (orders button and chart lines, chart data, numbers).
 */
public abstract class BaseOpenPositionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public abstract void clear();

    public abstract void setListener(OpenPositionListener listener);

    public abstract void setItems(ArrayList items);

    public abstract void bindOrders(OpenPositionResponse item, RecyclerView.ViewHolder holder);

    public abstract void bindChart(OpenPositionResponse item, RecyclerView.ViewHolder holder);

    public abstract void bindPositionValues(OpenPositionResponse item, RecyclerView.ViewHolder holder);
}
