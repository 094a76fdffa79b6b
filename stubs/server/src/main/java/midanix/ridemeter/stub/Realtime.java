// Stand-in for Supabase Realtime, not the real service: the Phoenix channel protocol (vsn 1.0.0,
// JSON object frames) as supabase-kt 3.x speaks it: phx_join/phx_reply/phx_leave, heartbeat,
// broadcast relayed to a topic's subscribers, presence track/untrack with presence_state and
// presence_diff, and postgres_changes fed by the stand-in's own writes.
package midanix.ridemeter.stub;

import static midanix.ridemeter.stub.StubServer.GSON;
import static midanix.ridemeter.stub.StubServer.bool;
import static midanix.ridemeter.stub.StubServer.obj;
import static midanix.ridemeter.stub.StubServer.of;
import static midanix.ridemeter.stub.StubServer.parse;
import static midanix.ridemeter.stub.StubServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import io.javalin.websocket.WsConfig;
import io.javalin.websocket.WsContext;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

class Realtime {
    /** One socket's membership in one topic. */
    static class Sub {
        final WsContext ws;
        final String topic;
        final String joinRef;
        final boolean self;
        final String presenceKey;
        final List<JsonObject> changes = new ArrayList<>();

        Sub(WsContext ws, String topic, String joinRef, boolean self, String presenceKey) {
            this.ws = ws;
            this.topic = topic;
            this.joinRef = joinRef;
            this.self = self;
            this.presenceKey = presenceKey;
        }
    }

    final List<Sub> subs = new ArrayList<>();
    /** topic -> presence key -> tracked meta (the state plus phx_ref). */
    final Map<String, Map<String, JsonObject>> presences = new LinkedHashMap<>();
    final AtomicLong changeIds = new AtomicLong(1);

    void configure(WsConfig ws) {
        ws.onMessage(ctx -> onMessage(ctx, parse(ctx.message())));
        ws.onClose(ctx -> dropSocket(ctx));
        ws.onError(ctx -> dropSocket(ctx));
    }

    synchronized void onMessage(WsContext ws, JsonObject msg) {
        String topic = str(msg, "topic");
        String event = str(msg, "event");
        String ref = str(msg, "ref");
        JsonObject payload = obj(msg, "payload");
        if (payload == null) payload = new JsonObject();
        switch (event == null ? "" : event) {
            case "heartbeat" -> reply(ws, topic, ref, null, new JsonObject());
            case "phx_join" -> join(ws, topic, ref, payload);
            case "phx_leave" -> {
                Sub s = find(ws, topic);
                reply(ws, topic, ref, s == null ? null : s.joinRef, new JsonObject());
                if (s != null) leave(s);
            }
            case "broadcast" -> {
                Sub from = find(ws, topic);
                for (Sub s : List.copyOf(subs)) {
                    if (s.topic.equals(topic) && (s != from || s.self)) {
                        send(s.ws, of("topic", topic, "event", "broadcast", "payload", payload, "ref", null));
                    }
                }
                if (ref != null) reply(ws, topic, ref, from == null ? null : from.joinRef, new JsonObject());
            }
            case "presence" -> {
                Sub s = find(ws, topic);
                if (s != null) {
                    if ("track".equals(str(payload, "event"))) {
                        JsonObject state = obj(payload, "payload");
                        track(s, state == null ? new JsonObject() : state);
                    } else if ("untrack".equals(str(payload, "event"))) {
                        untrack(s);
                    }
                }
                if (ref != null) reply(ws, topic, ref, s == null ? null : s.joinRef, new JsonObject());
            }
            default -> {
                if (ref != null) reply(ws, topic, ref, null, new JsonObject());
            }
        }
    }

    void join(WsContext ws, String topic, String ref, JsonObject payload) {
        Sub old = find(ws, topic);
        if (old != null) leave(old);
        JsonObject config = obj(payload, "config");
        JsonObject presence = obj(config, "presence");
        String key = str(presence, "key");
        Sub s = new Sub(ws, topic, ref, bool(obj(config, "broadcast"), false, "self"),
            key == null || key.isEmpty() ? UUID.randomUUID().toString() : key);
        JsonArray serverChanges = new JsonArray();
        JsonElement requested = config == null ? null : config.get("postgres_changes");
        if (requested != null && requested.isJsonArray()) {
            for (JsonElement e : requested.getAsJsonArray()) {
                JsonObject c = e.getAsJsonObject().deepCopy();
                c.addProperty("id", changeIds.getAndIncrement());
                s.changes.add(c);
                serverChanges.add(c);
            }
        }
        subs.add(s);
        // The postgres_changes key in the reply is what marks the channel SUBSCRIBED in supabase-kt.
        reply(ws, topic, ref, ref, of("postgres_changes", serverChanges));
        JsonObject state = new JsonObject();
        presences.getOrDefault(topic, Map.of()).forEach((k, meta) -> state.add(k, metas(meta)));
        send(ws, of("topic", topic, "event", "presence_state", "payload", state, "ref", null));
    }

    void track(Sub s, JsonObject state) {
        JsonObject meta = state.deepCopy();
        meta.addProperty("phx_ref", UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        Map<String, JsonObject> topicPresences = presences.computeIfAbsent(s.topic, t -> new LinkedHashMap<>());
        // Each presence key holds one meta per topic here, so a second socket tracking the same
        // key replaces the first one's meta, where the real service keeps a meta for each.
        JsonObject previous = topicPresences.put(s.presenceKey, meta);
        JsonObject leaves = new JsonObject();
        if (previous != null) leaves.add(s.presenceKey, metas(previous));
        diff(s.topic, of(s.presenceKey, metas(meta)), leaves);
    }

    void untrack(Sub s) {
        Map<String, JsonObject> topicPresences = presences.get(s.topic);
        JsonObject previous = topicPresences == null ? null : topicPresences.remove(s.presenceKey);
        if (previous != null) diff(s.topic, new JsonObject(), of(s.presenceKey, metas(previous)));
    }

    void diff(String topic, JsonObject joins, JsonObject leaves) {
        JsonObject payload = of("joins", joins, "leaves", leaves);
        for (Sub s : List.copyOf(subs)) {
            if (s.topic.equals(topic)) send(s.ws, of("topic", topic, "event", "presence_diff", "payload", payload, "ref", null));
        }
    }

    static JsonObject metas(JsonObject meta) {
        JsonArray a = new JsonArray();
        a.add(meta);
        return of("metas", a);
    }

    void leave(Sub s) {
        subs.remove(s);
        untrack(s);
    }

    synchronized void dropSocket(WsContext ws) {
        for (Sub s : List.copyOf(subs)) if (s.ws.sessionId().equals(ws.sessionId())) leave(s);
    }

    Sub find(WsContext ws, String topic) {
        for (Sub s : subs) if (s.topic.equals(topic) && s.ws.sessionId().equals(ws.sessionId())) return s;
        return null;
    }

    /** Broadcasts sent over REST (supabase-kt does this while a channel is not yet subscribed). */
    synchronized void restBroadcast(JsonObject body) {
        JsonElement messages = body.get("messages");
        if (messages == null || !messages.isJsonArray()) return;
        for (JsonElement e : messages.getAsJsonArray()) {
            JsonObject m = e.getAsJsonObject();
            String topic = "realtime:" + str(m, "topic");
            JsonObject payload = of("type", "broadcast", "event", str(m, "event"), "payload", obj(m, "payload"));
            for (Sub s : List.copyOf(subs)) {
                if (s.topic.equals(topic)) send(s.ws, of("topic", topic, "event", "broadcast", "payload", payload, "ref", null));
            }
        }
    }

    /** Feeds a row change in public.table to every subscription whose event, table and filter match. */
    synchronized void change(String table, String type, JsonObject record, JsonObject oldRecord) {
        Map<Sub, JsonArray> matched = new LinkedHashMap<>();
        for (Sub s : subs) {
            for (JsonObject c : s.changes) {
                String event = str(c, "event");
                // Only the public schema is matched, so subscriptions to any other schema never
                // receive changes here.
                if (!"public".equals(str(c, "schema")) || !table.equals(str(c, "table"))) continue;
                if (!"*".equals(event) && !type.equals(event)) continue;
                if (!filterMatches(str(c, "filter"), type.equals("DELETE") ? oldRecord : record)) continue;
                matched.computeIfAbsent(s, k -> new JsonArray()).add(c.get("id"));
            }
        }
        JsonArray columns = new JsonArray();
        JsonObject shape = record != null ? record : oldRecord;
        // Every column is described as text, whatever its type in the table, unlike the real
        // service, which reports each column's own type.
        for (String name : shape.keySet()) columns.add(of("name", name, "type", "text"));
        JsonObject data = of("type", type, "schema", "public", "table", table,
            "commit_timestamp", Instant.now().toString(), "columns", columns,
            "record", record == null ? JsonNull.INSTANCE : record,
            "old_record", oldRecord == null ? JsonNull.INSTANCE : oldRecord, "errors", null);
        matched.forEach((s, ids) -> send(s.ws, of("topic", s.topic, "event", "postgres_changes",
            "payload", of("ids", ids, "data", data), "ref", null)));
    }

    static boolean filterMatches(String filter, JsonObject row) {
        if (filter == null || filter.isEmpty()) return true;
        int eq = filter.indexOf('=');
        String col = filter.substring(0, eq), rest = filter.substring(eq + 1);
        int dot = rest.indexOf('.');
        String op = rest.substring(0, dot), val = rest.substring(dot + 1);
        String actual = str(row, col);
        return switch (op) {
            case "eq" -> val.equals(actual);
            case "neq" -> !val.equals(actual);
            case "in" -> actual != null && List.of(val.replaceAll("^\\(|\\)$", "").split(",")).contains(actual);
            // Any operator other than eq, neq and in never matches here, where the real service
            // also accepts comparison filters such as gt and lte.
            default -> false;
        };
    }

    void reply(WsContext ws, String topic, String ref, String joinRef, JsonObject response) {
        JsonObject msg = of("topic", topic, "event", "phx_reply",
            "payload", of("status", "ok", "response", response), "ref", ref);
        if (joinRef != null) msg.addProperty("join_ref", joinRef);
        send(ws, msg);
    }

    static void send(WsContext ws, JsonObject msg) {
        try {
            synchronized (ws.session) {
                ws.send(GSON.toJson(msg));
            }
        } catch (Exception e) {
            System.out.println("[stub-realtime] send failed: " + e.getMessage());
        }
    }
}
