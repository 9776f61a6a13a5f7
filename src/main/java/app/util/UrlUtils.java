package app.util;

/**
 * Tells remote addresses from local paths.
 */
public final class UrlUtils {

    private UrlUtils() {
    }

    /** True for an http or https address, whatever the case of the scheme. */
    public static boolean isRemoteUrl(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.trim().toLowerCase(java.util.Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }
}
