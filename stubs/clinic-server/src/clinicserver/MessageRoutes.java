package clinicserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Part of the clinic server stand-in (see ClinicServer): a patient's messages ("messages": each
 * with the phone and clinic it is for, optionally a barcode) and the devices registered for pushes
 * ("devices"). Read marks and removals change the data, so later calls see them.
 */
class MessageRoutes {

    /** get_messages body */
    static class MessagesQuery {
        boolean onlyNew;
        int messageType;
        String phone;
        int medorgId;
        String barcode;
    }

    /** get_message, mark_message_as_readed and remove_notification body */
    static class MessageQuery {
        int messageId;
        String phone;
        int medorgId;
        String barcode;
    }

    /** register_device body */
    static class Device {
        String appName;
        int medorgId;
        String barcode;
        String phone;
        String token;
    }

    void register(ClinicServer server) {
        server.route("POST", "api/messages", r -> {
            MessagesQuery q = r.body(MessagesQuery.class);
            JsonArray list = new JsonArray();
            for (JsonElement e : messages(server)) {
                JsonObject m = e.getAsJsonObject();
                if (!isFor(m, q.phone, q.medorgId, q.barcode)
                        || (q.onlyNew && m.get("readed").getAsBoolean())
                        || (q.messageType != 0 && m.get("type").getAsInt() != q.messageType))
                    continue;
                JsonObject copy = m.deepCopy();
                copy.remove("image");
                list.add(copy);
            }
            JsonObject answer = new JsonObject();
            answer.add("messages", list);
            return answer.toString();
        });
        server.route("POST", "api/messages/one", r -> {
            JsonObject m = find(server, r.body(MessageQuery.class));
            return m == null ? notFound() : m.toString();
        });
        server.route("POST", "api/messages/read", r -> {
            JsonObject m = find(server, r.body(MessageQuery.class));
            if (m == null)
                return notFound();
            m.addProperty("readed", true);
            return "OK";
        });
        server.route("POST", "api/messages/remove", r -> {
            JsonObject m = find(server, r.body(MessageQuery.class));
            if (m == null)
                return notFound();
            messages(server).remove(m);
            return 200;
        });
        server.route("POST", "api/device/register", r -> {
            Device d = r.body(Device.class);
            if (d == null || d.token == null || d.token.isEmpty())
                return new ClinicServer.Reply(400, "no token");
            JsonArray devices = server.data.getAsJsonArray("devices");
            for (int i = devices.size() - 1; i >= 0; i--) {
                Device old = ClinicServer.GSON.fromJson(devices.get(i), Device.class);
                if (d.token.equals(old.token) || (same(d.appName, old.appName) && same(d.phone, old.phone)
                        && same(d.barcode, old.barcode) && d.medorgId == old.medorgId))
                    devices.remove(i);
            }
            devices.add(ClinicServer.GSON.toJsonTree(d));
            return "OK";
        });
    }

    private static JsonArray messages(ClinicServer server) {
        return server.data.getAsJsonArray("messages");
    }

    private static JsonObject find(ClinicServer server, MessageQuery q) {
        for (JsonElement e : messages(server)) {
            JsonObject m = e.getAsJsonObject();
            if (m.get("id").getAsInt() == q.messageId && isFor(m, q.phone, q.medorgId, q.barcode))
                return m;
        }
        return null;
    }

    /** A message is for a phone at a clinic; one with a barcode only for that card. */
    private static boolean isFor(JsonObject m, String phone, int medorgId, String barcode) {
        return same(m.get("phone").getAsString(), phone) && m.get("medorgId").getAsInt() == medorgId
                && (!m.has("barcode") || m.get("barcode").isJsonNull() || same(m.get("barcode").getAsString(), barcode));
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static ClinicServer.Reply notFound() {
        return new ClinicServer.Reply(404, "no such message");
    }
}
