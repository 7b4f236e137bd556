package clinicserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Part of the clinic server stand-in (see ClinicServer): booking. Doctor branches, workers for
 * services, free times of a day, the basket, stored records (a stored record takes its time out of
 * `schedule`), orders for stored records, and the payment page, a plain stand-in that always
 * answers unpaid. Reads `clinic`, `workers`, `services`, `schedule`; writes `records`, `orders`.
 * An id of 0 in a request means "any".
 */
class BookingRoutes {

    private ClinicServer server;

    void register(ClinicServer server) {
        this.server = server;

        server.route("GET", "api/doctor_branches/{medorg}/{doct}/{kind}", r -> {
            JsonArray result = new JsonArray();
            JsonObject clinic = server.data.getAsJsonObject("clinic");
            if (i(clinic, "id") != r.intParam("medorg"))
                return result;
            for (JsonElement e : clinic.getAsJsonArray("branches")) {
                JsonObject branch = e.getAsJsonObject();
                for (JsonObject worker : list("workers")) {
                    if (ids(worker.getAsJsonArray("doctors"), "id").contains(r.intParam("doct"))
                            && contains(worker.getAsJsonArray("branchIDs"), i(branch, "id"))) {
                        JsonObject b = new JsonObject();
                        b.addProperty("branchId", i(branch, "id"));
                        b.addProperty("name", s(branch, "name"));
                        b.addProperty("address", s(branch, "address"));
                        result.add(b);
                        break;
                    }
                }
            }
            return result;
        });

        // Workers having the doctor (specialty), the branch and the specialties of all the services.
        server.route("POST", "api/workers/for_services", r -> {
            JsonObject q = r.body(JsonObject.class);
            Set<Integer> serviceDoctors = new HashSet<>();
            for (JsonElement id : array(q, "services"))
                for (JsonObject service : list("services"))
                    if (i(service, "id") == id.getAsInt())
                        serviceDoctors.add(i(service, "doct_id"));
            JsonArray result = new JsonArray();
            for (JsonObject w : list("workers")) {
                Set<Integer> doctors = ids(w.getAsJsonArray("doctors"), "id");
                if ((i(q, "doctId") > 0 && !doctors.contains(i(q, "doctId")))
                        || (i(q, "branchId") > 0 && !contains(w.getAsJsonArray("branchIDs"), i(q, "branchId")))
                        || !doctors.containsAll(serviceDoctors))
                    continue;
                JsonObject worker = new JsonObject();
                worker.addProperty("workerId", i(w, "workerId"));
                worker.addProperty("name", String.join(" ", nonEmpty(s(w, "surname"), s(w, "name"), s(w, "patronymic"))));
                for (String key : new String[]{"photo", "specialization", "qualification", "workWith", "services"})
                    worker.addProperty(key, s(w, key));
                worker.addProperty("desc", s(w, "description"));
                worker.addProperty("onlyPrepaid", w.has("onlyPrepaid") && w.get("onlyPrepaid").getAsBoolean());
                String freeDay = null;
                for (JsonObject day : list("schedule"))
                    if (i(day, "workerId") == i(w, "workerId") && day.getAsJsonArray("times").size() > 0
                            && (freeDay == null || s(day, "date").compareTo(freeDay) < 0))
                        freeDay = s(day, "date");
                worker.addProperty("freeDay", freeDay == null ? null : freeDay + "T00:00:00");
                result.add(worker);
            }
            return result;
        });

        server.route("GET", "api/free_times/{medorg}/{bra}/{doct}/{work}/{date}", r -> {
            Set<String> times = new TreeSet<>();
            for (JsonObject day : scheduleDays(r.intParam("work"), r.intParam("bra"), r.intParam("doct"), r.params.get("date")))
                for (JsonElement t : day.getAsJsonArray("times"))
                    times.add(t.getAsString());
            return times;
        });

        // Prices the lines by the clinic's services: {sum, services: lines with their cost}.
        server.route("POST", "api/records/basket", r -> {
            JsonArray lines = array(r.body(JsonObject.class), "services");
            JsonObject basket = new JsonObject();
            for (JsonElement e : lines) {
                JsonObject service = service(i(e.getAsJsonObject(), "servId"));
                if (service == null)
                    return new ClinicServer.Reply(400, "unknown service " + i(e.getAsJsonObject(), "servId"));
                e.getAsJsonObject().addProperty("cost", service.get("price").getAsDouble());
            }
            basket.addProperty("sum", sum(lines));
            basket.add("services", lines);
            return basket;
        });

        // Stores the record with its id and answers the id; "-1" for an unknown worker or a time
        // that is not free.
        server.route("POST", "api/records/create", r -> {
            JsonObject record = r.body(JsonObject.class);
            String date = s(record, "Date"), time = s(record, "timeInterval");
            if (worker(i(record, "WORK_ID")) == null || date == null || date.length() < 10 || time == null)
                return "-1";
            for (JsonObject day : scheduleDays(i(record, "WORK_ID"), i(record, "BRA_ID"), i(record, "DOCT_ID"), date.substring(0, 10))) {
                if (day.getAsJsonArray("times").remove(new JsonPrimitive(time))) {
                    int id = nextId("records");
                    record.addProperty("id", id);
                    record.addProperty("BRA_ID", i(day, "branchId"));
                    server.data.getAsJsonArray("records").add(record);
                    return String.valueOf(id);
                }
            }
            return "-1";
        });

        server.route("POST", "api/orders/guid", r -> createOrder(r.body(JsonObject.class), "recordGUID"));
        server.route("POST", "api/orders/idr", r -> createOrder(r.body(JsonObject.class), "idr"));

        server.route("GET", "api/payment/{order}", r -> {
            for (JsonObject order : list("orders"))
                if (String.valueOf(i(order, "id")).equals(r.params.get("order")))
                    return "Заказ №" + i(order, "id") + " на сумму " + order.get("sum").getAsDouble() + " ₽ не оплачен";
            return new ClinicServer.Reply(404, "Заказ не найден");
        });
    }

    /**
     * An order for the stored record named by recordKey: {document: {content: contract HTML},
     * order: {id, sum, paymentUrl}}.
     */
    private Object createOrder(JsonObject request, String recordKey) {
        JsonObject record = null;
        for (JsonObject stored : list("records"))
            if (String.valueOf(i(stored, "id")).equals(s(request, recordKey)))
                record = stored;
        if (record == null)
            return new ClinicServer.Reply(404, "record not found");
        JsonArray lines = array(record, "services").deepCopy();
        StringBuilder services = new StringBuilder();
        for (JsonElement e : lines) {
            JsonObject service = service(i(e.getAsJsonObject(), "servId"));
            e.getAsJsonObject().addProperty("cost", service == null ? 0 : service.get("price").getAsDouble());
            services.append("<li>").append(service == null ? "?" : s(service, "name")).append("</li>");
        }
        JsonObject order = request.deepCopy();
        order.addProperty("id", nextId("orders"));
        order.addProperty("recordId", i(record, "id"));
        order.addProperty("sum", sum(lines));
        order.addProperty("paid", false);
        order.addProperty("paymentUrl", "http://127.0.0.1:" + server.port + "/api/payment/" + i(order, "id"));
        server.data.getAsJsonArray("orders").add(order);

        JsonObject document = new JsonObject();
        document.addProperty("content", "<html><body><h3>Договор на оказание платных медицинских услуг</h3><p>Пациент: "
                + String.join(" ", nonEmpty(s(request, "surname"), s(request, "name"), s(request, "patronimic")))
                + "</p><p>Приём " + s(record, "Date") + "</p><ul>" + services + "</ul><p>Сумма: "
                + order.get("sum").getAsDouble() + " ₽</p></body></html>");
        JsonObject answerOrder = new JsonObject();
        for (String key : new String[]{"id", "sum", "paymentUrl"})
            answerOrder.add(key, order.get(key));
        JsonObject answer = new JsonObject();
        answer.add("document", document);
        answer.add("order", answerOrder);
        return answer;
    }

    private List<JsonObject> scheduleDays(int workerId, int branchId, int doctorId, String date) {
        List<JsonObject> days = new ArrayList<>();
        for (JsonObject day : list("schedule"))
            if (i(day, "workerId") == workerId && date.equals(s(day, "date"))
                    && (branchId == 0 || i(day, "branchId") == branchId) && (doctorId == 0 || i(day, "doctorId") == doctorId))
                days.add(day);
        return days;
    }

    private double sum(JsonArray lines) {
        double sum = 0;
        for (JsonElement e : lines) {
            JsonObject line = e.getAsJsonObject();
            double count = line.has("count") ? line.get("count").getAsDouble() : 0;
            sum += line.get("cost").getAsDouble() * (count > 0 ? count : 1);
        }
        return sum;
    }

    private JsonObject worker(int id) {
        for (JsonObject w : list("workers"))
            if (i(w, "workerId") == id)
                return w;
        return null;
    }

    private JsonObject service(int id) {
        for (JsonObject s : list("services"))
            if (i(s, "id") == id)
                return s;
        return null;
    }

    private int nextId(String key) {
        int max = 0;
        for (JsonObject o : list(key))
            max = Math.max(max, i(o, "id"));
        return max + 1;
    }

    private List<JsonObject> list(String key) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement e : array(server.data, key))
            result.add(e.getAsJsonObject());
        return result;
    }

    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static Set<Integer> ids(JsonArray objects, String key) {
        Set<Integer> ids = new HashSet<>();
        if (objects != null)
            for (JsonElement e : objects)
                ids.add(i(e.getAsJsonObject(), key));
        return ids;
    }

    private static boolean contains(JsonArray numbers, int value) {
        return numbers != null && numbers.contains(new JsonPrimitive(value));
    }

    private static int i(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    private static String s(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static List<String> nonEmpty(String... parts) {
        List<String> result = new ArrayList<>();
        for (String part : parts)
            if (part != null && !part.trim().isEmpty())
                result.add(part.trim());
        return result;
    }
}
