/*
 * Talks to a JSON news service over OkHttp. Each public method wraps a blocking request in
 * Observable.fromCallable, so nothing is sent until subscription and the request runs on the
 * subscriber's thread. url builds each address from the server address setting. call sends the
 * request, turns a non-success code into an IOException and parses the body as a JSON object, and
 * text reads its fields one by one.
 */
package app.ui.news;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalvelio.forbittrex.modules.news.domain.model.NewsConfigItem;
import com.zalvelio.forbittrex.modules.news.domain.model.NewsItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.util.FormatUtils;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import rx.Observable;
import settings.AppSettings;

/**
 * Reads the news service at the server address setting: the feeds with their on/off state, turning a feed on or off,
 * and the articles of the feeds turned on. Each call runs when its Observable is subscribed to.
 */
public class NewsFeedClient {
    /**
     * One client per instance, shared by all calls; connecting and each read give up after 5
     * seconds with an IOException.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build();
    private final Context context;

    public NewsFeedClient(Context context) {
        this.context = context;
    }

    public Observable<ArrayList<NewsConfigItem>> getFeeds() {
        return Observable.fromCallable(() -> {
            ArrayList<NewsConfigItem> feeds = new ArrayList<>();
            for (JsonElement element : get("news/feeds").getAsJsonArray("feeds"))
                feeds.add(toConfigItem(element.getAsJsonObject()));
            return feeds;
        });
    }

    public Observable<NewsConfigItem> setFeedEnabled(final NewsConfigItem item) {
        return Observable.fromCallable(() -> {
            // addPathSegment encodes the id as one segment, giving POST
            // news/feeds/<id>?enabled=true or false with an empty body.
            HttpUrl url = url("news/feeds").newBuilder().addPathSegment(item.getId())
                    .addQueryParameter("enabled", String.valueOf(item.isEnabled())).build();
            // Returns the feed as the service sends it back, not the item passed in.
            return toConfigItem(call(new Request.Builder().url(url).post(RequestBody.create(new byte[0])).build())
                    .getAsJsonObject("feed"));
        });
    }

    public Observable<ArrayList<NewsItem>> getNews() {
        return Observable.fromCallable(() -> {
            ArrayList<NewsItem> news = new ArrayList<>();
            JsonArray items = get("news/items").getAsJsonArray("items");
            for (JsonElement element : items) {
                JsonObject item = element.getAsJsonObject();
                news.add(new NewsItem(text(item, "feedTitle"), text(item, "coin"),
                        FormatUtils.parseDate(text(item, "publishedAt")), text(item, "imageUrl"),
                        text(item, "title"), text(item, "description")));
            }
            return news;
        });
    }

    private HttpUrl url(String path) throws IOException {
        String address = AppSettings.getInstance(context).getServerAddress();
        HttpUrl base = address == null ? null : HttpUrl.parse(address);
        // A missing or unparseable address fails the Observable with this IOException before any
        // request is made.
        if (base == null) throw new IOException("no news server address");
        // Resolved as a relative reference: a base path ending in /api/ gives /api/news/feeds,
        // while one ending in /api gives /news/feeds.
        return base.resolve(path);
    }

    private JsonObject get(String path) throws IOException {
        return call(new Request.Builder().url(url(path)).get().build());
    }

    private JsonObject call(Request request) throws IOException {
        // try-with-resources closes the response, and with it the body, on every path, including
        // when an exception is thrown.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful())
                throw new IOException("news service answered " + response.code() + " for " + request.url().encodedPath());
            // A body that is valid JSON but not an object throws from getAsJsonObject.
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    private static NewsConfigItem toConfigItem(JsonObject feed) {
        return new NewsConfigItem(text(feed, "id"), text(feed, "title"), text(feed, "description"), text(feed, "coin"),
                feed.has("enabled") && feed.get("enabled").getAsBoolean());
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // A missing key and a JSON null both give null; numbers and booleans come back as text.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
