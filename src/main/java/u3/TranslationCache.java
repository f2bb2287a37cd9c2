package u3;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Translations already fetched, by key, so that the same text is not sent twice (last 200 kept). */
public class TranslationCache {

    private static final int MAX_ENTRIES = 200;
    private static TranslationCache instance;

    private final Map<String, String> entries = Collections.synchronizedMap(
            new LinkedHashMap<String, String>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                    return size() > MAX_ENTRIES;
                }
            });

    public static synchronized TranslationCache getInstance() {
        if (instance == null) {
            instance = new TranslationCache();
        }
        return instance;
    }

    /** The cached translation, or "" when there is none. */
    public String getCachedTranslation(String key) {
        String value = entries.get(key);
        return value != null ? value : "";
    }

    public void cacheTranslation(String key, String translation) {
        if (key != null && translation != null) {
            entries.put(key, translation);
        }
    }
}
