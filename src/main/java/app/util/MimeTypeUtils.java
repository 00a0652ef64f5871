package app.util;

import android.webkit.MimeTypeMap;

import java.util.Locale;

public class MimeTypeUtils {

    /**
     * The mime type for the file extension of the path, or null when it has none or it is
     * unknown. Any file name works, spaces included.
     */
    public static String getMimeType(String path) {
        int dot = path.lastIndexOf('.');
        if (dot <= path.lastIndexOf('/')) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase(Locale.ROOT));
    }
}
