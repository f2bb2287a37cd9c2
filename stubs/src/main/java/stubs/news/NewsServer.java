/*
 * Stands in for the news service the app's news screens read (app.ui.news.NewsFeedClient): the feeds a user can
 * turn on or off, and the articles of the feeds turned on. It answers on a loopback port from the starting data in
 * /stubs/news/news-data.json and keeps the feeds' on/off state while it runs.
 *   GET  /news/feeds                      {"feeds":[{id,title,description,coin,enabled}]}
 *   POST /news/feeds/<id>?enabled=<bool>  {"feed":{...}}, 404 for an unknown feed
 *   GET  /news/items                      {"items":[{feed,feedTitle,coin,publishedAt,imageUrl,title,description}]}
 *                                         of the feeds turned on, newest first
 */
package stubs.news;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The stand-in news service: start() gives its base URL, stop() ends it. */
public class NewsServer extends Dispatcher {
    static final Gson GSON = new Gson();
    static NewsServer running;

    /** Feeds by id, in the order of the starting data. */
    final Map<String, JsonObject> feeds = new LinkedHashMap<>();
    final List<JsonObject> articles = new ArrayList<>();
    final MockWebServer server = new MockWebServer();

    public NewsServer(String resource) {
        try (Reader in = new InputStreamReader(NewsServer.class.getResourceAsStream(resource), StandardCharsets.UTF_8)) {
            JsonObject data = JsonParser.parseReader(in).getAsJsonObject();
            for (JsonElement feed : data.getAsJsonArray("feeds"))
                feeds.put(feed.getAsJsonObject().get("id").getAsString(), feed.getAsJsonObject());
            for (JsonElement article : data.getAsJsonArray("articles"))
                articles.add(article.getAsJsonObject());
        } catch (IOException e) {
            throw new IllegalStateException("news data " + resource, e);
        }
        articles.sort((x, y) -> Long.compare(y.get("publishedAt").getAsLong(), x.get("publishedAt").getAsLong()));
        server.setDispatcher(this);
    }

    /** Starts the shared server with the bundled starting data (once); returns its base URL, e.g. http://127.0.0.1:40123/. */
    public static synchronized String start() {
        if (running == null) {
            NewsServer s = new NewsServer("/stubs/news/news-data.json");
            try {
                s.server.start(InetAddress.getLoopbackAddress(), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            running = s;
        }
        return running.server.url("/").toString();
    }

    public static synchronized void stop() {
        if (running != null) {
            try {
                running.server.shutdown();
            } catch (IOException ignored) {
            }
        }
        running = null;
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        String method = request.getMethod();
        if (method.equals("GET") && path.equals("/news/feeds")) {
            JsonArray list = new JsonArray();
            for (JsonObject feed : feeds.values()) list.add(feed);
            return json(200, "feeds", list);
        }
        if (method.equals("POST") && path.startsWith("/news/feeds/")) {
            JsonObject feed = feeds.get(url.pathSegments().get(2));
            String enabled = url.queryParameter("enabled");
            if (feed == null) return json(404, "error", GSON.toJsonTree("unknown feed"));
            if (enabled == null) return json(400, "error", GSON.toJsonTree("enabled missing"));
            feed.addProperty("enabled", Boolean.parseBoolean(enabled));
            return json(200, "feed", feed);
        }
        if (method.equals("GET") && path.equals("/news/items")) {
            JsonArray list = new JsonArray();
            for (JsonObject article : articles) {
                JsonObject feed = feeds.get(article.get("feed").getAsString());
                if (feed == null || !feed.get("enabled").getAsBoolean()) continue;
                JsonObject item = article.deepCopy();
                item.addProperty("feedTitle", feed.get("title").getAsString());
                item.addProperty("coin", feed.get("coin").getAsString());
                list.add(item);
            }
            return json(200, "items", list);
        }
        return json(404, "error", GSON.toJsonTree("no such path " + path));
    }

    static MockResponse json(int status, String key, JsonElement value) {
        JsonObject body = new JsonObject();
        body.add(key, value);
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(GSON.toJson(body));
    }
}
