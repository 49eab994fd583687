// Stand-in for the content hosts behind the app's back end (not served here): routes the API calls
// to Api and serves the RSS/Atom feeds and article pages of the catalogue, placeholder PNG images,
// uploaded files, ASX/M3U playlists, ICY audio streams and HLS TV channels (dummy, silent data).
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import standin.Api.Feed;
import standin.Api.Msg;
import standin.Api.Station;
import standin.Api.Upload;

final class Content {

    static final int METAINT = 8192;
    static final int STREAM_BLOCKS = 48; // about 24 s of 128 kbit/s audio, then the stream ends
    private static final Pattern ARTICLE = Pattern.compile("/news/([^/]+)/(\\d+)\\.html");
    private static final Pattern PLAYLIST = Pattern.compile("/live/([^/.]+)\\.(asx|m3u)");
    private static final Pattern TV = Pattern.compile("/tv/([^/.]+)(?:\\.m3u8|-(\\d+)\\.ts)");
    private static final Pattern IMAGE = Pattern.compile("(?i)^/img/.*|.*\\.(png|jpe?g|gif|bmp|ico|webp)$");

    private final Api api;
    private final Map<String, byte[]> pngs = new ConcurrentHashMap<>();

    Content(Api api) {
        this.api = api;
    }

    /** Serves a path; false when nothing is there. */
    boolean serve(HttpExchange ex, String path) throws IOException {
        Object reply = path.startsWith("/feedcomments/media/") || path.startsWith("/feedcomments/get_media/")
                ? null : api.call(path, BackendStandIn.Req.parse(ex));
        if (reply != null) {
            BackendStandIn.sendJson(ex, reply);
            return true;
        }
        Matcher m;
        if (path.startsWith("/rss/") || path.startsWith("/atom/")) {
            for (Feed f : api.cat.feeds) {
                if (f.items != null && f.url().endsWith(path)) {
                    feed(ex, f);
                    return true;
                }
            }
            return false;
        }
        if ((m = ARTICLE.matcher(path)).matches()) {
            return article(ex, m.group(1), Integer.parseInt(m.group(2)));
        }
        if ((m = PLAYLIST.matcher(path)).matches() && api.cat.streams.containsKey(m.group(1))) {
            String stream = "http://media-host.example/stream/" + m.group(1), name = stationName(path);
            if (m.group(2).equals("asx")) {
                BackendStandIn.send(ex, 200, "video/x-ms-asf", ("<ASX version=\"3.0\">\r\n<Title>" + esc(name) + "</Title>\r\n<Entry>\r\n<Title>"
                        + esc(name) + "</Title>\r\n<Ref HREF=\"" + stream + "\"/>\r\n</Entry>\r\n</ASX>\r\n").getBytes(StandardCharsets.UTF_8));
            } else {
                BackendStandIn.send(ex, 200, "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:-1," + name + "\n" + stream + "\n").getBytes(StandardCharsets.UTF_8));
            }
            return true;
        }
        if (path.startsWith("/stream/") && api.cat.streams.containsKey(path.substring(8))) {
            stream(ex, path.substring(8));
            return true;
        }
        if ((m = TV.matcher(path)).matches() && station(path.replaceAll("-\\d+\\.ts$", ".m3u8")) != null) {
            tv(ex, m.group(1), m.group(2));
            return true;
        }
        if (path.startsWith("/feedcomments/get_media/") || path.startsWith("/feedcomments/media/")) {
            return media(ex, path);
        }
        Upload up;
        synchronized (api) {
            up = api.uploads.get(path.substring(1));
        }
        if (up != null) {
            BackendStandIn.send(ex, 200, up.type == null ? "application/octet-stream" : up.type, up.data);
            return true;
        }
        if (IMAGE.matcher(path).matches()) {
            BackendStandIn.send(ex, 200, "image/png", png(path));
            return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- feeds and article pages

    private void feed(HttpExchange ex, Feed f) throws IOException {
        boolean atom = "atom".equals(f.format);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"" + f.charset + "\"?>\n");
        if (atom) {
            sb.append("<feed xmlns=\"http://www.w3.org/2005/Atom\">\n<title>").append(esc(f.name)).append("</title>\n<link href=\"")
                    .append(f.website()).append("\"/>\n<id>").append(f.url()).append("</id>\n<updated>")
                    .append(date(itemTime(0), true)).append("</updated>\n<subtitle>").append(esc(f.desc)).append("</subtitle>\n");
        } else {
            sb.append("<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\">\n<channel>\n<title>").append(esc(f.name))
                    .append("</title>\n<link>").append(f.website()).append("</link>\n<description>").append(esc(f.desc))
                    .append("</description>\n<language>fr</language>\n");
        }
        for (int i = 0; i < f.items.size(); i++) {
            String title = esc(f.items.get(i).get(0)), link = f.website() + (i + 1) + ".html", img = image(f, i);
            String html = esc("<p><img src=\"" + img + "\"/></p><p>" + esc(f.items.get(i).get(1)) + "</p>");
            if (atom) {
                sb.append("<entry>\n<title>").append(title).append("</title>\n<link href=\"").append(link).append("\"/>\n<id>")
                        .append(link).append("</id>\n<updated>").append(date(itemTime(i), true)).append("</updated>\n<summary type=\"html\">")
                        .append(html).append("</summary>\n</entry>\n");
            } else {
                sb.append("<item>\n<title>").append(title).append("</title>\n<link>").append(link).append("</link>\n<guid>").append(link)
                        .append("</guid>\n<description>").append(html).append("</description>\n<enclosure url=\"").append(img)
                        .append("\" type=\"image/jpeg\" length=\"0\"/>\n<pubDate>").append(date(itemTime(i), false)).append("</pubDate>\n</item>\n");
            }
        }
        sb.append(atom ? "</feed>\n" : "</channel>\n</rss>\n");
        ex.getResponseHeaders().set("Last-Modified", date(itemTime(0), false).replaceAll("[+-]\\d{4}$", "GMT"));
        BackendStandIn.send(ex, 200, (atom ? "application/atom+xml" : "application/rss+xml") + "; charset=" + f.charset,
                sb.toString().getBytes(Charset.forName(f.charset)));
    }

    private boolean article(HttpExchange ex, String slug, int n) throws IOException {
        for (Feed f : api.cat.feeds) {
            if (f.slug.equals(slug) && f.items != null && n >= 1 && n <= f.items.size()) {
                String title = esc(f.items.get(n - 1).get(0)), img = image(f, n - 1);
                String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title>\n"
                        + "<meta property=\"og:title\" content=\"" + title + "\"><meta property=\"og:image\" content=\"" + img + "\">\n"
                        + "<link rel=\"icon\" href=\"https://images.example/img/feeds/" + slug + ".png\"></head>\n<body><h1>" + title
                        + "</h1>\n<p><img src=\"" + img + "\" alt=\"\"></p>\n<p>" + esc(f.items.get(n - 1).get(1)) + "</p>\n<p>"
                        + esc(f.name) + ", " + date(itemTime(n - 1), false) + "</p></body></html>\n";
                BackendStandIn.send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                return true;
            }
        }
        return false;
    }

    private long itemTime(int i) {
        return api.t0 - (i + 1) * 90L * 60000L;
    }

    private static String image(Feed f, int i) {
        return "https://images.example/img/news/" + f.slug + "-" + (i + 1) + ".jpg";
    }

    private static String date(long t, boolean iso) {
        SimpleDateFormat fmt = new SimpleDateFormat(iso ? "yyyy-MM-dd'T'HH:mm:ss'Z'" : "EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(new Date(t));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- streams and TV

    private Station station(String path) {
        synchronized (api) {
            for (Station s : api.cat.stations) {
                if (s.url.endsWith(path)) {
                    return s;
                }
            }
        }
        return null;
    }

    private String stationName(String path) {
        Station s = station(path);
        return s != null ? s.name : path.replaceAll(".*/", "");
    }

    /** Silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz: 417 bytes each), as long as asked. */
    private static byte[] audio(int length) {
        byte[] b = new byte[length];
        // Frames are never padded, so each is 417 bytes where a real 128 kbit/s stream averages
        // about 417.96. One 8192-byte block holds 19 whole frames and a cut one of 269 bytes, and
        // the next block starts a new frame at offset 0.
        for (int i = 0; i + 3 < length; i += 417) {
            b[i] = (byte) 0xFF;
            b[i + 1] = (byte) 0xFB;
            b[i + 2] = (byte) 0x90;
            b[i + 3] = (byte) 0x64;
        }
        return b;
    }

    /**
     * A bounded live stream. With "Icy-MetaData: 1" every METAINT audio bytes are followed by one
     * length byte N and N*16 bytes of "StreamTitle='...';StreamUrl='...';" padded with NULs, or, as a
     * Shoutcast/Icecast server does while the title stays the same, a single length byte 0.
     */
    private void stream(HttpExchange ex, String id) throws IOException {
        boolean icy = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.getResponseHeaders().set("icy-name", stationName("/stream/" + id));
        ex.getResponseHeaders().set("icy-br", "128");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        if (icy) {
            ex.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
        }
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, icy ? 0 : (long) STREAM_BLOCKS * METAINT); // 0: chunked
        byte[] block = audio(METAINT);
        String sent = null;
        try (OutputStream os = ex.getResponseBody()) {
            for (int i = 0; i < STREAM_BLOCKS; i++) {
                os.write(block);
                if (icy) {
                    String title = api.title(id, System.currentTimeMillis());
                    byte[] text = title.equals(sent) ? new byte[0] : meta(id, title);
                    byte[] meta = new byte[1 + (text.length + 15) / 16 * 16];
                    meta[0] = (byte) ((text.length + 15) / 16);
                    System.arraycopy(text, 0, meta, 1, text.length);
                    os.write(meta);
                    sent = title;
                }
                os.flush();
                Thread.sleep(METAINT * 1000L / 16000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static byte[] meta(String id, String title) {
        return ("StreamTitle='" + title + "';StreamUrl='https://images.example/img/cover/" + id + "-"
                + Math.abs(title.hashCode()) + ".png';").getBytes(StandardCharsets.UTF_8);
    }

    /** A live HLS playlist of three 4 s segments; each segment is MPEG-TS null packets. */
    private void tv(HttpExchange ex, String id, String segment) throws IOException {
        if (segment == null) {
            long seq = (System.currentTimeMillis() - api.t0) / 4000;
            StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:" + seq + "\n");
            for (long s = seq; s < seq + 3; s++) {
                sb.append("#EXTINF:4.0,\n").append(id).append('-').append(s).append(".ts\n");
            }
            BackendStandIn.send(ex, 200, "application/vnd.apple.mpegurl", sb.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Every packet is a null packet (PID 0x1FFF) and no PAT or PMT is sent, so a player finds
        // no program in a segment, unlike a real channel.
        byte[] ts = new byte[188 * 64];
        for (int i = 0; i < ts.length; i += 188) {
            ts[i] = 0x47;
            ts[i + 1] = 0x1F;
            ts[i + 2] = (byte) 0xFF;
            ts[i + 3] = 0x10;
        }
        BackendStandIn.send(ex, 200, "video/mp2t", ts);
    }

    // ---------------------------------------------------------------- uploads and images

    /** /feedcomments/get_media/ID (counted as a view) and /feedcomments/media/FILE. */
    private boolean media(HttpExchange ex, String path) throws IOException {
        String file = path.substring(path.lastIndexOf('/') + 1), type = null;
        Upload up;
        synchronized (api) {
            if (path.startsWith("/feedcomments/get_media/")) {
                Msg m = api.msg(file);
                if (m == null || m.media == null) {
                    return false;
                }
                m.views++;
                Map<?, ?> media = BackendStandIn.GSON.fromJson(m.media, Map.class);
                path = "/" + media.get("url");
                type = (String) media.get("type");
            }
            up = api.uploads.get(path.substring(1));
        }
        if (up != null) {
            BackendStandIn.send(ex, 200, up.type == null ? "application/octet-stream" : up.type, up.data);
        } else if (type == null ? path.matches("(?i).*\\.(mp3|aac|m4a)$") : type.startsWith("audio/")) {
            BackendStandIn.send(ex, 200, "audio/mpeg", audio(417 * 240));
        } else if (type == null ? IMAGE.matcher(path).matches() : type.startsWith("image/")) {
            BackendStandIn.send(ex, 200, "image/png", png(path));
        } else {
            return false;
        }
        return true;
    }

    /** A small placeholder PNG, its colour taken from the path. */
    private byte[] png(String path) throws IOException {
        byte[] cached = pngs.get(path);
        if (cached != null) {
            return cached;
        }
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color c = Color.getHSBColor((path.hashCode() & 0xffff) / 65536f, 0.5f, 0.8f);
        g.setColor(c);
        g.fillRect(0, 0, 64, 64);
        g.setColor(c.darker());
        g.fillOval(16, 16, 32, 32);
        g.dispose();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bos);
        pngs.put(path, bos.toByteArray());
        return bos.toByteArray();
    }
}
