/*
 * Shows one of two lists in a single RecyclerView, chosen once in onCreateView from the
 * ARG_SELECTION argument: the news articles, or the feeds with their on/off state. Each load runs
 * on the io scheduler and is delivered on the main thread. It then sets a new adapter with this
 * fragment as its listener and updates the empty label. Every request is added to one
 * CompositeSubscription, which onDestroyView clears so that no callback reaches the views after
 * they are gone.
 */
package app.ui.news;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.news.domain.model.NewsConfigItem;
import com.zalvelio.forbittrex.modules.news.domain.model.NewsItem;

import java.util.ArrayList;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * The news screen: the articles of the feeds turned on (a tap opens the whole article), or, with the "selection"
 * argument, the feeds with a switch each that turns the feed on or off at the news service.
 */
public class NewsFragment extends Fragment implements NewsAdapter.NewsClickListener, NewsSelectionAdapter.SelectionListener {
    /**
     * Argument key read in onCreateView; when it is false or absent, the article list is shown.
     */
    public static final String ARG_SELECTION = "selection";

    private final CompositeSubscription subscriptions = new CompositeSubscription();
    private NewsFeedClient client;
    private RecyclerView list;
    private TextView emptyLabel;

    public static NewsFragment newInstance(boolean selection) {
        NewsFragment fragment = new NewsFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SELECTION, selection);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news, container, false);
        list = view.findViewById(R.id.newsList);
        emptyLabel = view.findViewById(R.id.newsEmptyLabel);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // The client is built with the application context, not the activity.
        client = new NewsFeedClient(requireContext().getApplicationContext());
        // Null arguments, as when the fragment is created without newInstance, fall through to the
        // article list.
        if (getArguments() != null && getArguments().getBoolean(ARG_SELECTION)) loadFeeds();
        else loadNews();
        return view;
    }

    private void loadNews() {
        subscribe(client.getNews().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(items -> {
                    // Each result gets a new adapter, which replaces whatever list was shown
                    // before.
                    NewsAdapter adapter = new NewsAdapter(getContext(), items);
                    adapter.setListener(this);
                    list.setAdapter(adapter);
                    // The label shows only for an empty result; the list itself stays set either
                    // way.
                    showEmpty(items.isEmpty(), R.string.news_empty);
                }, error -> showEmpty(true, R.string.news_load_error)));
    }

    private void loadFeeds() {
        subscribe(client.getFeeds().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(items -> {
                    NewsSelectionAdapter adapter = new NewsSelectionAdapter(getContext(), items);
                    adapter.setListener(this);
                    list.setAdapter(adapter);
                    showEmpty(items.isEmpty(), R.string.news_feeds_empty);
                }, error -> showEmpty(true, R.string.news_load_error)));
    }

    private void subscribe(Subscription subscription) {
        subscriptions.add(subscription);
    }

    /**
     * The text is set even when the label is hidden, so the next call only needs to change the
     * visibility.
     */
    private void showEmpty(boolean empty, int message) {
        emptyLabel.setText(message);
        emptyLabel.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onNewsClick(NewsItem item) {
        // The description is HTML; a null description gives a dialog with a title and no message.
        new AlertDialog.Builder(requireContext())
                .setTitle(item.getTitle())
                .setMessage(item.getDescription() == null ? null : Html.fromHtml(item.getDescription()))
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /** Sends the feed's new state to the news service; if it is refused, the list is read again to show the real state. */
    @Override
    public void onSelectionChanged(NewsConfigItem item) {
        // Success leaves the list untouched. A failure calls loadFeeds, which rebuilds the whole
        // selection list from the service's state.
        subscribe(client.setFeedEnabled(item).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(saved -> {
                }, error -> loadFeeds()));
    }

    @Override
    public void onDestroyView() {
        // Cleared before super, so pending results cannot touch list or emptyLabel after the view
        // is destroyed; clear() leaves the container usable if the view is created again.
        subscriptions.clear();
        super.onDestroyView();
    }
}
