package com.miberen.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the app's "What's new" news feed (the feed host that MessageStore asks:
 * {@code ?format=json&lang=xx&sid=N}). It answers {"msgs": [...]} with the posted messages whose
 * id is at least sid, each with its title and body in the asked language (English if the message
 * has none in it), in the feed's field names (id, time, title, body, actions).
 */
public final class NewsFeedStandIn implements StandInServer.Handler {

    private static final class Post {
        final long id;
        final long time;
        final String lang;
        final String title;
        final String body;

        Post(long id, long time, String lang, String title, String body) {
            this.id = id;
            this.time = time;
            this.lang = lang;
            this.title = title;
            this.body = body;
        }
    }

    private final List<Post> posts = new ArrayList<>();
    private final Map<Long, String> actions = new HashMap<>();

    /** Publishes a message in one language. */
    public synchronized NewsFeedStandIn post(long id, long time, String lang, String title, String body) {
        posts.add(new Post(id, time, lang, title, body));
        return this;
    }

    /** Offers one action with the message: type "Update" (value: a version code) or "HREF" (value: a URL). */
    public synchronized NewsFeedStandIn action(long id, String label, String type, String value) {
        actions.put(id, "[{\"label\":" + quote(label) + ",\"type\":" + quote(type) + ",\"value\":" + quote(value) + "}]");
        return this;
    }

    @Override
    public synchronized StandInServer.Response handle(StandInServer.Request req) {
        if (!"json".equals(req.param("format"))) return StandInServer.Response.text(400, "format=json expected");
        long sid = req.param("sid") == null ? 0 : Long.parseLong(req.param("sid"));
        String lang = req.param("lang") == null ? "en" : req.param("lang");
        StringBuilder sb = new StringBuilder("{\"msgs\":[");
        List<Long> done = new ArrayList<>();
        for (Post p : posts) {
            if (p.id < sid || done.contains(p.id)) continue;
            Post shown = pick(p.id, lang);
            if (sb.charAt(sb.length() - 1) != '[') sb.append(',');
            sb.append(String.format(Locale.ROOT, "{\"id\":%d,\"time\":%d,\"title\":{\"%s\":%s},\"body\":{\"%s\":%s},\"actions\":%s}",
                    shown.id, shown.time, shown.lang, quote(shown.title), shown.lang, quote(shown.body), actions.getOrDefault(shown.id, "[]")));
            done.add(p.id);
        }
        return StandInServer.Response.json(sb.append("]}").toString());
    }

    private Post pick(long id, String lang) {
        Post english = null;
        Post any = null;
        for (Post p : posts) {
            if (p.id != id) continue;
            if (p.lang.equals(lang)) return p;
            if (p.lang.equals("en")) english = p;
            any = p;
        }
        return english != null ? english : any;
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c == '\n') sb.append("\\n");
            else sb.append(c);
        }
        return sb.append('"').toString();
    }
}
