package com.miberen.standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's sync server (sync.example): POST /api/v1/{itemCreate|itemModify|itemDelete}/{session
 * token} with the item's JSON as body. It stores each item it receives and answers with the id it gave it
 * ({"global_id": n}, numbered from 1), or with {"errors": [...]} for a request it can't take.
 */
public final class SyncStandIn implements StandInServer.Handler {

    private static final Pattern PATH = Pattern.compile("/api/v1/(itemCreate|itemModify|itemDelete)/([^/]+)");

    /** The item JSONs received, in order; item n has global_id n + 1. */
    public final List<String> items = new CopyOnWriteArrayList<>();

    @Override
    public StandInServer.Response handle(StandInServer.Request req) {
        Matcher m = PATH.matcher(req.path);
        if (!m.matches() || !"POST".equals(req.method)) return null;
        String body = req.bodyText().trim();
        if (!body.startsWith("{")) return StandInServer.Response.json("{\"errors\":[\"no item data\"]}");
        items.add(body);
        return StandInServer.Response.json("{\"global_id\":" + items.size() + "}");
    }
}
