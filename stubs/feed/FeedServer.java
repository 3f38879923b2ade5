/*
 * Stand-in for the podcast's host on the internet, which can't be had here: a small HTTP server that
 * serves an RSS feed at /feed.xml and the episode files it lists. The feed is made on each request
 * from the audio files in this server's folder (stubs/feed/ by default), one item per file, in name
 * order, with enclosure URLs that point back at this server.
 *
 * Run: java stubs/feed/FeedServer.java [port] [folder]   (JDK 11 or later; port 8089 by default,
 * the one R.array.Podcast37891_track_files names).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FeedServer {
    private static File folder;

    public static void main(String[] args) throws IOException {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8089;
        folder = new File((args.length > 1) ? args[1] : "stubs/feed");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", FeedServer::handle);
        server.start();
        System.out.println("FeedServer: http://127.0.0.1:" + port + "/feed.xml, files from " + folder.getAbsolutePath());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        File file = new File(folder, name);
        if (name.equals("feed.xml")) {
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            send(exchange, 200, "application/rss+xml", feed(base).getBytes(StandardCharsets.UTF_8));
        } else if (isAudio(name) && !name.contains("/") && file.isFile()) {
            send(exchange, 200, contentType(name), Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "text/plain", ("not found: " + name).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String feed(String base) throws IOException {
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n<channel>\n"
                + "<title>Stand-in podcast</title>\n<link>" + base + "</link>\n"
                + "<description>Episodes served by FeedServer from " + folder.getName() + "/</description>\n"
                + "<itunes:author>FeedServer</itunes:author>\n");
        File[] files = folder.listFiles((dir, fileName) -> isAudio(fileName));
        Arrays.sort(files);
        for (File file : files) {
            String stem = file.getName().replaceFirst("\\.[^.]*$", "").replace('_', ' ');
            String title = Character.toUpperCase(stem.charAt(0)) + stem.substring(1);
            rss.append("<item>\n<title>").append(title).append("</title>\n")
                    .append("<description>").append(title).append(", a file of ").append(folder.getName())
                    .append("/</description>\n")
                    .append("<pubDate>").append(rfc822.format(new Date(file.lastModified()))).append("</pubDate>\n")
                    .append("<enclosure url=\"").append(base).append(file.getName()).append("\" length=\"")
                    .append(file.length()).append("\" type=\"").append(contentType(file.getName())).append("\"/>\n");
            if (file.getName().endsWith(".wav")) {
                rss.append("<itunes:duration>").append(wavSeconds(file)).append("</itunes:duration>\n");
            }
            rss.append("</item>\n");
        }
        return rss.append("</channel>\n</rss>\n").toString();
    }

    /** A PCM WAV file's length in seconds: its data bytes over the byte rate in its header. */
    private static long wavSeconds(File file) throws IOException {
        try (RandomAccessFile wav = new RandomAccessFile(file, "r")) {
            wav.seek(28);
            int byteRate = Integer.reverseBytes(wav.readInt());
            return (file.length() - 44) / byteRate;
        }
    }

    private static boolean isAudio(String name) {
        return name.endsWith(".wav") || name.endsWith(".mp3") || name.endsWith(".ogg");
    }

    private static String contentType(String name) {
        return name.endsWith(".wav") ? "audio/wav" : name.endsWith(".mp3") ? "audio/mpeg" : "audio/ogg";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
