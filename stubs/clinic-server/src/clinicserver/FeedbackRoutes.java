package clinicserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Part of the clinic server stand-in (see ClinicServer): feedback (problem categories, a patient's
 * problems and their messages, read marks), the FAQ and promotions. A patient is known by the
 * phone the app sends; problems live in data.problems.
 */
class FeedbackRoutes {

    /** The app's request bodies (one class for all of them). */
    static class Req {
        int medorgId, categoryId, problemId, promoId, promoContId, idr;
        long messageId;
        String barcode, phone, message;
    }

    private ClinicServer server;

    void register(ClinicServer server) {
        this.server = server;
        server.route("GET", "api/problems/categories/{medorg}",
                r -> isClinic(r.intParam("medorg")) ? server.data.get("problemCategories") : notFound());
        server.route("POST", "api/problems/create", r -> {
            Req q = r.body(Req.class);
            if (!isClinic(q.medorgId) || blank(q.phone) || blank(q.message) || find(server.data.getAsJsonArray("problemCategories"), "id", q.categoryId) == null)
                return new ClinicServer.Reply(400, "bad request");
            JsonObject p = new JsonObject();
            p.addProperty("problemId", nextId(false));
            p.addProperty("medorgId", q.medorgId);
            p.addProperty("phone", q.phone);
            p.addProperty("barcode", q.barcode);
            p.addProperty("categoryId", q.categoryId);
            p.addProperty("message", q.message.trim());
            p.addProperty("dateTime", now());
            setState(p, "Новое");
            p.add("messages", new JsonArray());
            problems().add(p);
            return field("problemId", p.get("problemId"));
        });
        server.route("POST", "api/problems", r -> {
            Req q = r.body(Req.class);
            JsonArray list = new JsonArray();
            for (int i = problems().size() - 1; i >= 0; i--)
                if (owns(problems().get(i).getAsJsonObject(), q))
                    list.add(withoutImages(problems().get(i).getAsJsonObject()));
            return field("problems", list);
        });
        server.route("POST", "api/problems/info", r -> {
            JsonObject p = problem(r.body(Req.class));
            return p == null ? notFound() : withoutImages(p);
        });
        server.route("POST", "api/problems/message", r -> {
            Req q = r.body(Req.class);
            JsonObject p = problem(q);
            if (p == null || blank(q.message))
                return p == null ? notFound() : new ClinicServer.Reply(400, "empty message");
            return field("messageId", addMessage(p, q.message.trim()).get("messageId"));
        });
        server.route("POST", "api/problems/message/read", r -> {
            JsonObject m = message(r.body(Req.class));
            if (m == null)
                return notFound();
            m.addProperty("readed", true);
            return "true";
        });
        server.route("POST", "api/problems/message/one", r -> {
            JsonObject m = message(r.body(Req.class));
            return m == null ? notFound() : m;
        });
        server.route("GET", "api/faq/{medorg}",
                r -> isClinic(r.intParam("medorg")) ? field("categories", server.data.get("faq")) : notFound());

        server.route("POST", "api/promotions", r -> field("promotions", server.data.get("promotions")));
        server.route("POST", "api/promotions/one", r -> orNotFound(find(server.data.getAsJsonArray("promotions"), "promoId", r.body(Req.class).promoId)));
        server.route("POST", "api/promotions/item", r -> {
            int id = r.body(Req.class).promoContId;
            for (JsonElement p : server.data.getAsJsonArray("promotions")) {
                JsonObject item = find(p.getAsJsonObject().getAsJsonArray("items"), "promoContId", id);
                if (item != null)
                    return item;
            }
            return notFound();
        });
        for (String event : new String[]{"show", "record", "create_record"})
            server.route("POST", "api/promotions/" + event, r -> {
                JsonObject e = ClinicServer.GSON.fromJson(r.body, JsonObject.class);
                e.addProperty("event", event);
                if (!server.data.has("promotionEvents"))
                    server.data.add("promotionEvents", new JsonArray());
                server.data.getAsJsonArray("promotionEvents").add(e);
                return "OK";
            });
    }

    private JsonArray problems() {
        return server.data.getAsJsonArray("problems");
    }

    private boolean isClinic(int id) {
        return server.data.getAsJsonObject("clinic").get("id").getAsInt() == id;
    }

    private static boolean owns(JsonObject problem, Req q) {
        return problem.get("medorgId").getAsInt() == q.medorgId && !blank(q.phone)
                && q.phone.equals(problem.get("phone").getAsString());
    }

    /** The asker's problem named in the request, or null. */
    private JsonObject problem(Req q) {
        JsonObject p = find(problems(), "problemId", q.problemId);
        return p != null && owns(p, q) ? p : null;
    }

    private JsonObject message(Req q) {
        JsonObject p = problem(q);
        return p == null ? null : find(p.getAsJsonArray("messages"), "messageId", q.messageId);
    }

    /** A patient's text message. */
    private JsonObject addMessage(JsonObject problem, String text) {
        JsonObject m = new JsonObject();
        m.addProperty("messageId", nextId(true));
        m.addProperty("contentType", 1);
        m.addProperty("source", 2);
        m.addProperty("message", text);
        m.addProperty("readed", false);
        m.addProperty("dateTime", now());
        problem.getAsJsonArray("messages").add(m);
        return m;
    }

    /** Lists leave the images out; the app fetches them one message at a time. */
    private static JsonObject withoutImages(JsonObject problem) {
        JsonObject copy = problem.deepCopy();
        for (JsonElement m : copy.getAsJsonArray("messages"))
            m.getAsJsonObject().add("image", JsonNull.INSTANCE);
        return copy;
    }

    private int nextId(boolean message) {
        long max = 0;
        for (JsonElement p : problems()) {
            if (!message)
                max = Math.max(max, p.getAsJsonObject().get("problemId").getAsLong());
            else
                for (JsonElement m : p.getAsJsonObject().getAsJsonArray("messages"))
                    max = Math.max(max, m.getAsJsonObject().get("messageId").getAsLong());
        }
        return (int) max + 1;
    }

    private static JsonObject find(JsonArray array, String key, long id) {
        if (array != null)
            for (JsonElement e : array)
                if (e.getAsJsonObject().get(key).getAsLong() == id)
                    return e.getAsJsonObject();
        return null;
    }

    private static void setState(JsonObject problem, String name) {
        problem.add("state", field("stateName", new JsonPrimitive(name)));
    }

    private static JsonObject field(String name, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(name, value);
        return o;
    }

    private static Object orNotFound(Object body) {
        return body != null ? body : notFound();
    }

    private static ClinicServer.Reply notFound() {
        return new ClinicServer.Reply(404, "not found");
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
    }
}
