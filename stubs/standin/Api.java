// Stand-in for the app's back-end API (not served here): the state (catalogue, users, messages,
// uploads, playlists, invitations, likes, stream metadata) and the /globalmedias, /basefeeds,
// /feeds, /topicstats and /feedcomments calls made by FeedAgent and FeedManager.
package standin;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import standin.BackendStandIn.Part;
import standin.BackendStandIn.Req;

final class Api {

    static final class Catalog {
        List<Map<String, String>> countries;
        Map<String, List<String>> streams;
        List<Station> stations;
        Map<String, Map<String, String>> categories;
        List<Feed> feeds;
    }

    static final class Station {
        String country, mt, name, url, genre, description, br, image, format;
        int hits;
    }

    static final class Feed {
        String country, category, name, slug, format, charset, desc;
        @SerializedName("default") int def;
        int position, metakey;
        List<List<String>> items;

        String url() {
            return "https://feeds.example/" + ("atom".equals(format) ? "atom/" : "rss/") + slug + ".xml";
        }

        String website() {
            return "https://feeds.example/news/" + slug + "/";
        }
    }

    static final class Seed {
        List<User> users;
        List<Map<String, Object>> messages;
    }

    static final class User {
        String email, feeduser, token, nickname, avatar, country, state, city, desc;
        Set<String> invitations = new LinkedHashSet<>();
        List<List<Object>> playlist = new ArrayList<>(); // [name, url, count]
    }

    static final class Msg {
        int id, likes, unlikes, views;
        String feeduser, name, comment, code, article, channel, media;
        long time;
        final Set<String> liked = new HashSet<>(), unliked = new HashSet<>();
    }

    static final class Upload {
        final String type;
        final byte[] data;

        Upload(String type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    final long t0 = System.currentTimeMillis();
    final Catalog cat;
    final Map<String, User> users = new LinkedHashMap<>(); // by feeduser
    final List<Msg> msgs = new ArrayList<>();
    final Map<String, Upload> uploads = new HashMap<>(); // by path, without the leading '/'
    private final Map<String, Integer> reportedHits = new HashMap<>();
    private final Map<String, Map<String, String>> postedMeta = new HashMap<>(); // code -> url -> title
    private final Map<String, Integer> readings = new HashMap<>(), topicHits = new HashMap<>();
    private final List<Map<String, Object>> reports = new ArrayList<>();
    private final Map<String, String> regIds = new HashMap<>(); // e-mail -> push registration id last sent
    private int nextId = 1000;

    Api(Reader catalog, Reader seed) throws IOException {
        try (Reader c = catalog; Reader s = seed) {
            cat = BackendStandIn.GSON.fromJson(c, Catalog.class);
            Seed sd = BackendStandIn.GSON.fromJson(s, Seed.class);
            for (User u : sd.users) {
                u.feeduser = sha1("me_" + u.email);
                u.token = sha1("token_" + u.email);
                users.put(u.feeduser, u);
            }
            for (Map<String, Object> m : sd.messages) {
                User u = sd.users.get(((Number) m.get("user")).intValue());
                Msg msg = newMsg(u, (String) m.get("code"), (String) m.get("topic"), "radio_general", (String) m.get("comment"));
                msg.time = t0 - ((Number) m.get("ago")).longValue() * 60000L;
                msg.likes = ((Number) m.get("likes")).intValue();
                msg.unlikes = ((Number) m.get("unlikes")).intValue();
                @SuppressWarnings("unchecked")
                Map<String, Object> media = (Map<String, Object>) m.get("media");
                if (media != null) {
                    String ext = ((String) media.get("name")).replaceAll(".*\\.", "");
                    media.put("url", "feedcomments/media/" + msg.id + "." + ext);
                    media.put("thumbnail", ((String) media.get("type")).startsWith("image/")
                            ? media.get("url") : "feedcomments/media/" + msg.id + "_thumb.png");
                    msg.media = BackendStandIn.GSON.toJson(media);
                }
            }
        }
    }

    /** Answers an API path, or returns null when the path is not an API call. */
    synchronized Object call(String path, Req r) {
        if (r.get("REG_ID") != null && r.get("EMAIL") != null) {
            regIds.put(r.get("EMAIL"), r.get("REG_ID")); // push messages to the device are addressed with it
        }
        switch (path) {
            case "/globalmedias/getcountries": return getCountries();
            case "/basefeeds/getcountryfeeds": return getCountryFeeds(r);
            case "/globalmedias/getmedias": return getMedias(r);
            case "/globalmedias/addstation": return addStation(r);
            case "/feeds/notify_reading": return ok("READINGS", count(readings, r.get("URL")));
            case "/topicstats/notify_topic": return ok("COUNT", count(topicHits, r.get("CODE") + "|" + r.get("TOPIC")));
            default: break;
        }
        if (!path.startsWith("/feedcomments/")) {
            return null;
        }
        switch (path.substring("/feedcomments/".length())) {
            case "get_token": return getToken(r);
            case "get_profile": return profile(user(r.get("EMAIL"), r.get("COUNTRY")), true);
            case "get_public_profile": return profile(users.get(r.get("USERKEY")), false);
            case "update_profile": return updateProfile(r);
            case "update_playlist": return updatePlaylist(r);
            case "update_invitation": return updateInvitation(r);
            case "pull": return ok("COMMENTS", comments(r.get("COUNTRY"), r.get("ARTICLE")));
            case "pull_topics": return ok("TOPICS", topics(r.get("COUNTRY")));
            case "push": return push(r);
            case "pull_user_media": return ok("MESSAGES", userMedia(r.get("EMAIL")));
            case "pull_user_public_media": return ok("MESSAGES", userMedia(r.get("USERKEY")));
            case "post_like": return vote(r, true);
            case "post_unlike": return vote(r, false);
            case "notify_abuse": return notifyAbuse(r);
            case "get_metadata": return ok("META", BackendStandIn.GSON.toJson(meta(r.get("CODE"))));
            case "update_metadata": return updateMetadata(r);
            default: return null;
        }
    }

    /** The ids of the messages reported (notify_abuse) so far, oldest first. */
    synchronized List<String> reported() {
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> r : reports) {
            ids.add((String) r.get("commentID"));
        }
        return ids;
    }

    /** The push registration id that the device of an e-mail address last sent, or null. */
    synchronized String regId(String email) {
        return regIds.get(email);
    }

    // ---------------------------------------------------------------- catalogue

    private Object getCountries() {
        return map("SIG", sha1(BackendStandIn.GSON.toJson(cat.countries)), "COUNTRIES", cat.countries);
    }

    private Object getCountryFeeds(Req r) {
        String code = "a00".equals(r.get("COUNTRY")) ? "A1" : r.get("COUNTRY");
        List<Object> local = new ArrayList<>();
        Map<String, String> colors = new LinkedHashMap<>(), badges = new LinkedHashMap<>();
        for (Feed f : feeds(code)) {
            Map<String, String> c = cat.categories.get(f.category);
            local.add(map("category", f.category, "desc", f.desc, "name", f.name, "feedUrl", f.url(),
                    "logo", "https://images.example/img/feeds/" + f.slug + ".png", "feedhash", sha1(f.url()),
                    "website", f.website(), "default", f.def, "position", f.position, "metakey", f.metakey, "seek", 0));
            colors.put(c.get("group"), c.get("color"));
            badges.put(c.get("group"), String.valueOf(Integer.parseInt(badges.getOrDefault(c.get("group"), "0")) + 1));
        }
        int offset = parse(r.get("OFFSET"), 0), limit = parse(r.get("LIMIT"), local.size());
        local = new ArrayList<>(local.subList(Math.min(offset, local.size()), Math.min(local.size(), offset + limit)));
        return map("FEEDS", map("LOCAL", local), "GROUPS", new ArrayList<>(colors.keySet()), "COLORS", colors, "BADGES", badges);
    }

    private Object getMedias(Req r) {
        if ("GET_PROVIDER_MEDIA".equals(r.get("ACTION"))) {
            String code = r.get("CODE");
            addHits(r.get("HITS"));
            List<Object> all = new ArrayList<>(), tv = new ArrayList<>();
            for (Station s : stations(code)) {
                all.add(stationJson(s));
                if ("tv".equals(s.mt)) {
                    tv.add(stationJson(s));
                }
            }
            int offset = parse(r.get("OFFSET"), 0), limit = parse(r.get("LIMIT"), all.size());
            List<Object> page = new ArrayList<>(all.subList(Math.min(offset, all.size()), Math.min(all.size(), offset + limit)));
            return map("RADIOS", page, "TV", tv, "FEEDS", feedList(code));
        }
        String code = r.get("COUNTRY");
        List<Object> radios = new ArrayList<>(), tvs = new ArrayList<>();
        for (Station s : stations(code)) {
            ("tv".equals(s.mt) ? tvs : radios).add(stationJson(s));
        }
        Map<String, Object> reply = map("RADIOS", radios, "TVS", tvs, "FEEDS", feedList(code));
        reply.put("SIG", sha1(BackendStandIn.GSON.toJson(reply)));
        return reply;
    }

    private Object addStation(Req r) {
        String name = r.get("NAME"), url = r.get("URL"), code = r.get("COUNTRY");
        if (name == null || url == null || code == null || !url.matches("(?i)(https?|mms|mmsh|rtsp)://\\S+")) {
            return map("RESP", "1");
        }
        for (Station s : cat.stations) {
            if (s.country.equals(code) && (s.url.equalsIgnoreCase(url) || s.name.equalsIgnoreCase(name))) {
                return map("RESP", "2");
            }
        }
        Station s = new Station();
        s.country = code;
        s.mt = "radio";
        s.name = name;
        s.url = url;
        s.genre = r.get("GENRE") == null ? "" : r.get("GENRE");
        s.description = r.get("DESC") == null ? "" : r.get("DESC");
        s.br = "0";
        s.image = "";
        s.format = url.replaceAll("^.*?(\\.([A-Za-z0-9]{2,4}))?$", "$2").toLowerCase(Locale.ROOT);
        cat.stations.add(s);
        return map("RESP", "0");
    }

    private void addHits(String json) {
        if (json == null) {
            return;
        }
        Map<String, Double> hits = BackendStandIn.GSON.fromJson(json, new TypeToken<Map<String, Double>>() { }.getType());
        for (Station s : cat.stations) {
            Double n = hits.get(sha1(s.url));
            int before = reportedHits.getOrDefault(s.url, 0);
            if (n != null && n.intValue() > before) { // the app sends its running totals
                s.hits += n.intValue() - before;
                reportedHits.put(s.url, n.intValue());
            }
        }
    }

    List<Station> stations(String code) {
        List<Station> list = new ArrayList<>();
        for (Station s : cat.stations) {
            if (s.country.equals(code)) {
                list.add(s);
            }
        }
        return list;
    }

    List<Feed> feeds(String code) {
        List<Feed> list = new ArrayList<>();
        for (Feed f : cat.feeds) {
            if (f.country.equals(code)) {
                list.add(f);
            }
        }
        return list;
    }

    private Map<String, Object> stationJson(Station s) {
        return map("hits", String.valueOf(s.hits), "shoucastID", "", "url", s.url, "genre", s.genre, "country", s.country,
                "description", s.description, "br", s.br, "mt", s.mt, "name", s.name, "image", s.image,
                "reliability", s.url.isEmpty() ? "0" : "100", "format", s.format);
    }

    private List<Object> feedList(String code) {
        List<Object> list = new ArrayList<>();
        for (Feed f : feeds(code)) {
            list.add(map("id", String.valueOf(cat.feeds.indexOf(f) + 1), "name", f.name, "country", f.country,
                    "feedUrl", f.url(), "feedhash", sha1(f.url()), "category", f.category,
                    "feedscategory_id", String.valueOf(new ArrayList<>(cat.categories.keySet()).indexOf(f.category) + 1),
                    "seek", "0"));
        }
        return list;
    }

    // ---------------------------------------------------------------- users and profiles

    /** The user of an e-mail address (made on first sight) or of a feeduser key; null without either. */
    private User user(String emailOrKey, String country) {
        if (emailOrKey == null) {
            return null;
        }
        if (users.containsKey(emailOrKey)) {
            return users.get(emailOrKey);
        }
        String key = sha1("me_" + emailOrKey);
        User u = users.get(key);
        if (u == null) {
            u = new User();
            u.email = emailOrKey;
            u.feeduser = key;
            u.token = sha1("token_" + emailOrKey + UUID.randomUUID());
            u.country = country;
            users.put(key, u);
        }
        return u;
    }

    private boolean nameTaken(String name, User by) {
        for (User u : users.values()) {
            if (u != by && name.equalsIgnoreCase(u.nickname)) {
                return true;
            }
        }
        return false;
    }

    private Object getToken(Req r) {
        User u = user(r.get("EMAIL"), r.get("COUNTRY"));
        if (u == null) {
            return map("RESP", "KO", "MSG", "EMAIL is required");
        }
        String name = r.get("NAME");
        if (u.nickname == null && name != null && !nameTaken(name, u)) {
            u.nickname = name;
        }
        Map<String, Object> p = profile(u, true);
        p.put("USER_INVITATION_REWARD", "1");
        p.put("USER_REWARD_THRESHOLD", "5");
        p.put("USER_REWARD", "3"); // what the user gets for the threshold's invitations
        return p;
    }

    private Map<String, Object> profile(User u, boolean own) {
        if (u == null) {
            return map("RESP", "NOT_FOUND");
        }
        List<Object> playlist = new ArrayList<>();
        for (List<Object> e : u.playlist) {
            String image = "";
            for (Station s : cat.stations) {
                if (s.url.equals(e.get(1))) {
                    image = s.image;
                }
            }
            playlist.add(map("count", String.valueOf(((Number) e.get(2)).intValue()),
                    "Globalmedia", map("name", e.get(0), "url", e.get(1), "image", image)));
        }
        // AVATAR is always sent (empty when none), as the app stores it and builds file names from it.
        return map("RESP", "OK", "TOKEN", own ? u.token : null, "NICKNAME", u.nickname, "AVATAR", u.avatar == null ? "" : u.avatar,
                "USER_COUNTRY", u.country, "USER_STATE", u.state, "USER_CITY", u.city, "USER_DESC", u.desc,
                "USER_INVITATIONS", String.valueOf(u.invitations.size()), "feeduser", u.feeduser, "PLAYLIST", playlist);
    }

    private Object updateProfile(Req r) {
        User u = user(r.get("EMAIL"), r.get("COUNTRY"));
        if (u == null) {
            return map("RESP", "KO", "MSG", "EMAIL is required");
        }
        String name = r.get("NAME");
        if (name != null && !nameTaken(name, u)) {
            u.nickname = name;
        }
        Part image = r.files.get("image");
        String avatar = r.get("AVATAR") == null ? null : r.get("AVATAR").replaceAll(".*/", "");
        if (image != null && avatar != null) {
            uploads.put("img/profs/" + avatar, new Upload(image.type, image.data));
            u.avatar = avatar;
        }
        if (r.get("USER_DESC") != null) u.desc = r.get("USER_DESC");
        if (r.get("USER_CITY") != null) u.city = r.get("USER_CITY");
        if (r.get("USER_STATE") != null) u.state = r.get("USER_STATE");
        if (r.get("USER_COUNTRY") != null) u.country = r.get("USER_COUNTRY");
        return map("RESP", "OK", "PROFILE", map("avatar", u.avatar == null ? "" : u.avatar, "name", u.nickname == null ? "" : u.nickname));
    }

    private Object updatePlaylist(Req r) {
        User u = user(r.get("EMAIL"), r.get("CODE"));
        String name = r.get("NAME"), url = r.get("URL");
        if (u == null || name == null || url == null) {
            return map("RESP", "KO");
        }
        List<Object> entry = null;
        for (List<Object> e : u.playlist) {
            if (e.get(1).equals(url)) {
                entry = e;
            }
        }
        if (entry == null) {
            entry = new ArrayList<>(java.util.Arrays.<Object>asList(name, url, 0));
            u.playlist.add(entry);
        }
        entry.set(0, name);
        entry.set(2, ((Number) entry.get(2)).intValue() + parse(r.get("COUNT"), 1));
        return map("RESP", "OK", "PLAYLIST", profile(u, false).get("PLAYLIST"));
    }

    private Object updateInvitation(Req r) {
        User u = r.get("EMAIL") != null ? user(r.get("EMAIL"), r.get("CODE")) : null;
        for (User x : users.values()) {
            if (u == null && x.token.equals(r.get("USER_KEY"))) {
                u = x;
            }
        }
        if (u == null) {
            return map("RESP", "KO");
        }
        if (r.get("INVITATIONS_LIST") != null) {
            List<String> ids = BackendStandIn.GSON.fromJson(r.get("INVITATIONS_LIST"), new TypeToken<List<String>>() { }.getType());
            u.invitations.addAll(ids);
        }
        return map("RESP", "OK", "USER_INVITATIONS", String.valueOf(u.invitations.size()));
    }

    // ---------------------------------------------------------------- messages, topics, media

    private Msg newMsg(User u, String code, String article, String channel, String comment) {
        Msg m = new Msg();
        m.id = nextId++;
        m.feeduser = u.feeduser;
        m.name = u.nickname;
        m.code = code;
        m.article = article;
        m.channel = channel;
        m.comment = comment;
        m.time = System.currentTimeMillis();
        msgs.add(m);
        return m;
    }

    Msg msg(String id) {
        for (Msg m : msgs) {
            if (String.valueOf(m.id).equals(id)) {
                return m;
            }
        }
        return null;
    }

    private Map<String, Object> entry(Msg m) {
        User u = users.get(m.feeduser);
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        gmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return map("commentID", String.valueOf(m.id), "name", m.name, "comment", m.comment,
                "avatar", u == null || u.avatar == null ? "" : u.avatar, "feeduser", m.feeduser,
                "created", local.format(new Date(m.time)), "gmtime", gmt.format(new Date(m.time)),
                "likes", String.valueOf(m.likes), "unlikes", String.valueOf(m.unlikes), "viewcount", String.valueOf(m.views),
                "code", m.code, "article", m.article, "channel", m.channel, "media", m.media);
    }

    /** Newest first, at most 50. */
    private List<Object> comments(String code, String article) {
        List<Object> list = new ArrayList<>();
        for (int i = msgs.size() - 1; i >= 0 && list.size() < 50; i--) {
            Msg m = msgs.get(i);
            if (m.code.equals(code) && m.article.equals(article)) {
                list.add(entry(m));
            }
        }
        return list;
    }

    /** The topics posted to in a country, the most recently active first. */
    private List<Object> topics(String code) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        List<Msg> sorted = new ArrayList<>(msgs);
        Collections.sort(sorted, (a, b) -> Long.compare(b.time, a.time));
        for (Msg m : sorted) {
            if (m.code.equals(code) && "radio_general".equals(m.channel)) {
                counts.put(m.article, counts.getOrDefault(m.article, 0) + 1);
            }
        }
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            list.add(map("name", e.getKey(), "count", String.valueOf(e.getValue())));
        }
        return list;
    }

    private Object push(Req r) {
        User u = user(r.get("EMAIL"), r.get("COUNTRY"));
        String name = r.get("NAME"), code = r.get("COUNTRY"), article = r.get("ARTICLE");
        if (u == null || code == null || article == null) {
            return map("RESP", "KO", "MSG", "EMAIL, COUNTRY and ARTICLE are required");
        }
        if (name != null && nameTaken(name, u)) {
            return map("RESP", "KO", "MSG", "The nickname " + name + " is already taken");
        }
        if (name != null) {
            u.nickname = name;
        }
        if (u.nickname == null) {
            return map("RESP", "KO", "MSG", "Choose a nickname first");
        }
        String comment = r.p.containsKey("COMMENT") ? r.p.get("COMMENT").trim() : "";
        Part media = r.files.get("media"), thumb = r.files.get("thumb");
        if (comment.isEmpty() && media == null) {
            return map("RESP", "KO", "MSG", "Empty message");
        }
        Msg m = newMsg(u, code, article, r.get("CHANNEL") == null ? "radio_general" : r.get("CHANNEL"), comment);
        if (media != null) {
            String type = r.get("MEDIA_FILETYPE") != null ? r.get("MEDIA_FILETYPE") : media.type;
            String file = (r.get("MEDIA_FILENAME") != null ? r.get("MEDIA_FILENAME") : media.filename).replaceAll(".*/", "");
            String ext = file.contains(".") ? file.replaceAll(".*\\.", "") : type.replaceAll(".*/", "");
            String path = "feedcomments/media/" + m.id + "." + ext, thumbPath = "feedcomments/media/" + m.id + "_thumb.png";
            uploads.put(path, new Upload(type, media.data));
            if (thumb != null) {
                uploads.put(thumbPath, new Upload("image/png", thumb.data));
            }
            m.media = BackendStandIn.GSON.toJson(map("type", type, "name", file, "url", path,
                    "thumbnail", type.startsWith("image/") ? path : thumbPath));
        }
        return map("RESP", "OK", "COMMENTID", String.valueOf(m.id), "COMMENTS", comments(code, article));
    }

    private List<Object> userMedia(String emailOrKey) {
        User u = user(emailOrKey, null);
        List<Object> list = new ArrayList<>();
        for (int i = msgs.size() - 1; u != null && i >= 0; i--) {
            if (msgs.get(i).feeduser.equals(u.feeduser) && msgs.get(i).media != null) {
                list.add(entry(msgs.get(i)));
            }
        }
        return list;
    }

    private Object vote(Req r, boolean like) {
        Msg m = msg(r.get("MEDIA_ID"));
        String voter = r.get("EMAIL");
        if (m == null || voter == null) {
            return map("RESP", "NOT_FOUND");
        }
        Set<String> mine = like ? m.liked : m.unliked, other = like ? m.unliked : m.liked;
        if (mine.add(voter)) {
            if (like) m.likes++; else m.unlikes++;
            if (other.remove(voter)) {
                if (like) m.unlikes--; else m.likes--;
            }
        }
        return map("RESP", "OK", "likes", String.valueOf(m.likes), "unlikes", String.valueOf(m.unlikes));
    }

    private Object notifyAbuse(Req r) {
        Map<?, ?> media = r.get("MEDIA") == null ? null : BackendStandIn.GSON.fromJson(r.get("MEDIA"), Map.class);
        Msg m = media == null ? null : msg(String.valueOf(media.get("commentID")));
        String reporter = r.get("EMAIL") == null ? null : sha1("me_" + r.get("EMAIL"));
        if (m == null) {
            return map("RESP", "NOT_FOUND");
        }
        if ("delete".equals(r.get("ACTION"))) {
            if (!m.feeduser.equals(reporter)) {
                return map("RESP", "DENIED");
            }
            msgs.remove(m);
            uploads.keySet().removeIf(k -> k.startsWith("feedcomments/media/" + m.id + "."));
            return map("RESP", "OK", "DELETED", String.valueOf(m.id));
        }
        reports.add(map("commentID", String.valueOf(m.id), "reporter", reporter, "action", r.get("ACTION"), "lang", r.get("LANG")));
        return map("RESP", "OK", "REPORTS", String.valueOf(reports.size()));
    }

    // ---------------------------------------------------------------- stream metadata

    /** Station url -> current title: from the stand-in's own streams, else as posted by listeners. */
    private Map<String, String> meta(String code) {
        Map<String, String> meta = new LinkedHashMap<>();
        if (postedMeta.containsKey(code)) {
            meta.putAll(postedMeta.get(code));
        }
        for (Station s : stations(code)) {
            String id = streamOf(s.url);
            if (id != null) {
                meta.put(s.url, title(id, System.currentTimeMillis()));
            }
        }
        return meta;
    }

    private Object updateMetadata(Req r) {
        String code = r.get("CODE"), url = r.get("URL"), title = r.get("STREAMTITLE");
        if (code != null && url != null && title != null) {
            postedMeta.computeIfAbsent(code, k -> new LinkedHashMap<>()).put(url, title);
        }
        return map("RESP", "OK", "META", BackendStandIn.GSON.toJson(meta(code)));
    }

    /** The stream id behind a station url served here (/stream/ID, /live/ID.asx, /live/ID.m3u), or null. */
    String streamOf(String url) {
        try {
            URI u = new URI(url);
            String id = u.getPort() == -1 && u.getPath() != null
                    ? u.getPath().replaceAll("^/(stream/([^/.]+)|live/([^/.]+)\\.(asx|m3u))$|^.*$", "$2$3") : "";
            return cat.streams.containsKey(id) ? id : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** What a stream plays at a time: its titles in turn, 20 s each. */
    String title(String stream, long time) {
        List<String> titles = cat.streams.get(stream);
        return titles.get((int) ((time - t0) / 20000 % titles.size()));
    }

    // ---------------------------------------------------------------- helpers

    private static int count(Map<String, Integer> counter, String key) {
        int n = counter.getOrDefault(key, 0) + 1;
        counter.put(key, n);
        return n;
    }

    private static Map<String, Object> ok(String key, Object value) {
        return map("RESP", "OK", key, value instanceof Integer ? String.valueOf(value) : value);
    }

    static int parse(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** An ordered map from key/value pairs; null values are left out. */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                m.put((String) kv[i], kv[i + 1]);
            }
        }
        return m;
    }

    static String sha1(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
