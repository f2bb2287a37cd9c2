/*
 * Feeds a RecyclerView with news rows from an untyped list of NewsItem objects. It inflates one
 * row layout per view holder and fills it in bindNewsItem. Each optional field shows only when it
 * has a value; otherwise it is set to GONE, so a recycled row does not show the previous item's
 * value for that field. The coin icon falls back to the bundled logo when no path comes back or
 * the lookup throws. A tap on a row goes to the NewsClickListener, which is read when the tap
 * happens.
 */
package app.ui.news;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.news.domain.model.NewsItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import app.util.FormatUtils;

public class NewsAdapter extends RecyclerView.Adapter {

    /**
     * Looks up the row's child views once per inflated row, so binding does not repeat the
     * findViewById calls.
     */
    public static class NewsViewHolder extends RecyclerView.ViewHolder {
        public View container;
        public ImageView groupImage;
        public TextView groupTitle;
        public TextView newsDate;
        public ImageView newsImage;
        public TextView newsTitle;
        public TextView newsDescription;

        public NewsViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.containerView);
            groupImage = itemView.findViewById(R.id.groupImage);
            groupTitle = itemView.findViewById(R.id.groupTitle);
            newsDate = itemView.findViewById(R.id.newsDate);
            newsImage = itemView.findViewById(R.id.newsImage);
            newsTitle = itemView.findViewById(R.id.newsTitle);
            newsDescription = itemView.findViewById(R.id.newsDescription);
        }
    }

    private Context context;
    private ArrayList items;
    private NewsClickListener listener;
    /**
     * Timestamp pattern with two-digit month and day, a four-digit year and 24-hour time; one
     * instance is shared by all rows.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");

    /**
     * Keeps a reference to the caller's list, not a copy, so later changes to it appear once the
     * adapter is notified.
     */
    public NewsAdapter(Context mContext, ArrayList newsItems) {
        this.context = mContext;
        this.items = newsItems;
    }

    /**
     * Fills one row from the entry at position. The entry must be a NewsItem or the cast throws,
     * and a null entry leaves the views as they were last bound.
     */
    public void bindNewsItem(NewsViewHolder holder, int position) {
        final NewsItem item = (NewsItem) items.get(position);
        if (item != null) {

            String mTitle = item.getGroupTitle();
            if (mTitle != null && !mTitle.isEmpty()) {
                holder.groupTitle.setText(mTitle);
                holder.groupTitle.setVisibility(View.VISIBLE);
            } else {
                holder.groupTitle.setVisibility(View.GONE);
            }

            // The coin icon is circle-cropped. The app logo is used both when the lookup returns
            // null or empty and when it throws.
            try {
                String path = FormatUtils.getCoinImagePath(item.getCoinSymbol(), context);
                if (path != null && !path.isEmpty()) {
                    Glide.with(context).load(path).apply(RequestOptions.circleCropTransform()).into(holder.groupImage);
                } else {
                    Glide.with(context).load(R.drawable.logo).apply(RequestOptions.circleCropTransform()).into(holder.groupImage);
                }
            } catch (Exception e) {
                Glide.with(context).load(R.drawable.logo).apply(RequestOptions.circleCropTransform()).into(holder.groupImage);
            }

            // Starts empty, so a format that throws leaves the date hidden.
            String dateString = "";
            try {
                dateString = dateFormat.format(item.getDate());
            } catch (Exception iex) {
            }
            if (dateString != null && !dateString.isEmpty()) {
                holder.newsDate.setVisibility(View.VISIBLE);
            } else {
                holder.newsDate.setVisibility(View.GONE);
            }
            // The text is set even when empty, so a recycled row drops its old date.
            holder.newsDate.setText(dateString);


            // Glide is called only when a URL exists; otherwise the image view is just hidden.
            String path = item.getImageUrl();
            if (path != null && !path.isEmpty()) {
                Glide.with(context).load(path).into(holder.newsImage);
                holder.newsImage.setVisibility(View.VISIBLE);
            } else {
                holder.newsImage.setVisibility(View.GONE);
            }

            String mtitle = item.getTitle();
            if (mtitle != null && !mtitle.isEmpty()) {
                holder.newsTitle.setText(mtitle);
                holder.newsTitle.setVisibility(View.VISIBLE);
            } else {
                holder.newsTitle.setVisibility(View.GONE);
            }

            String mDescription = item.getDescription();
            if (mDescription != null && !mDescription.isEmpty()) {
                // The description is parsed as HTML, so markup is rendered as styling instead of
                // shown as raw tags.
                Spanned html = Html.fromHtml(mDescription);
                holder.newsDescription.setText(html);
                holder.newsDescription.setVisibility(View.VISIBLE);
            } else {
                holder.newsDescription.setVisibility(View.GONE);
            }

            // A new click listener is attached on every bind, replacing the one from the holder's
            // previous item; it captures this row's item.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener field is read at click time, so a listener set after binding
                    // still receives the tap.
                    if(listener != null)
                        listener.onNewsClick(item);
                }
            });
        }
    }

    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the parent's layout params are not applied to the row's
        // root view.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_item_row, null);
        NewsViewHolder holder = new NewsViewHolder(v);
        return holder;
    }

    public void setListener(NewsClickListener mListener) {
        this.listener = mListener;
    }

    @Override
    public int getItemCount() {
        // The list given to the constructor must not be null.
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Every holder comes from onCreateViewHolder, so the cast holds.
        bindNewsItem((NewsViewHolder) viewHolder, position);
    }

    /**
     * Lets the owning screen react to a tapped row; it receives the item bound to that row.
     */
    public interface NewsClickListener {
        void onNewsClick(NewsItem item);
    }
}
