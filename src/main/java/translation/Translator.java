package translation;

import android.content.Context;

import org.json.JSONObject;

import java.net.URLEncoder;

import app.proxy.HttpClientFactory;
import okhttp3.Request;
import okhttp3.Response;
import rx.Observable;
import u3.TranslationCache;

/**
 * Translates a message (for example an exchange's error text) from one language to another
 * through the MyMemory service; answers are cached. The request goes through the app's HTTP
 * client, which points it at the configured server.
 */
public class Translator {

    private static final String SERVICE_URL = "https://api.mymemory.translated.net/get?q=%1$s&langpair=%2$s";
    private static Translator instance;

    private Translator() {
    }

    public static synchronized Translator getInstance(Context context) {
        if (instance == null) {
            instance = new Translator();
        }
        return instance;
    }

    /**
     * Emits the text in language {@code to} (the text itself when both languages are the same);
     * fails when the service gives no translation.
     */
    public Observable<String> translate(final String text, final String from, final String to) {
        return Observable.fromCallable(() -> {
            if (text == null || text.isEmpty() || to == null || to.isEmpty() || to.equalsIgnoreCase(from)) {
                return text;
            }
            String key = from + "|" + to + "|" + text;
            String cached = TranslationCache.getInstance().getCachedTranslation(key);
            if (!cached.isEmpty()) {
                return cached;
            }
            String url = String.format(SERVICE_URL,
                    URLEncoder.encode(text, "UTF-8").replace("+", "%20"), from + "|" + to);
            Request request = new Request.Builder().get().url(url).build();
            try (Response response = HttpClientFactory.createClientBuilder().build().newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    throw new IllegalStateException("translation failed: HTTP " + response.code());
                }
                JSONObject body = new JSONObject(response.body().string());
                String translated = body.getJSONObject("responseData").getString("translatedText");
                if (translated.isEmpty()) {
                    throw new IllegalStateException("translation failed: empty answer");
                }
                TranslationCache.getInstance().cacheTranslation(key, translated);
                return translated;
            }
        });
    }
}
