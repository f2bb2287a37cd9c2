package app.cache;

import android.content.Context;

import java.io.File;

/** The app's cache directory, emptied when what it holds may belong to another session. */
public class CacheManager {

    private static CacheManager instance;

    private final File cacheDir;

    private CacheManager(Context context) {
        this.cacheDir = context.getApplicationContext().getCacheDir();
    }

    public static synchronized CacheManager get(Context context) {
        if (instance == null) {
            instance = new CacheManager(context);
        }
        return instance;
    }

    /** Deletes every file and folder in the cache directory. */
    public void clear() {
        File[] children = cacheDir.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
