package app.util;

import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The local image uris that have loaded once, kept for the app's run. Image listeners record
 * them from the pipeline's threads.
 */
public class ImageUriCache {
    private static final Map<String, String> uris = new ConcurrentHashMap<>();

    /**
     * The key an image uri is stored under.
     */
    public static String keyOf(String uri) {
        return UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public static void put(String key, String uri) {
        uris.put(key, uri);
    }

    public static boolean contains(Uri uri) {
        return uris.containsKey(keyOf(uri.toString()));
    }
}
