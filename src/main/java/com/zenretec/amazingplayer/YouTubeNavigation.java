package com.zenretec.amazingplayer;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Locale;

/** URL policy for the in-app YouTube browser. */
final class YouTubeNavigation {
    static final String HOME = "https://m.youtube.com/";
    static final int MAX_URL_LENGTH = 4_096;

    private YouTubeNavigation() {}

    static boolean isYouTubeUrl(String raw) {
        URI uri = secureUri(raw);
        if (uri == null) return false;
        // secureUri has already rejected a null host. Matching is exact, so only these four hosts
        // count and other subdomains do not.
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        return host.equals("youtube.com") || host.equals("www.youtube.com")
            || host.equals("m.youtube.com") || host.equals("youtu.be");
    }

    /** YouTube plus Google's consent endpoints may stay in-app. */
    static boolean isInAppUrl(String raw) {
        // Checked first so the YouTube hosts never depend on the consent list.
        if (isYouTubeUrl(raw)) return true;
        URI uri = secureUri(raw);
        if (uri == null) return false;
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        return host.equals("consent.youtube.com") || host.equals("consent.google.com");
    }

    /** Allows ordinary HTTPS links while rejecting userinfo and ports other than 443. */
    static boolean isExternalHttps(String raw) {
        return secureUri(raw) != null;
    }

    /** Detects sign-in on either the YouTube hosts or the Google account gateway. */
    static boolean isSignInUrl(String raw) {
        URI uri = secureUri(raw);
        if (uri == null) return false;
        // Any path on the account gateway counts as sign-in; on YouTube hosts only /signin and
        // /login paths and their subpaths do.
        if (uri.getHost().equalsIgnoreCase("accounts.google.com")) return true;
        String path = uri.getPath() == null ? "" : uri.getPath();
        return isYouTubeUrl(raw) && (path.equals("/signin") || path.startsWith("/signin/")
            || path.equals("/login") || path.startsWith("/login/"));
    }

    /** Converts address-bar input (URL or search text) into a YouTube URL. */
    static String searchOrLink(String input) {
        String text = input == null ? "" : input.trim();
        if (text.isEmpty()) return HOME;
        if (isYouTubeUrl(text)) return text;
        // Lets typed input without a scheme, such as "youtube.com/watch?v=…", open as a link
        // instead of becoming a search.
        if (isYouTubeUrl("https://" + text)) return "https://" + text;
        // Search text is capped at 512 characters before encoding, so the query length has an
        // upper bound.
        if (text.length() > 512) text = text.substring(0, 512);
        try {
            return "https://m.youtube.com/results?search_query="
                + URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException error) {
            // Every Android runtime supports UTF-8, but never leave the invariant ambiguous.
            throw new AssertionError(error);
        }
    }

    static String hostLabel(String raw) {
        URI uri = secureUri(raw);
        return uri == null ? "YouTube" : uri.getHost().toLowerCase(Locale.ROOT);
    }

    private static URI secureUri(String raw) {
        // Length is checked before parsing, so oversized input is never handed to the URI parser.
        if (raw == null || raw.length() > MAX_URL_LENGTH) return null;
        try {
            URI uri = new URI(raw);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getRawUserInfo() != null) {
                return null;
            }
            // -1 means no explicit port; an explicit 443 is also accepted.
            if (uri.getPort() != -1 && uri.getPort() != 443) return null;
            return uri;
        } catch (Exception ignored) {
            return null;
        }
    }
}
