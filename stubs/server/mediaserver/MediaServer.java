/*
 * Serves one folder's audio files on loopback as plain files, an RSS feed, an endless looping
 * stream and a /7.html figures line, counting open stream connections to fill that line.
 */
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the remote media server that the playlist's remote entries name. It serves the
 * audio files of one folder on loopback:
 * <ul>
 * <li>{@code /media/NAME}: the file, with Content-Type by its extension and Content-Length;</li>
 * <li>{@code /feed.rss}: a podcast feed (RSS 2.0) with one item per audio file;</li>
 * <li>{@code /live}: a live stream in the Shoutcast v1 manner, looping the audio files without
 * end;</li>
 * <li>{@code /7.html}: the stream's figures,
 * {@code currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle},
 * from its own count of open stream connections and the file it is sending.</li>
 * </ul>
 * Run: {@code java stubs/server/mediaserver/MediaServer.java PORT FOLDER}.
 */
public final class MediaServer {
    private static final int MAX_LISTENERS = 32;

    private final File folder;
    private final HttpServer server;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
    private volatile File sending;
    private volatile int bytesPerSecond;

    private MediaServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Serves the folder on the port, or on a free port for 0.
     */
    public static MediaServer start(int port, File folder) throws IOException {
        return new MediaServer(port, folder);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * Sends files no faster than this; 0 for no limit.
     */
    public void throttle(int bytesPerSecond) {
        this.bytesPerSecond = bytesPerSecond;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/media/")) {
                final File file = new File(folder, path.substring("/media/".length()));
                if (!file.isFile() || !file.getParentFile().equals(folder)) {
                    send(exchange, 404, "text/plain", "not found");
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    write(out, Files.readAllBytes(file.toPath()), bytesPerSecond);
                }
            } else if (path.equals("/feed.rss")) {
                send(exchange, 200, "application/rss+xml", feed(exchange));
            } else if (path.equals("/live")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                final File file = (null != sending) ? sending : first();
                // The status field is always 1 and maxlisteners is always 32 here, and that limit
                // is never enforced; a Shoutcast v1 server reports its real source state and turns
                // away listeners beyond its configured maximum.
                send(exchange, 200, "text/html", "<html><body>" + listeners.get() + ",1,"
                        + peakListeners.get() + "," + MAX_LISTENERS + "," + uniqueListeners.size()
                        + "," + bitrate(file) + "," + ((null != file) ? title(file) : "")
                        + "</body></html>");
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        } finally {
            exchange.close();
        }
    }

    private String feed(HttpExchange exchange) {
        final String base = "http://localhost:" + port() + "/media/";
        final StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\"><channel><title>Media server</title>\n");
        for (File file : audioFiles()) {
            rss.append("<item><title>").append(title(file)).append("</title><description>")
                    .append(file.getName()).append(", ").append(file.length())
                    .append(" bytes</description><enclosure url=\"").append(base)
                    .append(file.getName()).append("\" length=\"").append(file.length())
                    .append("\" type=\"").append(contentType(file.getName()))
                    .append("\"/></item>\n");
        }
        return rss.append("</channel></rss>\n").toString();
    }

    private void stream(HttpExchange exchange) throws IOException {
        final List<File> files = audioFiles();
        if (files.isEmpty()) {
            send(exchange, 404, "text/plain", "no audio");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", "Media server live");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate(files.get(0))));
        // The stream goes out as a plain HTTP 200 with no icy-metaint header and no metadata
        // blocks, even when the client sends Icy-MetaData: 1; a Shoutcast v1 server answers with
        // an ICY status line and interleaves song titles into the audio when asked.
        exchange.sendResponseHeaders(200, 0);
        uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        peakListeners.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; ; i = (i + 1) % files.size()) {
                sending = files.get(i);
                // Paced at the file's bitrate, as a live source would be.
                write(out, Files.readAllBytes(sending.toPath()), Math.max(bitrate(sending), 8) * 125);
            }
        } catch (IOException closedByListener) {
            // The listener went away.
        } finally {
            listeners.decrementAndGet();
        }
    }

    private static void write(OutputStream out, byte[] data, int limit) throws IOException {
        for (int offset = 0; offset < data.length; ) {
            final int n = (limit > 0) ? Math.min(limit / 10 + 1, data.length - offset) : data.length;
            out.write(data, offset, n);
            out.flush();
            offset += n;
            if (limit > 0) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String body)
            throws IOException {
        final byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private List<File> audioFiles() {
        final File[] files = folder.listFiles((dir, name) -> contentType(name).startsWith("audio/"));
        final List<File> result = new ArrayList<>(Arrays.asList((null != files) ? files : new File[0]));
        result.sort(null);
        return result;
    }

    private File first() {
        final List<File> files = audioFiles();
        return files.isEmpty() ? null : files.get(0);
    }

    private static String title(File file) {
        final String name = file.getName();
        final int dot = name.lastIndexOf('.');
        return (dot > 0) ? name.substring(0, dot) : name;
    }

    static String contentType(String name) {
        final String lower = name.toLowerCase();
        if (lower.endsWith(".mp3"))
            return "audio/mpeg";
        if (lower.endsWith(".ogg"))
            return "audio/ogg";
        if (lower.endsWith(".m4a"))
            return "audio/mp4";
        if (lower.endsWith(".wav"))
            return "audio/wav";
        if (lower.endsWith(".html") || lower.endsWith(".htm"))
            return "text/html";
        return "application/octet-stream";
    }

    /**
     * The bitrate in kbit/s of the first MPEG audio frame after the file's ID3v2 tag; 0 when the
     * file has none.
     */
    static int bitrate(File file) {
        if (null == file)
            return 0;
        final byte[] data;
        try {
            data = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return 0;
        }
        int i = 0;
        if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3')
            i = 10 + ((data[6] & 127) << 21 | (data[7] & 127) << 14 | (data[8] & 127) << 7 | (data[9] & 127));
        for (; i + 2 < data.length; ++i) {
            if ((data[i] & 0xFF) == 0xFF && (data[i + 1] & 0xE0) == 0xE0) {
                final boolean mpeg1 = (data[i + 1] & 0x18) == 0x18;
                final int layer = 4 - ((data[i + 1] >> 1) & 3);
                final int index = (data[i + 2] >> 4) & 15;
                final int[] rates = mpeg1
                        ? (layer == 1 ? new int[]{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448}
                        : layer == 2 ? new int[]{0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384}
                        : new int[]{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320})
                        : (layer == 1 ? new int[]{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256}
                        : new int[]{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160});
                return (index < 15 && layer < 4) ? rates[index] : 0;
            }
        }
        return 0;
    }

    public static void main(String[] args) throws IOException {
        final int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8765;
        final File folder = new File((args.length > 1) ? args[1] : "stubs/media").getAbsoluteFile();
        final MediaServer server = start(port, folder);
        System.out.println("Media server on http://localhost:" + server.port() + "/ serving " + folder);
    }
}
