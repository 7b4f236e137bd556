/*
 * Registers POST routes on a ClinicServer. Each handler parses the body, reads or changes the
 * server's shared data JSON (the "clinic" id and the "accounts" array) and answers with a JSON
 * string or a Reply carrying a status code. Codes are kept per phone in separate maps for phone
 * confirmation, password recovery and deletion, so a code is matched only within its own map.
 * Confirmation and password codes are removed once accepted. Actions are kept by their GUID, and
 * both status routes count checks on them through check. Request guids must equal the lowercase
 * hex MD5 of the phone followed by PHONE_KEY.
 */
package clinicserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Part of the clinic server stand-in (see ClinicServer): phone confirmation with a random code per
 * phone, forgotten password, account deletion request, registration/authorization requests at the
 * clinic and their status, and the sign-in (token) service as a plain stand-in that issues a token
 * to any client. The patients' accounts at the clinic ("accounts": phone, password, barcode) are
 * made when a registration is done. A request (action) is done on its second status check (of either
 * status path); a registration then gets the phone's account, made if absent.
 */
class AuthRoutes {

    /** Phone guid salt: the app's keyForPhoneConfirmation. */
    private static final String PHONE_KEY = "clinic-phone-key";
    private static final int CHECKS_TO_FINISH = 2;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> phoneCodes = new HashMap<>();
    private final Map<String, String> passwordCodes = new HashMap<>();
    private final Map<String, String> deleteCodes = new HashMap<>();
    private final Map<String, Action> actions = new HashMap<>();

    /** send_phone_to_confirmation and authorization_api body */
    static class PhoneRequest {
        String Phone;
        int medorgId;
        String guid;
    }

    /** send_code_to_confirmation, forgot_password, confirm_forgot_password and delete_account body */
    static class CodeRequest {
        String code;
        String phone;
        int medorgId;
        String guid;
    }

    static class Patient {
        int PatientId;
        String Phone;
    }

    /** registration_api body */
    static class Registration {
        Patient Patient;
        int ClinicId;
        int BranchId;
    }

    /** token request and status check body */
    static class ClientGUID {
        String GUID;
    }

    /** A registration or authorization request and, once done, its final answer */
    static class Action {
        String ActionGUID = UUID.randomUUID().toString();
        int ClinicId;
        String Phone;
        boolean IsSuccess;
        String Barcode;
        String Message;
        transient boolean registration;
        transient int patientId;
        transient int checks;
    }

    void register(ClinicServer server) {
        server.route("POST", "api/token", r -> {
            ClientGUID client = r.body(ClientGUID.class);
            JsonObject token = new JsonObject();
            token.addProperty("access_token", UUID.randomUUID().toString());
            token.addProperty("token_type", "bearer");
            token.addProperty("expires_in", 86400);
            token.addProperty("userName", client == null ? null : client.GUID);
            return token.toString();
        });
        server.route("POST", "api/phone/confirmation", r -> {
            PhoneRequest q = r.body(PhoneRequest.class);
            Object refused = refuse(server, q.medorgId, q.Phone, q.guid);
            if (refused != null)
                return refused;
            return codeAnswer(phoneCodes, q.Phone);
        });
        server.route("POST", "api/phone/code", r -> {
            CodeRequest q = r.body(CodeRequest.class);
            if (!useCode(phoneCodes, q))
                return new ClinicServer.Reply(400, "wrong code");
            JsonObject answer = new JsonObject();
            answer.addProperty("result", true);
            answer.addProperty("accountExist", account(server, q.phone) != null);
            return answer.toString();
        });
        server.route("POST", "api/password/forgot", r -> accountCode(server, r, passwordCodes));
        server.route("POST", "api/password/confirm", r -> {
            CodeRequest q = r.body(CodeRequest.class);
            JsonObject account = account(server, q.phone);
            if (account == null || !useCode(passwordCodes, q))
                return new ClinicServer.Reply(400, "{\"success\":false}");
            String password = String.format("%08d", random.nextInt(100000000));
            account.addProperty("password", password);
            JsonObject answer = new JsonObject();
            answer.addProperty("success", true);
            answer.addProperty("password", password);
            return answer.toString();
        });
        server.route("POST", "api/account/delete", r -> accountCode(server, r, deleteCodes));
        server.route("POST", "api/registration", r -> {
            Registration q = r.body(Registration.class);
            if (q == null || q.Patient == null || q.Patient.Phone == null || q.Patient.Phone.isEmpty())
                return new ClinicServer.Reply(400, "no patient");
            if (q.ClinicId != clinicId(server))
                return new ClinicServer.Reply(404, "unknown clinic");
            Action action = newAction(q.ClinicId, q.Patient.Phone);
            action.registration = true;
            action.patientId = q.Patient.PatientId;
            JsonObject answer = new JsonObject();
            answer.addProperty("ActionGUID", action.ActionGUID);
            answer.addProperty("clinicId", action.ClinicId);
            answer.addProperty("patientId", action.patientId);
            answer.addProperty("phone", action.Phone);
            return answer.toString();
        });
        server.route("POST", "api/registration/current", r -> {
            Action action = actions.get(r.body(ClientGUID.class).GUID);
            if (action == null || !check(server, action))
                return new ClinicServer.Reply(404, "not pending");
            return "200";
        });
        server.route("POST", "api/authorization", r -> {
            PhoneRequest q = r.body(PhoneRequest.class);
            Object refused = refuse(server, q.medorgId, q.Phone, q.guid);
            if (refused != null)
                return refused;
            Action action = newAction(q.medorgId, q.Phone);
            JsonObject identification = new JsonObject();
            identification.addProperty("Phone", q.Phone);
            identification.addProperty("medorgId", q.medorgId);
            JsonObject answer = new JsonObject();
            answer.addProperty("ActionGUID", action.ActionGUID);
            answer.addProperty("ClinicId", action.ClinicId);
            answer.add("PatientIdentification", identification);
            return answer.toString();
        });
        server.route("POST", "api/authorization/check", r -> {
            String guid = r.body(ClientGUID.class).GUID;
            Action action = actions.get(guid);
            if (action == null) {
                action = new Action();
                action.ActionGUID = guid;
                action.Message = "Заявка не найдена";
                return action;
            }
            return check(server, action) ? new ClinicServer.Reply(202, null) : action;
        });
    }

    /** Counts a status check; true while the action is still pending. */
    private boolean check(ClinicServer server, Action action) {
        if (action.checks >= CHECKS_TO_FINISH)
            return false;
        if (++action.checks < CHECKS_TO_FINISH)
            return true;
        JsonObject account = account(server, action.Phone);
        if (account == null && action.registration) {
            account = new JsonObject();
            account.addProperty("phone", action.Phone);
            account.addProperty("password", String.format("%08d", random.nextInt(100000000)));
            account.addProperty("barcode", String.valueOf(100001 + accounts(server).size()));
            accounts(server).add(account);
        }
        action.IsSuccess = account != null;
        action.Barcode = account == null ? null : account.get("barcode").getAsString();
        action.Message = account != null ? "Вы зарегистрированы в клинике"
                : "Пациент с таким номером телефона в клинике не найден";
        return false;
    }

    private Action newAction(int clinicId, String phone) {
        Action action = new Action();
        action.ClinicId = clinicId;
        action.Phone = phone;
        actions.put(action.ActionGUID, action);
        return action;
    }

    /** Null when the clinic is this one and the guid is MD5(phone + key), else the refusal. */
    private static Object refuse(ClinicServer server, int medorgId, String phone, String guid) throws Exception {
        if (medorgId != clinicId(server))
            return new ClinicServer.Reply(404, "unknown clinic");
        if (phone == null || phone.isEmpty() || !md5(phone + PHONE_KEY).equals(guid))
            return new ClinicServer.Reply(403, "wrong guid");
        return null;
    }

    /** A code for the phone's account (forgotten password, deletion); none without an account. */
    private Object accountCode(ClinicServer server, ClinicServer.Request r, Map<String, String> codes) throws Exception {
        CodeRequest q = r.body(CodeRequest.class);
        Object refused = refuse(server, q.medorgId, q.phone, q.guid);
        if (refused != null)
            return refused;
        return account(server, q.phone) == null ? "{\"success\":false}" : codeAnswer(codes, q.phone);
    }

    /** A new random 4-digit code for the phone, returned as the debug "code". */
    private String codeAnswer(Map<String, String> codes, String phone) {
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(phone, code);
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.addProperty("code", code);
        return answer.toString();
    }

    /** True (and the code used up) only for the code made for this phone. */
    private static boolean useCode(Map<String, String> codes, CodeRequest q) {
        if (q == null || q.code == null || !q.code.equals(codes.get(q.phone)))
            return false;
        codes.remove(q.phone);
        return true;
    }

    private static int clinicId(ClinicServer server) {
        return server.data.getAsJsonObject("clinic").get("id").getAsInt();
    }

    private static JsonArray accounts(ClinicServer server) {
        return server.data.getAsJsonArray("accounts");
    }

    private static JsonObject account(ClinicServer server, String phone) {
        for (JsonElement e : accounts(server))
            if (e.getAsJsonObject().get("phone").getAsString().equals(phone))
                return e.getAsJsonObject();
        return null;
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
