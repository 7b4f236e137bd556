package clinicserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Part of the clinic server stand-in (see ClinicServer): a patient's reception records, one record's
 * description, and the actions check, whose answer delivers the records' medical documents.
 * Reads `records` (booked ones, plus seeded past ones that may carry `documents`
 * [{guid, title, fileName, content (base64, optional)}]), `clinic`, `workers`, `doctors`, `services`.
 * A record's GUID is its id; a document's GUID is the GUID of the action delivering it.
 */
class RecordRoutes {

    /** Whose records: the records of the clinic with this phone or this barcode (client card). */
    static class Patient {
        int medorgId;
        String phone;
        String barcode;
        int receptionId;
        List<String> GUIDs;
    }

    static final int RECEPTION_DOCUMENT = 8;

    private ClinicServer server;

    void register(ClinicServer server) {
        this.server = server;

        server.route("POST", "api/records/history", r -> {
            JsonArray history = new JsonArray();
            for (JsonObject record : records(r.body(Patient.class)))
                history.add(view(record));
            JsonObject result = new JsonObject();
            result.add("history", history);
            return result;
        });

        server.route("POST", "api/records/description", r -> {
            Patient q = r.body(Patient.class);
            for (JsonObject record : records(q))
                if (str(record, "id").equals(String.valueOf(q.receptionId)))
                    return view(record);
            return new ClinicServer.Reply(404, "record not found");
        });

        // Actions: the patient's documents whose GUIDs were not sent; NotFoundedActions: the sent
        // GUIDs that are no document of any record.
        server.route("POST", "api/actions/check", r -> {
            Patient q = r.body(Patient.class);
            Set<String> sent = new HashSet<>(q.GUIDs == null ? new ArrayList<String>() : q.GUIDs);
            Set<String> known = new HashSet<>();
            List<JsonObject> own = records(q);
            JsonArray actions = new JsonArray();
            for (JsonElement e : array(server.data, "records")) {
                JsonObject record = e.getAsJsonObject();
                for (JsonElement d : array(record, "documents")) {
                    JsonObject document = d.getAsJsonObject();
                    known.add(str(document, "guid"));
                    if (own.contains(record) && !sent.contains(str(document, "guid")))
                        actions.add(action(record, document));
                }
            }
            JsonArray notFound = new JsonArray();
            for (String guid : sent)
                if (!known.contains(guid))
                    notFound.add(guid);
            JsonObject result = new JsonObject();
            result.add("Actions", actions);
            result.add("NotFoundedActions", notFound);
            return result;
        });
    }

    private List<JsonObject> records(Patient q) {
        String phone = digits(q.phone), barcode = q.barcode == null ? "" : q.barcode.trim();
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement e : array(server.data, "records")) {
            JsonObject record = e.getAsJsonObject();
            if (record.has("MEDORG_ID") && record.get("MEDORG_ID").getAsInt() != q.medorgId)
                continue;
            if ((!phone.isEmpty() && phone.equals(digits(str(record, "Phone"))))
                    || (!barcode.isEmpty() && barcode.equals(str(record, "clientCardNumber"))))
                result.add(record);
        }
        return result;
    }

    /** The record in the app's shape (ReceptionRecord). */
    private JsonObject view(JsonObject record) {
        JsonObject v = new JsonObject();
        v.addProperty("id", record.get("id").getAsInt());
        v.addProperty("internetEntryGUID", str(record, "id"));
        String date = str(record, "Date");
        v.addProperty("date", date.matches("\\d{4}-\\d\\d-\\d\\d.*")
                ? date.substring(8, 10) + "." + date.substring(5, 7) + "." + date.substring(0, 4) : date);
        v.addProperty("timeInterval", str(record, "timeInterval"));
        v.addProperty("patientName", str(record, "Name"));
        JsonObject worker = find(array(server.data, "workers"), "workerId", num(record, "WORK_ID"));
        v.addProperty("workerName", worker == null ? ""
                : (str(worker, "surname") + " " + str(worker, "name") + " " + str(worker, "patronymic")).trim());
        v.addProperty("doctorName", str(find(array(server.data, "doctors"), "id", num(record, "DOCT_ID")), "name"));
        JsonObject branch = find(array(server.data.getAsJsonObject("clinic"), "branches"), "id", num(record, "BRA_ID"));
        v.addProperty("branchName", branch == null ? "" : str(branch, "name") + ", " + str(branch, "address"));
        JsonArray services = new JsonArray();
        double cost = 0;
        for (JsonElement e : array(record, "services")) {
            JsonObject line = e.getAsJsonObject(), service = new JsonObject();
            service.addProperty("name", str(find(array(server.data, "services"), "id", num(line, "servId")), "name"));
            service.addProperty("count", line.get("count").getAsDouble());
            service.addProperty("cost", line.get("cost").getAsDouble());
            cost += line.get("count").getAsDouble() * line.get("cost").getAsDouble();
            services.add(service);
        }
        v.add("services", services);
        v.addProperty("cost", cost);
        v.addProperty("medicalDataCount", array(record, "documents").size());
        return v;
    }

    /** A reception-document action: objectId is the record's GUID, data the document as JSON. */
    private static JsonObject action(JsonObject record, JsonObject document) throws Exception {
        byte[] content = document.has("content") ? Base64.getDecoder().decode(str(document, "content")) : null;
        JsonObject data = new JsonObject();
        data.addProperty("title", str(document, "title"));
        data.addProperty("fileName", str(document, "fileName"));
        data.add("data", ClinicServer.GSON.toJsonTree(content));
        data.addProperty("hash", content == null ? ""
                : String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content))));
        JsonObject action = new JsonObject();
        action.addProperty("ActionGUID", str(document, "guid"));
        action.addProperty("actionType", RECEPTION_DOCUMENT);
        action.addProperty("objectId", str(record, "id"));
        action.addProperty("data", data.toString());
        return action;
    }

    private static JsonObject find(JsonArray objects, String key, int id) {
        for (JsonElement e : objects)
            if (num(e.getAsJsonObject(), key) == id)
                return e.getAsJsonObject();
        return null;
    }

    private static JsonArray array(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static int num(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0;
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("\\D", "");
    }
}
