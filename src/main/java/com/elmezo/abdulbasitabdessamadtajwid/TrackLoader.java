/*
 * Finds a live stream's status page beside the stream URL, downloads it and turns its one line
 * into a LoadResult. load runs on TrackInfoTask's background thread: statusPageUrl builds the page
 * address, the HTTP exchange checks status and content type, readPage reads the text under a size
 * cap, and parseStatusPage splits the fields. Each way of failing ends in fail with its own code,
 * so the listener learns why no result came. Cancellation is checked while reading and again
 * before parsing.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads the status of a live stream from its server's Shoutcast v1 status page, 7.html, which
 * holds one line: {@code <html><body>current,online,peak,max,unique,bitrate,title</body></html>}.
 * Execute it with the stream's URL.
 *
 * <p>The page sits beside the stream: {@code http://host:port/;stream.mp3} and
 * {@code http://host:port/live} give {@code http://host:port/7.html}, {@code http://host:port/a/live}
 * gives {@code http://host:port/a/7.html}. Codes: {@link LoadListener#OK};
 * {@link LoadListener#ERROR_UNREACHABLE} when the server cannot be reached or the URL is not an
 * http(s) URL; {@link LoadListener#ERROR_NO_STATUS_PAGE} when it answers without a page (HTTP error,
 * audio instead of text); {@link LoadListener#ERROR_BAD_STATUS_PAGE} when the page is not a status
 * line.
 */
public class TrackLoader extends TrackInfoTask<String> {

    /**
     * Used for both connecting and reading, so each phase waits at most ten seconds.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    /** A status page is one short line; anything longer is not one. */
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    public TrackLoader(LoadListener listener) {
        super(listener);
    }

    @Override
    protected LoadResult load(String streamUrl) {
        String pageUrl = statusPageUrl(streamUrl);
        if (pageUrl == null) {
            return fail(LoadListener.ERROR_UNREACHABLE);
        }

        HttpURLConnection connection = null;
        String page;
        try {
            connection = (HttpURLConnection) new URL(pageUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A Shoutcast v1 server sends the stream itself to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android)");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                return fail(LoadListener.ERROR_NO_STATUS_PAGE);
            }
            String contentType = connection.getContentType();
            // A missing content type is let through; anything not text, such as the audio a server
            // sends in place of the page, counts as no status page.
            if (contentType != null && !contentType.toLowerCase(Locale.US).startsWith("text/")) {
                return fail(LoadListener.ERROR_NO_STATUS_PAGE);
            }
            page = readPage(connection.getInputStream());
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException from the URL classes is treated like a network failure.
            return fail(LoadListener.ERROR_UNREACHABLE);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // A task cancelled while reading returns without a code; onPostExecute does not call back
        // for it anyway.
        if (isCancelled()) {
            return LoadResult.none();
        }

        LoadResult result = parseStatusPage(page);
        return result != null ? result : fail(LoadListener.ERROR_BAD_STATUS_PAGE);
    }

    /**
     * The status page's URL for a stream URL, or null when the URL is not an http(s) URL with a
     * host.
     */
    static String statusPageUrl(String streamUrl) {
        URI uri;
        try {
            uri = new URI(streamUrl.trim());
        } catch (Exception e) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || uri.getHost() == null
                || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
            return null;
        }
        String path = uri.getRawPath();
        int slash = path != null ? path.lastIndexOf('/') : -1;
        // The last path segment is dropped: "/a/live" gives "/a/", "/;stream.mp3" gives "/", and
        // an empty path also gives "/"; query and fragment are never copied.
        String dir = slash >= 0 ? path.substring(0, slash + 1) : "/";
        StringBuilder url = new StringBuilder();
        // The raw authority keeps the port and any user info as written; only the scheme is
        // lowercased.
        url.append(scheme.toLowerCase(Locale.US)).append("://").append(uri.getRawAuthority())
                .append(dir).append("7.html");
        return url.toString();
    }

    /**
     * Parses the body of a status page: seven comma-separated fields, of which the last, the
     * title, may itself hold commas and HTML entities. Returns null when the page is not one.
     */
    static LoadResult parseStatusPage(String page) {
        String lower = page.toLowerCase(Locale.US);
        int bodyTag = lower.indexOf("<body");
        if (bodyTag < 0) {
            return null;
        }
        int bodyStart = lower.indexOf('>', bodyTag);
        // The closing tag is sought after the opening one; a missing '>' leaves bodyStart at -1,
        // which the check below rejects before substring runs.
        int bodyEnd = lower.indexOf("</body>", bodyStart + 1);
        if (bodyStart < 0 || bodyEnd < 0) {
            return null;
        }
        String body = page.substring(bodyStart + 1, bodyEnd).trim();
        // The limit of 7 keeps any commas of the title inside the last field: "5,1,9,100,4,64,A, B
        // &amp; C" gives six numbers and the title "A, B & C".
        String[] fields = body.split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        int[] numbers = new int[6];
        for (int i = 0; i < 6; i++) {
            try {
                numbers[i] = Integer.parseInt(fields[i].trim());
            } catch (NumberFormatException e) {
                return null;
            }
            // A negative count marks the page as not a status line.
            if (numbers[i] < 0) {
                return null;
            }
        }
        String title = decodeEntities(fields[6]).trim();
        // Field order: current listeners, online, peak, max, unique listeners, bitrate, title.
        return new LoadResult(title, numbers[1] != 0 ? 1 : 0, numbers[0], numbers[2], numbers[3],
                numbers[4], numbers[5]);
    }

    /** Undoes the XML escapes of the title; "&amp;" goes last so that it is not read twice. */
    private static String decodeEntities(String text) {
        // Replacing "&amp;" first would turn "&amp;lt;" into "&lt;" and then into "<"; done last,
        // it stays "&lt;".
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    /** The page as UTF-8 text; reading stops past MAX_PAGE_BYTES, which no status line fills. */
    private String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            int n;
            // The size check runs before each read, so up to one buffer beyond MAX_PAGE_BYTES may
            // be kept; a cancelled task stops before its next read.
            while (bytes.size() <= MAX_PAGE_BYTES && !isCancelled() && (n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
