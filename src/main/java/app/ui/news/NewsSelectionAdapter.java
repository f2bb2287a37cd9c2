/*
 * Shows a RecyclerView of news feed settings. Each row has a title, an optional description, a
 * circle-cropped coin icon and an on/off switch. Binding sets the switch from the item's enabled
 * flag. Only changes made by the user's own press are reported: the item's flag is updated in
 * place and the item is passed to the SelectionListener. Changes made in code, including the
 * setChecked call during binding, are dropped by the isPressed check.
 */
package app.ui.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.news.domain.model.NewsConfigItem;

import java.util.ArrayList;

import app.util.FormatUtils;

public class NewsSelectionAdapter extends RecyclerView.Adapter {

    public static class SelectionViewHolder extends RecyclerView.ViewHolder {
        public View container;
        public ImageView groupImage;
        public TextView groupTitle;
        public TextView groupDescription;
        public SwitchCompat enableSwitch;

        public SelectionViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.containerView);
            groupImage = itemView.findViewById(R.id.groupImage);
            groupTitle = itemView.findViewById(R.id.groupTitle);
            groupDescription = itemView.findViewById(R.id.groupDescription);
            enableSwitch = itemView.findViewById(R.id.enableSwitch);
        }
    }

    private Context context;
    private ArrayList items;
    private SelectionListener listener;

    /**
     * Keeps a reference to the caller's list, so the toggled items it reports are the same objects
     * the caller holds.
     */
    public NewsSelectionAdapter(Context mContext, ArrayList newsItems) {
        this.context = mContext;
        this.items = newsItems;
    }

    /**
     * Binds one row. The entry must be a NewsConfigItem, and a null entry leaves the row as it was
     * last bound.
     */
    public void bindSelectionItem(SelectionViewHolder holder, int position) {
        final NewsConfigItem item = (NewsConfigItem) items.get(position);
        if (item != null) {
            String symbol = item.getTitle();
            // The title is set as given, with no empty check, unlike the description.
            holder.groupTitle.setText(symbol);
            String desc = item.getDescription();
            if (desc != null && !desc.isEmpty()) {
                holder.groupDescription.setText(desc);
                holder.groupDescription.setVisibility(View.VISIBLE);
            } else {
                holder.groupDescription.setVisibility(View.GONE);
            }
            // The looked-up path is passed to Glide as is, with no fallback image.
            String imagePath = FormatUtils.getCoinImagePath(item.getCoinSymbol(), context);
            Glide.with(context).load(imagePath).apply(RequestOptions.circleCropTransform()).into(holder.groupImage);
            // The checked state is set before the new listener is attached, so this change can
            // reach only the previous item's listener, where the isPressed check filters it.
            holder.enableSwitch.setChecked(item.isEnabled());
            holder.enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton view, boolean checked) {
                    // Needs both a user press and a set listener; with no listener, the switch
                    // moves but the item's enabled flag stays unchanged.
                    if (view.isPressed() && listener != null) {
                        item.setEnabled(view.isChecked());
                        listener.onSelectionChanged(item);
                    }
                }
            });
        }
    }

    @Override
    public SelectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the parent's layout params are not applied to the row's
        // root view.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_feed_selection_item_row, null);
        SelectionViewHolder holder = new SelectionViewHolder(v);
        return holder;
    }

    public void setListener(SelectionListener mListener) {
        this.listener = mListener;
    }

    @Override
    public int getItemCount() {
        // The list given to the constructor must not be null.
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindSelectionItem((SelectionViewHolder) viewHolder, position);
    }

    /**
     * Receives the toggled item, whose enabled flag already holds the switch's new state.
     */
    public interface SelectionListener {
        void onSelectionChanged(NewsConfigItem item);
    }
}
