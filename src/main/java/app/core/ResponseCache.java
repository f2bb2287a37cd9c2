package app.core;

import android.content.Context;
import android.net.Uri;

import com.zalvelio.forbittrex.modules.main.presentation.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import app.util.ExchangeEndpoints;
import app.util.KucoinEndpoints;

/**
 * Keeps the last good answer of the exchange-info endpoints (ExchangeEndpoints, KucoinEndpoints)
 * as files in the app's files directory, under the file names those maps give, so that the app
 * can start from them when the exchange can't be reached.
 */
public class ResponseCache {

    private static ResponseCache instance;

    private final File dir;

    private ResponseCache(Context context) {
        this.dir = new File(context.getFilesDir(), "response_cache");
    }

    public static synchronized ResponseCache getInstance() {
        if (instance == null) {
            instance = new ResponseCache(Application.getInstance());
        }
        return instance;
    }

    /**
     * File name under which the answer of this URL is kept, or null when the URL is not cached.
     * A URL matches by its path and query too, so a request sent to another host still finds its
     * entry.
     */
    public String getCacheKey(String url) {
        if (url == null) {
            return null;
        }
        String key = lookup(ExchangeEndpoints.bitgetEndpoints, url);
        return key != null ? key : lookup(KucoinEndpoints.kucoinEndpoints, url);
    }

    private static String lookup(Map endpoints, String url) {
        Object exact = endpoints.get(url);
        if (exact != null) {
            return exact.toString();
        }
        String pathAndQuery = pathAndQuery(url);
        for (Object entry : endpoints.entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            if (pathAndQuery.equals(pathAndQuery(e.getKey().toString()))) {
                return e.getValue().toString();
            }
        }
        return null;
    }

    private static String pathAndQuery(String url) {
        Uri uri = Uri.parse(url);
        String query = uri.getEncodedQuery();
        return uri.getEncodedPath() + (query != null ? "?" + query : "");
    }

    public synchronized void store(String body, String fileName) {
        if (body == null || fileName == null) {
            return;
        }
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        File tmp = new File(dir, fileName + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            tmp.delete();
            return;
        }
        tmp.renameTo(new File(dir, fileName));
    }

    /** The kept answer stored under this file name, or null when there is none. */
    public synchronized String get(String fileName) {
        File file = new File(dir, fileName);
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(data, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
