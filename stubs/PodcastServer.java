/*
 * Stand-in server for the app's network sources, for development and tests. It stands in for:
 *  - the two podcast feed hosts (RSS 2.0 with the itunes namespace): /podcast28669.xml and
 *    /podcast28670.xml, three episodes each;
 *  - the hosts of the episodes' audio files: /audio/<name>.mp3, small MP3 files of silence made
 *    here (MPEG-1 layer III, 32 kbit/s, mono, with an ID3v2 title/artist/album tag); names not in
 *    a feed, such as missing.mp3 (the third episode of podcast28670), answer 404;
 *  - the live stream's Shoutcast v1 server: /live streams MP3 frames in real time and ends after
 *    LIVE_SECONDS; its status page /7.html is "<html><body>current,online,peak,max,unique,bitrate,
 *    title</body></html>" with real listener counts. Two more streams exercise the app's error
 *    paths: /bad/live, whose status page /bad/7.html is not a status line, and /nostatus/live,
 *    which has no status page (/nostatus/7.html is 404).
 *  - /image.png, the channels' itunes:image.
 *
 * Plain Java 17, no dependencies: java stubs/PodcastServer.java [port]   (default 8765)
 * Listens on 127.0.0.1 only. The feeds are generated from the tables below and never change; a
 * test that needs other content starts its own instance. URLs inside the feeds use the request's
 * Host header (so an emulator reaching the host as 10.0.2.2:8765 gets URLs it can open), or
 * localhost:<port> when there is none. Every request is logged to stdout as one line.
 */

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class PodcastServer {

    static final int DEFAULT_PORT = 8765;
    /** A /live response ends after this long. */
    static final int LIVE_SECONDS = 30;
    /** Listeners allowed on the live streams together; more get 503. The status page's "max". */
    static final int MAX_LISTENERS = 8;

    static final int BITRATE_KBPS = 32;
    static final int SAMPLE_RATE = 44100;
    static final int SAMPLES_PER_FRAME = 1152;
    /** 144 * bitrate / sample rate, without padding: 104 bytes. */
    static final int FRAME_BYTES = 144 * BITRATE_KBPS * 1000 / SAMPLE_RATE;

    record Episode(String name, String title, String description, String pubDate, int seconds,
            String author) {
    }

    record Feed(String name, String title, String description, String author,
            Episode[] episodes) {
    }

    static final String AUTHOR = "Abdul Basit Abdessamad";

    static final Feed[] FEEDS = {
        new Feed("podcast28669", "Tajwid Lessons",
                "Rules of Quran recitation (tajwid), one rule per episode.", AUTHOR,
                new Episode[] {
                    new Episode("fatiha", "Surah Al-Fatiha",
                            "Recitation of Surah Al-Fatiha with the rules of madd.",
                            "Mon, 06 Jan 2025 08:00:00 +0000", 5, AUTHOR),
                    new Episode("ikhlas", "Surah Al-Ikhlas",
                            "Recitation of Surah Al-Ikhlas: qalqala & ghunna.",
                            "Mon, 13 Jan 2025 08:00:00 +0000", 8, AUTHOR),
                    new Episode("falaq", "Surah Al-Falaq",
                            "Recitation of Surah Al-Falaq, verse by verse.",
                            "Mon, 20 Jan 2025 08:00:00 +0000", 12, AUTHOR),
                }),
        new Feed("podcast28670", "Quran Recitations",
                "Complete surahs recited by Abdul Basit Abdessamad.", AUTHOR,
                new Episode[] {
                    new Episode("nas", "Surah An-Nas",
                            "The last surah of the Quran.",
                            "Fri, 07 Feb 2025 18:30:00 +0000", 6, AUTHOR),
                    new Episode("kawthar", "Surah Al-Kawthar",
                            "The shortest surah, three verses.",
                            "Fri, 14 Feb 2025 18:30:00 +0000", 4, AUTHOR),
                    // Its audio is never served: the episode the server cannot serve.
                    new Episode("missing", "Surah Al-Asr",
                            "An episode whose audio file is missing on the server.",
                            "Fri, 21 Feb 2025 18:30:00 +0000", 9, AUTHOR),
                }),
    };

    /** Names under /audio/ that answer 404 although a feed lists them. */
    static final Set<String> MISSING_AUDIO = Set.of("missing");

    /** What the live stream "plays": the title changes every minute, in this order. */
    static final String[] LIVE_TITLES = {
        AUTHOR + " - Surah Al-Fatiha, verses 1-7",
        AUTHOR + " - Surah Al-Mulk",
        AUTHOR + " - Surah Ar-Rahman",
    };

    final int port;
    final Map<String, byte[]> audio = new LinkedHashMap<>();
    final byte[] image;
    final Object listenersLock = new Object();
    int currentListeners;
    int peakListeners;
    /** Remote addresses of the current listeners, one entry per connection. */
    final Map<String, Integer> listenerAddresses = new LinkedHashMap<>();

    PodcastServer(int port) throws IOException {
        this.port = port;
        for (Feed feed : FEEDS) {
            for (Episode episode : feed.episodes()) {
                if (!MISSING_AUDIO.contains(episode.name())) {
                    audio.put(episode.name(), mp3(episode.title(), episode.author(), feed.title(),
                            episode.seconds()));
                }
            }
        }
        image = png();
    }

    public static void main(String[] args) throws IOException {
        int port = DEFAULT_PORT;
        if (args.length > 0) {
            try {
                port = Integer.parseInt(args[0]);
            } catch (NumberFormatException e) {
                System.err.println("usage: java PodcastServer.java [port]");
                System.exit(2);
            }
        }
        new PodcastServer(port).start();
    }

    void start() throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        // Live listeners hold a thread each, so the pool leaves room for the other requests.
        ExecutorService pool = Executors.newFixedThreadPool(MAX_LISTENERS + 8);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        System.out.println("PodcastServer listening on http://127.0.0.1:" + port + "/");
        System.out.flush();
    }

    // ---------------------------------------------------------------------------------------------
    // Routing

    static final Pattern AUDIO_PATH = Pattern.compile("/audio/([A-Za-z0-9_-]+)\\.mp3");

    void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int status;
        try {
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                status = sendText(exchange, 405, "text/plain", "Only GET and HEAD\n");
            } else if (path.equals("/podcast28669.xml") || path.equals("/podcast28670.xml")) {
                Feed feed = path.contains("28669") ? FEEDS[0] : FEEDS[1];
                status = sendText(exchange, 200, "application/rss+xml; charset=utf-8",
                        rss(feed, baseUrl(exchange)));
            } else if (path.equals("/7.html")) {
                status = sendText(exchange, 200, "text/html; charset=utf-8", statusPage());
            } else if (path.equals("/bad/7.html")) {
                status = sendText(exchange, 200, "text/html; charset=utf-8",
                        "<html><head><title>SHOUTcast Administrator</title></head>"
                                + "<body>Stream status is not available.</body></html>");
            } else if (path.equals("/live") || path.equals("/bad/live")
                    || path.equals("/nostatus/live")) {
                status = live(exchange);
            } else if (path.equals("/image.png")) {
                status = sendBytes(exchange, 200, "image/png", image);
            } else {
                Matcher m = AUDIO_PATH.matcher(path);
                byte[] file = m.matches() ? audio.get(m.group(1)) : null;
                if (file != null) {
                    status = sendAudio(exchange, file);
                } else {
                    status = sendText(exchange, 404, "text/plain", "Not found: " + path + "\n");
                }
            }
        } catch (IOException e) {
            // The client went away.
            status = -1;
        } finally {
            exchange.close();
        }
        System.out.println(method + " " + exchange.getRequestURI() + " -> "
                + (status < 0 ? "aborted" : String.valueOf(status)));
        System.out.flush();
    }

    /** "http://host:port" from the Host header when it is a plain host[:port], else localhost. */
    String baseUrl(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || !host.matches("[A-Za-z0-9.\\-]+(:[0-9]{1,5})?|\\[[0-9A-Fa-f:.]+\\](:[0-9]{1,5})?")) {
            host = "localhost:" + port;
        }
        return "http://" + host;
    }

    int sendText(HttpExchange exchange, int status, String type, String body) throws IOException {
        return sendBytes(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    int sendBytes(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", type);
        headers.set("Cache-Control", "no-cache");
        if ("HEAD".equals(exchange.getRequestMethod())) {
            headers.set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        return status;
    }

    static final Pattern RANGE = Pattern.compile("bytes=([0-9]*)-([0-9]*)");

    /** An audio file, honouring a single "Range: bytes=a-b" as media players send. */
    int sendAudio(HttpExchange exchange, byte[] file) throws IOException {
        Headers headers = exchange.getResponseHeaders();
        headers.set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range != null ? RANGE.matcher(range.trim()) : null;
        if (m == null || !m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
            return sendBytes(exchange, 200, "audio/mpeg", file);
        }
        int start;
        int end;
        if (m.group(1).isEmpty()) {
            int suffix = (int) Math.min(Long.parseLong(m.group(2)), file.length);
            start = file.length - suffix;
            end = file.length - 1;
        } else {
            long first = Long.parseLong(m.group(1));
            long last = m.group(2).isEmpty() ? file.length - 1 : Long.parseLong(m.group(2));
            if (first >= file.length || last < first) {
                headers.set("Content-Range", "bytes */" + file.length);
                return sendText(exchange, 416, "text/plain", "Range not satisfiable\n");
            }
            start = (int) first;
            end = (int) Math.min(last, file.length - 1);
        }
        byte[] part = new byte[end - start + 1];
        System.arraycopy(file, start, part, 0, part.length);
        headers.set("Content-Range", "bytes " + start + "-" + end + "/" + file.length);
        return sendBytes(exchange, 206, "audio/mpeg", part);
    }

    // ---------------------------------------------------------------------------------------------
    // The live stream

    int live(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (listenersLock) {
            if (currentListeners >= MAX_LISTENERS) {
                return sendText(exchange, 503, "text/plain", "Server full\n");
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.merge(address, 1, Integer::sum);
        }
        try {
            // These icy- headers go out on a plain HTTP 200 response with a chunked body, whereas
            // a Shoutcast v1 server answers with an "ICY 200 OK" status line.
            Headers headers = exchange.getResponseHeaders();
            headers.set("Content-Type", "audio/mpeg");
            headers.set("Cache-Control", "no-cache");
            headers.set("icy-name", "Quran Live (stand-in)");
            headers.set("icy-br", String.valueOf(BITRATE_KBPS));
            headers.set("icy-pub", "0");
            // The Icy-MetaData request header is ignored: no icy-metaint header is sent and no
            // title blocks are mixed into the audio. A Shoutcast server sends both to a client
            // that asks for them. Here the titles come only from the status page.
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(200, -1);
                return 200;
            }
            exchange.sendResponseHeaders(200, 0);
            byte[] frame = silentFrame();
            // Real time: one second of frames per second, sent ten times a second.
            int framesPerTenth = 4;
            long framesSent = 0;
            long start = System.nanoTime();
            long end = start + LIVE_SECONDS * 1_000_000_000L;
            try (OutputStream out = exchange.getResponseBody()) {
                // The body always stops at the time limit, whereas a Shoutcast stream keeps going
                // until the listener disconnects.
                while (System.nanoTime() < end) {
                    for (int i = 0; i < framesPerTenth; i++) {
                        out.write(frame);
                    }
                    out.flush();
                    framesSent += framesPerTenth;
                    long due = start + framesSent * SAMPLES_PER_FRAME * 1_000_000_000L / SAMPLE_RATE;
                    long wait = due - System.nanoTime();
                    if (wait > 0) {
                        Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                    }
                }
            }
            return 200;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        } finally {
            synchronized (listenersLock) {
                currentListeners--;
                listenerAddresses.computeIfPresent(address, (k, n) -> n > 1 ? n - 1 : null);
            }
        }
    }

    /** The Shoutcast v1 status line for /live (counts cover all three stream paths). */
    String statusPage() {
        int current;
        int peak;
        int unique;
        synchronized (listenersLock) {
            current = currentListeners;
            peak = peakListeners;
            unique = listenerAddresses.size();
        }
        String title = LIVE_TITLES[(int) ((System.currentTimeMillis() / 60_000L) % LIVE_TITLES.length)];
        // The second field is fixed at 1, so the stream is always reported as up. A Shoutcast
        // server reports 0 there while no source is connected. The title follows the clock, not
        // the audio sent, which is always silence.
        return "<html><body>" + current + ",1," + peak + "," + MAX_LISTENERS + "," + unique + ","
                + BITRATE_KBPS + "," + html(title) + "</body></html>";
    }

    // ---------------------------------------------------------------------------------------------
    // Feeds

    String rss(Feed feed, String base) {
        StringBuilder doc = new StringBuilder();
        doc.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        doc.append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n");
        doc.append("<channel>\n");
        doc.append("  <title>").append(xml(feed.title())).append("</title>\n");
        doc.append("  <description>").append(xml(feed.description())).append("</description>\n");
        doc.append("  <link>").append(xml(base + "/")).append("</link>\n");
        doc.append("  <language>en</language>\n");
        doc.append("  <itunes:author>").append(xml(feed.author())).append("</itunes:author>\n");
        doc.append("  <itunes:image href=\"").append(xml(base + "/image.png")).append("\"/>\n");
        for (Episode episode : feed.episodes()) {
            String url = base + "/audio/" + episode.name() + ".mp3";
            byte[] file = audio.get(episode.name());
            // The length of a missing file is what its feed would claim: the size it would have.
            int length = file != null ? file.length
                    : mp3(episode.title(), episode.author(), feed.title(), episode.seconds()).length;
            doc.append("  <item>\n");
            doc.append("    <title>").append(xml(episode.title())).append("</title>\n");
            doc.append("    <description>").append(xml(episode.description())).append("</description>\n");
            doc.append("    <pubDate>").append(episode.pubDate()).append("</pubDate>\n");
            doc.append("    <guid isPermaLink=\"false\">").append(feed.name()).append('-')
                    .append(episode.name()).append("</guid>\n");
            doc.append("    <itunes:duration>").append(duration(episode.seconds()))
                    .append("</itunes:duration>\n");
            doc.append("    <itunes:author>").append(xml(episode.author())).append("</itunes:author>\n");
            doc.append("    <enclosure url=\"").append(xml(url)).append("\" length=\"").append(length)
                    .append("\" type=\"audio/mpeg\"/>\n");
            doc.append("  </item>\n");
        }
        doc.append("</channel>\n</rss>\n");
        return doc.toString();
    }

    static String duration(int seconds) {
        return String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60,
                seconds % 60);
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    static String html(String s) {
        return xml(s);
    }

    // ---------------------------------------------------------------------------------------------
    // Audio and image

    /** One MPEG-1 layer III frame of silence: 32 kbit/s, 44.1 kHz, mono, all-zero side info. */
    static byte[] silentFrame() {
        byte[] frame = new byte[FRAME_BYTES];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB; // MPEG-1, layer III, no CRC
        frame[2] = (byte) 0x10; // 32 kbit/s, 44.1 kHz, no padding
        frame[3] = (byte) 0xC4; // mono, original
        return frame;
    }

    /** An MP3 file of the given length in seconds, with an ID3v2.3 tag. */
    static byte[] mp3(String title, String artist, String album, int seconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] tag = id3(title, artist, album, seconds);
        out.write(tag, 0, tag.length);
        byte[] frame = silentFrame();
        long frames = ((long) seconds * SAMPLE_RATE + SAMPLES_PER_FRAME - 1) / SAMPLES_PER_FRAME;
        for (long i = 0; i < frames; i++) {
            out.write(frame, 0, frame.length);
        }
        return out.toByteArray();
    }

    static byte[] id3(String title, String artist, String album, int seconds) {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        textFrame(frames, "TIT2", title);
        textFrame(frames, "TPE1", artist);
        textFrame(frames, "TALB", album);
        textFrame(frames, "TYER", "2025");
        textFrame(frames, "TLEN", String.valueOf(seconds * 1000L));
        byte[] body = frames.toByteArray();
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        tag.writeBytes(new byte[] { 'I', 'D', '3', 3, 0, 0 });
        int size = body.length;
        tag.writeBytes(new byte[] { (byte) ((size >> 21) & 0x7F), (byte) ((size >> 14) & 0x7F),
            (byte) ((size >> 7) & 0x7F), (byte) (size & 0x7F) });
        tag.writeBytes(body);
        return tag.toByteArray();
    }

    /** A text frame in UTF-16 with BOM (encoding 1), which every ID3v2.3 reader accepts. */
    static void textFrame(ByteArrayOutputStream out, String id, String text) {
        byte[] value = text.getBytes(StandardCharsets.UTF_16); // big-endian with BOM
        int size = 1 + value.length;
        out.writeBytes(id.getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(new byte[] { (byte) (size >>> 24), (byte) (size >>> 16), (byte) (size >>> 8),
            (byte) size, 0, 0, 1 });
        out.writeBytes(value);
    }

    static byte[] png() throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x1B5E20));
        g.fillRect(0, 0, 64, 64);
        g.setColor(new Color(0xFFD54F));
        g.fillOval(16, 16, 32, 32);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
