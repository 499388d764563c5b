/*
 * Stand-in for the app's remote services, which cannot be reached from tests: the merchant backend API
 * (mobile_api.php?method=NAME, JSON-array bodies, [{status,data|message}] replies), the SmartPayments-style
 * card gateway (transact3.asmx/ProcessCreditCard|ProcessSignature, form bodies, flat XML replies), the
 * reader-profile server (GET/POST /api/devices) and the reader config XML (umcfg.xml) that UpdateChecker
 * reads. One HTTPS server on 127.0.0.1 (JDK HttpsServer, keystore from -Dstandin.keystore, password
 * "changeit"), all state in memory. Seeded users: merchant/merchant123 (may refund and void) and
 * clerk/clerk123 (may not).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {

    static final class User {
        final String id, username, password, company, email, gwUser, gwPass, mode;
        final boolean canRefund, canVoid;
        User(String id, String username, String password, String company, String email, String gwUser, String gwPass,
             boolean canRefund, boolean canVoid, String mode) {
            this.id = id; this.username = username; this.password = password; this.company = company; this.email = email;
            this.gwUser = gwUser; this.gwPass = gwPass; this.canRefund = canRefund; this.canVoid = canVoid; this.mode = mode;
        }
    }

    /** A backend record: sale, void or refund. state: pending, Accepted, Declined, Voided, Refunded. */
    static final class Txn {
        String id, userId, type, state = "pending", source = "app", originalId, name = "", ccType = "", cardNumber = "",
                expiry = "", method = "", description = "", pnRef = "", authCode = "", hostCode = "", message = "",
                errorCode = "", fullString = "", signature = "";
        long amount, refunded;
        final LocalDateTime created = LocalDateTime.now();
        Map<String, String> customer = new LinkedHashMap<>();
    }

    /** The gateway's own book, by PNRef. */
    static final class GwTxn {
        String pnRef, type, gwUser, extId, signature = "";
        long amount, refunded;
        boolean voided;
    }

    static final Map<String, User> USERS = new LinkedHashMap<>();
    static final Map<String, String> SESSIONS = new HashMap<>();           // session id -> user id
    static final Map<String, Txn> TXNS = new LinkedHashMap<>();
    static final Map<String, GwTxn> GATEWAY = new HashMap<>();
    static final Map<String, JsonObject> PROFILES = new HashMap<>();       // manufacture|model -> profile
    static final List<String> OUTBOX = new CopyOnWriteArrayList<>();
    static final String[] PROFILE_KEYS = {"baud", "input_frq", "output_frq", "rec_buff_size", "rec_read_buffer_size",
            "volume_adjust", "dir_output_wave", "use_voice_recognition", "shuttle_channel", "powerup_when_swipe",
            "powerup_last_before_cmd", "force_headset", "reverse_audio_events"};
    static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd-MM-yyyy"), MDY = DateTimeFormatter.ofPattern("MM/dd/yyyy"),
            TIME = DateTimeFormatter.ofPattern("hh:mm a", Locale.US);
    static final Random RANDOM = new Random();
    static int nextTxn = 1001, nextPnRef = 500001;
    static HttpsServer server;

    static {
        USERS.put("merchant", new User("1", "merchant", "merchant123", "Demo Merchant", "owner@demo-merchant.example",
                "gw_merchant", "gwpass1", true, true, "Test Mode"));
        USERS.put("clerk", new User("2", "clerk", "clerk123", "Demo Merchant", "clerk@demo-merchant.example",
                "gw_clerk", "gwpass2", false, false, "Live Mode"));
    }

    private Backend() { }

    // ---------------------------------------------------------------- entry points and test accessors

    /** Starts the server once per JVM and returns "https://127.0.0.1:PORT". */
    public static String start() {
        // A string literal is one object JVM-wide, so this also guards against a copy of this class in another loader.
        synchronized ("standin.url") {
            String url = System.getProperty("standin.url");
            if (url != null) return url;
            try {
                char[] pw = "changeit".toCharArray();
                KeyStore ks = KeyStore.getInstance(new File(System.getProperty("standin.keystore", "target/standin.jks")), pw);
                // SunJSSE by name. (Robolectric's Conscrypt breaks SunJSSE's own set-up: tests run with conscryptMode=OFF.)
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
                kmf.init(ks, pw);
                SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
                ssl.init(kmf.getKeyManagers(), null, null);
                server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(ssl));
                server.createContext("/", Backend::handle);
                ClassLoader loader = Backend.class.getClassLoader();
                server.setExecutor(Executors.newFixedThreadPool(4, r -> {
                    Thread t = new Thread(r, "standin-server");
                    t.setDaemon(true);
                    t.setContextClassLoader(loader);
                    return t;
                }));
                // Started from a daemon thread, so the server's dispatcher thread is a daemon too and never holds the JVM open.
                Thread starter = new Thread(server::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
            url = "https://127.0.0.1:" + server.getAddress().getPort();
            System.setProperty("standin.url", url);
            return url;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        System.out.println(start());
        Thread.currentThread().join();
    }

    /** Mails the server "sent" (receipts and sales summaries), oldest first. */
    @SuppressWarnings("unchecked")
    public static List<String> outbox() {
        if (server != null) return OUTBOX;
        // The server may run in a copy of this class from another class loader: ask that copy.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("standin-server") && t.getContextClassLoader() != Backend.class.getClassLoader()) {
                try {
                    return (List<String>) t.getContextClassLoader().loadClass(Backend.class.getName()).getMethod("outbox").invoke(null);
                } catch (ReflectiveOperationException ignored) { }
            }
        }
        return OUTBOX;
    }

    /** The <XMLVersion> served in umcfg.xml; a system property, so every class loader sees it. */
    public static void setConfigVersion(int version) {
        System.setProperty("standin.configVersion", Integer.toString(version));
    }

    // ---------------------------------------------------------------- transport

    static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int code = 200;
            String type = "application/json; charset=utf-8", reply;
            synchronized (Backend.class) {
                try {
                    if (path.endsWith("mobile_api.php")) {
                        reply = api(query(query).getOrDefault("method", ""), body);
                    } else if (path.contains("transact3.asmx/")) {
                        type = "text/xml; charset=utf-8";
                        reply = gateway(path.substring(path.lastIndexOf('/') + 1), body);
                    } else if (path.endsWith("/api/devices")) {
                        Map<String, String> q = query(query);
                        String key = (q.getOrDefault("manufacture", "") + "|" + q.getOrDefault("model", "")).toLowerCase(Locale.ROOT);
                        if (ex.getRequestMethod().equals("POST")) {
                            reply = storeProfile(body);
                        } else if (PROFILES.containsKey(key)) {
                            JsonObject o = new JsonObject();
                            JsonArray list = new JsonArray();
                            list.add(PROFILES.get(key));
                            o.add("profiles", list);
                            reply = o.toString();
                        } else {
                            // HttpGetTask hands the app "404" only from the status line; the body is for people.
                            code = 404;
                            reply = "{\"status\":\"not found\"}";
                        }
                    } else if (path.endsWith("umcfg.xml")) {
                        type = "text/xml; charset=utf-8";
                        reply = configXml();
                    } else {
                        code = 404;
                        reply = "not found";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    reply = error("Server error: " + e);
                }
            }
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, out.length);
            ex.getResponseBody().write(out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) {
            for (String p : raw.split("&")) {
                int i = p.indexOf('=');
                if (i > 0) m.put(p.substring(0, i), decode(p.substring(i + 1)));
            }
        }
        return m;
    }

    /** Percent-decoding that keeps invalid escapes as they are; '+' is a space. */
    static String decode(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); ) {
            int c = s.codePointAt(i);
            if (c == '%' && i + 3 <= s.length() && s.substring(i + 1, i + 3).matches("[0-9A-Fa-f]{2}")) {
                b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 3;
                continue;
            }
            b.writeBytes(c == '+' ? new byte[]{' '} : new String(Character.toChars(c)).getBytes(StandardCharsets.UTF_8));
            i += Character.charCount(c);
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- app API

    static String ok(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("status", 1);
        o.add("data", data);
        return "[" + o + "]";
    }

    static String message(int status, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", text);
        return "[" + o + "]";
    }

    static String error(String text) { return message(0, text); }

    /** The client sends [{...}]; a body that is not valid JSON is read by its "key": boundaries. */
    static JsonObject parseBody(String s) {
        try {
            JsonElement e = JsonParser.parseString(s);
            if (e.isJsonArray() && e.getAsJsonArray().size() > 0) e = e.getAsJsonArray().get(0);
            if (e.isJsonObject()) return e.getAsJsonObject();
        } catch (RuntimeException ignored) { }
        // Fallback: read the flat object by its "key": boundaries.
        JsonObject o = new JsonObject();
        Matcher m = Pattern.compile("\"(\\w+)\":(?:\"(.*?)\"|([^,}\\]]*))(?=,\"\\w+\":|}\\s*]?\\s*$)", Pattern.DOTALL).matcher(s.trim());
        while (m.find()) o.addProperty(m.group(1), m.group(2) != null ? m.group(2) : m.group(3).trim());
        return o.size() == 0 ? null : o;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString().trim() : e.toString();
    }

    /** "12.34", "$1,234.5" -> cents; -1 when not a number. */
    static long cents(String s) {
        try {
            return new BigDecimal(s.replaceAll("[$,\\s]", "")).movePointRight(2).setScale(0, java.math.RoundingMode.HALF_UP).longValueExact();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static String money(long cents) { return String.format(Locale.US, "%d.%02d", cents / 100, cents % 100); }

    /** cc_sale / cc_void / cc_refund as the app's enum names them (lenient on spelling). */
    static String kind(String type) {
        String t = type.toLowerCase(Locale.ROOT);
        return t.contains("void") ? "cc_void" : t.contains("refund") || t.contains("return") || t.contains("credit") ? "cc_refund"
                : t.contains("sale") ? "cc_sale" : "";
    }

    static String api(String method, String body) {
        JsonObject req = parseBody(body);
        if (req == null) return error("Malformed request");
        if (method.equals("login")) return login(req);
        User user = null;
        String uid = SESSIONS.get(str(req, "session_id"));
        if (uid != null && uid.equals(str(req, "app_user_id"))) {
            for (User u : USERS.values()) if (u.id.equals(uid)) user = u;
        }
        if (user == null) return message(2, "Session expired");
        switch (method) {
            case "logout": SESSIONS.remove(str(req, "session_id")); return message(1, "Logged out");
            case "insert_transaction": return insert(user, req);
            case "update_transaction": return update(user, req);
            case "update_signature": return updateSignature(user, req);
            case "email_receipt": return emailReceipt(user, req);
            case "search_transactions": return search(user, req);
            case "sales_history": case "email_sales_history": case "transaction_summary": return history(user, req, method);
            default: return error("Unknown method " + method);
        }
    }

    static String login(JsonObject req) {
        User u = USERS.get(str(req, "username"));
        if (u == null || !u.password.equals(str(req, "password"))) return error("Invalid username or password");
        String session = UUID.randomUUID().toString().replace("-", "");
        SESSIONS.put(session, u.id);
        JsonObject d = new JsonObject();
        d.addProperty("app_user_id", u.id);
        d.addProperty("session_id", session);
        d.addProperty("app_user_company_name", u.company);
        d.addProperty("app_customer_logo", "");
        d.addProperty("app_user_address", "100 Market Street");
        d.addProperty("app_user_city", "San Jose");
        d.addProperty("app_user_state", "CA");
        d.addProperty("app_user_country", "US");
        d.addProperty("app_user_zip", "95113");
        d.addProperty("app_user_phone", "408-555-0100");
        d.addProperty("app_user_website", "www.demo-merchant.example");
        d.addProperty("app_user_can_refund", u.canRefund);
        d.addProperty("app_user_can_void", u.canVoid);
        d.addProperty("app_user_ads_mode", u.mode);
        d.addProperty("bridgepay_user_name", u.gwUser);
        d.addProperty("bridgepay_password", u.gwPass);
        return ok(d);
    }

    static Txn own(User user, String id) {
        Txn t = TXNS.get(id);
        return t != null && t.userId.equals(user.id) ? t : null;
    }

    static long remaining(Txn sale) { return sale.amount - sale.refunded; }

    static String insert(User user, JsonObject req) {
        String kind = kind(str(req, "transaction_type"));
        Txn t = new Txn();
        t.userId = user.id;
        t.type = kind;
        t.description = str(req, "description");
        if (kind.equals("cc_sale")) {
            t.amount = cents(str(req, "total_amount"));
            if (t.amount <= 0) return error("Please enter a valid amount");
            t.name = str(req, "customer_name");
            t.cardNumber = str(req, "card_number");
            t.ccType = str(req, "cc_type");
            t.expiry = str(req, "cc_expiration_date");
            t.method = str(req, "cc_method");
            for (String k : new String[]{"customer_street", "customer_city", "customer_state", "customer_country", "customer_zip", "customer_phone"}) {
                t.customer.put(k, str(req, k));
            }
        } else if (!kind.isEmpty()) {
            Txn sale = own(user, str(req, "transaction_id"));
            if (sale == null || !sale.type.equals("cc_sale")) return error("Original transaction not found");
            if (kind.equals("cc_void")) {
                if (!user.canVoid) return error("You are not allowed to void transactions");
                if (!sale.state.equals("Accepted")) return error("This transaction can no longer be voided");
                t.amount = sale.amount;
            } else {
                if (!user.canRefund) return error("You are not allowed to refund transactions");
                if (!sale.state.equals("Accepted") && !sale.state.equals("Refunded")) return error("This transaction cannot be refunded");
                t.amount = cents(str(req, "total_amount"));
                if (t.amount <= 0) return error("Please enter a valid amount");
                if (t.amount > remaining(sale)) return error("The refund amount exceeds the $" + money(remaining(sale)) + " available");
            }
            t.originalId = sale.id;
            t.name = sale.name;
            t.ccType = sale.ccType;
            t.cardNumber = sale.cardNumber;
        } else {
            return error("Unknown transaction type");
        }
        t.id = Integer.toString(nextTxn++);
        TXNS.put(t.id, t);
        JsonObject d = new JsonObject();
        d.addProperty("transaction_id", t.id);
        return ok(d);
    }

    static String update(User user, JsonObject req) {
        Txn t = own(user, str(req, "cp_transaction_id"));
        if (t == null) return error("Transaction not found");
        if (!t.state.equals("pending")) return error("Transaction " + t.id + " is already " + t.state);
        boolean success = str(req, "transaction_success").equalsIgnoreCase("success");
        t.pnRef = str(req, "bridgepay_PNRef_reference_number");
        if (success) {
            GwTxn g = GATEWAY.get(t.pnRef);
            if (g == null || !kind(g.type).equals(t.type) || g.amount != t.amount) return error("No matching approval for reference " + t.pnRef);
        }
        t.authCode = str(req, "bridgepay_authorization_code");
        t.hostCode = str(req, "bridgepay_host_code");
        t.message = str(req, "bridgepay_status_message");
        t.errorCode = str(req, "bridgepay_error_code");
        t.fullString = str(req, "bridgepay_full_string");
        t.state = success ? "Accepted" : "Declined";
        Txn sale = t.originalId == null ? null : TXNS.get(t.originalId);
        if (success && sale != null) {
            if (t.type.equals("cc_void")) {
                sale.state = "Voided";
            } else {
                sale.refunded += t.amount;
                sale.state = "Refunded";
            }
        }
        return message(1, "Transaction " + t.id + " " + t.state);
    }

    static String updateSignature(User user, JsonObject req) {
        Txn t = own(user, str(req, "transaction_id"));
        if (t == null) return error("Transaction not found");
        String sig = str(req, "signature");
        if (!sig.isEmpty() && !sig.startsWith("data:image/")) return error("Invalid signature");
        t.signature = sig;
        return message(1, "Signature saved");
    }

    static String emailReceipt(User user, JsonObject req) {
        String to = str(req, "email_address");
        if (!to.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return error("Invalid e-mail address");
        Txn t = own(user, str(req, "transaction_id"));
        if (t == null) return error("Transaction not found");
        String what = t.type.equals("cc_void") ? "Void" : t.type.equals("cc_refund") ? "Refund" : "Sale";
        OUTBOX.add("To: " + to + "\nSubject: " + user.company + " receipt #" + t.id + "\n\n" + what + " $" + money(t.amount)
                + " (" + t.state + ")\nCard: " + t.ccType + " " + t.cardNumber + "\nName: " + t.name + "\nReference: " + t.pnRef
                + "\nAuth code: " + t.authCode + "\nDate: " + t.created.format(MDY) + " " + t.created.format(TIME)
                + (t.signature.isEmpty() ? "" : "\nSigned") + "\n");
        return message(1, "Receipt e-mailed to " + to);
    }

    static List<Txn> newestFirst() {
        List<Txn> list = new ArrayList<>(TXNS.values());
        Collections.reverse(list);
        return list;
    }

    static String search(User user, JsonObject req) {
        String text = str(req, "search_param").toLowerCase(Locale.ROOT);
        boolean refund = str(req, "report_type").equalsIgnoreCase("refund");
        long asCents = cents(text);
        JsonArray rows = new JsonArray();
        for (Txn t : newestFirst()) {
            if (!t.userId.equals(user.id) || !t.type.equals("cc_sale")) continue;
            boolean open = refund ? (t.state.equals("Accepted") || t.state.equals("Refunded")) && remaining(t) > 0 : t.state.equals("Accepted");
            boolean match = text.isEmpty() || t.name.toLowerCase(Locale.ROOT).contains(text) || t.id.equals(text)
                    || t.pnRef.equalsIgnoreCase(text) || asCents == t.amount || refund && asCents == remaining(t);
            if (!open || !match) continue;
            JsonObject r = row(t, t);
            r.addProperty("transaction_date", t.created.format(DMY));
            r.addProperty("amount", money(refund ? remaining(t) : t.amount));
            rows.add(r);
        }
        return ok(rows);
    }

    static JsonObject row(Txn t, Txn sale) {
        JsonObject r = new JsonObject();
        r.addProperty("name", t.name);
        r.addProperty("reference", t.pnRef);
        r.addProperty("transaction_id", t.id);
        r.addProperty("transaction_time", t.created.format(TIME));
        r.addProperty("billing_type", "CC");
        r.addProperty("cc_type", sale.ccType.isEmpty() ? "other" : sale.ccType);
        return r;
    }

    static LocalDate date(String s) {
        try {
            return LocalDate.parse(s.replace('/', '-'), DMY);
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String history(User user, JsonObject req, String method) {
        LocalDate from = date(str(req, "from_date")), to = date(str(req, "to_date"));
        if (from == null || to == null) return error("Please select a valid date range");
        String kind = str(req, "history_type");
        String source = kind.equals("1") ? "cp" : kind.equals("2") ? null : "app";   // 0 App only, 1 CP only, 2 combined
        long sales = 0, refunds = 0;
        JsonArray rows = new JsonArray();
        for (Txn t : newestFirst()) {
            LocalDate day = t.created.toLocalDate();
            if (!t.userId.equals(user.id) || t.state.equals("pending") || day.isBefore(from) || day.isAfter(to)
                    || source != null && !source.equals(t.source)) continue;
            if (t.type.equals("cc_sale") && (t.state.equals("Accepted") || t.state.equals("Refunded"))) sales += t.amount;
            if (t.type.equals("cc_refund") && t.state.equals("Accepted")) refunds += t.amount;
            JsonObject r = row(t, t.originalId == null ? t : TXNS.get(t.originalId));
            r.addProperty("transaction_date", t.created.format(MDY));
            r.addProperty("original_amount", money(t.amount));
            // An accepted void or refund is listed under what it did.
            r.addProperty("status", !t.state.equals("Accepted") || t.type.equals("cc_sale") ? t.state : t.type.equals("cc_void") ? "Voided" : "Refunded");
            rows.add(r);
        }
        if (method.equals("transaction_summary")) return ok(rows);
        JsonObject d = new JsonObject();
        d.addProperty("cc_sale_total", money(sales));
        d.addProperty("refund_total", money(refunds));
        d.addProperty("total_amount", (sales < refunds ? "-" : "") + money(Math.abs(sales - refunds)));
        if (method.equals("sales_history")) return ok(d);
        StringBuilder mail = new StringBuilder("To: " + user.email + "\nSubject: " + user.company + " sales summary "
                + from.format(MDY) + " - " + to.format(MDY) + "\n\nCredit card sales: $" + d.get("cc_sale_total").getAsString()
                + "\nRefunds: $" + d.get("refund_total").getAsString() + "\nTotal: $" + d.get("total_amount").getAsString() + "\n");
        for (JsonElement e : rows) {
            JsonObject r = e.getAsJsonObject();
            mail.append('\n').append(str(r, "transaction_date")).append(' ').append(str(r, "transaction_time")).append("  #")
                    .append(str(r, "transaction_id")).append("  ").append(str(r, "name")).append("  $")
                    .append(str(r, "original_amount")).append("  ").append(str(r, "status"));
        }
        OUTBOX.add(mail.append('\n').toString());
        return message(1, "Sales summary e-mailed to " + user.email);
    }

    // ---------------------------------------------------------------- gateway

    static String xml(String result, String respMsg, String message, String authCode, String pnRef, String hostCode) {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><Response><Result>").append(result)
                .append("</Result><RespMSG>").append(esc(respMsg)).append("</RespMSG>");
        if (message != null) x.append("<Message>").append(esc(message)).append("</Message>");
        if (authCode != null) x.append("<AuthCode>").append(authCode).append("</AuthCode>");
        if (pnRef != null) x.append("<PNRef>").append(pnRef).append("</PNRef><HostCode>").append(hostCode).append("</HostCode>");
        return x.append("</Response>").toString();
    }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    static String declined(String code, String why) {
        String pnRef = Integer.toString(nextPnRef++);
        return xml(code, "Declined", why, null, pnRef, "H" + pnRef);
    }

    static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        return digits.matches("\\d{12,19}") && sum % 10 == 0;
    }

    static boolean notExpired(String mmyy) {
        if (!mmyy.matches("\\d{4}")) return false;
        int month = Integer.parseInt(mmyy.substring(0, 2));
        return month >= 1 && month <= 12
                && !YearMonth.of(2000 + Integer.parseInt(mmyy.substring(2)), month).isBefore(YearMonth.now());
    }

    /** Card number and MMYY expiry from magstripe text (track 1 "B<pan>^NAME^YYMM" or track 2 "<pan>=YYMM"), hex or plain. */
    static String[] fromTrack(String track) {
        String text = track;
        if (track.matches("([0-9A-Fa-f]{2})+")) {
            byte[] b = new byte[track.length() / 2];
            for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(track.substring(2 * i, 2 * i + 2), 16);
            text = new String(b, StandardCharsets.ISO_8859_1) + "\n" + track;
        }
        Matcher m = Pattern.compile("(?:B|;|^|\\n)([0-9*]{12,19})(?:\\^[^^]*\\^|=)(\\d{2})(\\d{2})").matcher(text);
        return m.find() ? new String[]{m.group(1), m.group(3) + m.group(2)} : null;
    }

    /** Encrypted swipes: track hex under the readers' data key (TDES-CBC, zero IV), as the reader stand-ins write it. */
    static String decryptTrack(String hex) {
        try {
            byte[] data = new byte[hex.length() / 2];
            for (int i = 0; i < data.length; i++) data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            byte[] key = Arrays.copyOf(AudioJackReader.TEST_KEY, 24);
            System.arraycopy(AudioJackReader.TEST_KEY, 0, key, 16, 8);
            Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(new byte[8]));
            return new String(cipher.doFinal(data, 0, data.length / 8 * 8), StandardCharsets.ISO_8859_1);
        } catch (Exception | LinkageError e) {   // LinkageError: run standalone, without the reader stand-ins
            return hex;
        }
    }

    static String gateway(String op, String body) {
        // Every field is form-decoded, SignatureData too: a raw '+' reads as a space.
        Map<String, String> f = query(body);
        User user = null;
        for (User u : USERS.values()) {
            if (u.gwUser.equals(f.getOrDefault("UserName", "")) && u.gwPass.equals(f.getOrDefault("Password", ""))) user = u;
        }
        if (user == null) return xml("5", "Invalid Login", "Invalid user name or password", null, null, null);
        if (op.equals("ProcessSignature")) {
            GwTxn g = GATEWAY.get(f.getOrDefault("PNRef", ""));
            if (g == null || !g.gwUser.equals(user.gwUser)) return xml("19", "Original Transaction ID Not Found", "PNRef", null, null, null);
            g.signature = f.getOrDefault("SignatureData", "");
            return xml("0", "Approved", null, null, g.pnRef, "H" + g.pnRef);
        }
        if (!op.equals("ProcessCreditCard")) return xml("2", "Invalid Operation", op, null, null, null);
        String type = f.getOrDefault("TransType", "");
        String kind = kind(type);
        long amount = cents(f.getOrDefault("Amount", ""));
        if (kind.isEmpty()) return xml("2", "Invalid Transaction Type", type, null, null, null);
        if (amount <= 0) return declined("23", "Invalid amount");
        String ext = f.getOrDefault("ExtData", "");
        GwTxn g = new GwTxn();
        if (kind.equals("cc_sale")) {
            String card = f.getOrDefault("CardNum", "").replaceAll("[ -]", ""), exp = f.getOrDefault("ExpDate", "");
            if (card.isEmpty()) {
                Matcher tm = Pattern.compile("<Track1>(.*?)</Track1>", Pattern.DOTALL).matcher(ext);
                String track = f.getOrDefault("MagData", "") + (tm.find() ? tm.group(1) : "");
                if (track.isEmpty()) return declined("12", "Card number or track data required");
                String[] fromTrack = fromTrack(track.trim());
                if (fromTrack == null && ext.contains("<SecureFormat>")) fromTrack = fromTrack(decryptTrack(track.trim()));
                if (fromTrack == null) return declined("12", "Unreadable track data");
                card = fromTrack[0];
                exp = fromTrack[1];
            }
            String cvv = f.getOrDefault("CVNum", "");
            if (!card.contains("*") && !luhn(card)) return declined("12", "Invalid card number");
            if (!notExpired(exp)) return declined("12", "Card expired or invalid expiration date");
            int cvvLength = card.startsWith("34") || card.startsWith("37") ? 4 : 3;
            if (!cvv.isEmpty() && !cvv.matches("\\d{" + cvvLength + "}")) return declined("12", "Invalid CVV");
        } else {
            GwTxn sale = GATEWAY.get(f.getOrDefault("PNRef", ""));
            if (sale == null || !sale.type.equals("cc_sale") || !sale.gwUser.equals(user.gwUser)) {
                return declined("19", "Original transaction not found");
            }
            if (sale.voided) return declined("19", "Original transaction already voided");
            if (kind.equals("cc_void")) {
                if (sale.refunded > 0) return declined("19", "Original transaction has refunds");
                sale.voided = true;
            } else {
                if (amount > sale.amount - sale.refunded) return declined("24", "Amount exceeds the $" + money(sale.amount - sale.refunded) + " left");
                sale.refunded += amount;
            }
        }
        Matcher id = Pattern.compile("<TransactionID>(?:<Target>)?(\\w*)").matcher(ext);
        g.pnRef = Integer.toString(nextPnRef++);
        g.type = kind;
        g.gwUser = user.gwUser;
        g.amount = amount;
        g.extId = id.find() ? id.group(1) : "";
        GATEWAY.put(g.pnRef, g);
        // Once the local checks pass, every request is approved with a random six-digit auth code;
        // a real card gateway gets the decision from the card issuer, so nothing here declines for
        // funds, limits or fraud.
        return xml("0", "Approved", "AP", String.format("%06d", RANDOM.nextInt(1000000)), g.pnRef, "H" + g.pnRef);
    }

    // ---------------------------------------------------------------- reader profiles and config

    static String storeProfile(String body) {
        JsonObject req;
        try {
            req = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return "{\"status\":\"error\",\"message\":\"invalid JSON\"}";
        }
        JsonObject in = req.has("deviceProfile") && req.get("deviceProfile").isJsonObject() ? req.getAsJsonObject("deviceProfile") : null;
        String key = (str(req, "manufacture") + "|" + str(req, "model")).toLowerCase(Locale.ROOT);
        if (in == null || key.startsWith("|") || key.endsWith("|")) return "{\"status\":\"error\",\"message\":\"deviceProfile, manufacture and model required\"}";
        JsonObject p = new JsonObject();
        for (String k : PROFILE_KEYS) {
            JsonElement v = in.get(k);
            if (v == null || !v.isJsonPrimitive()) continue;
            try {
                p.addProperty(k, v.getAsJsonPrimitive().isBoolean() ? (v.getAsBoolean() ? 1 : 0) : v.getAsInt());
            } catch (RuntimeException ignored) { }
        }
        PROFILES.put(key, p);
        return "{\"status\":\"ok\"}";
    }

    static String configXml() throws java.io.IOException {
        String version = System.getProperty("standin.configVersion");
        File[] files = new File(System.getProperty("standin.rawdir", "src/main/res/raw")).listFiles((d, n) -> n.startsWith("idt_unimagcfg_default"));
        if (files == null || files.length == 0) {
            return "<?xml version=\"1.0\" encoding=\"utf-8\"?><Config><XMLVersion>" + (version == null ? "1" : version) + "</XMLVersion></Config>";
        }
        String xml = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        if (version == null) return xml;
        Matcher m = Pattern.compile("<XMLVersion>[^<]*</XMLVersion>").matcher(xml);
        if (m.find()) return m.replaceFirst("<XMLVersion>" + version + "</XMLVersion>");
        // No version in the file: put one first inside the root element.
        return xml.replaceFirst("(<[A-Za-z][^>]*>)", "$1<XMLVersion>" + version + "</XMLVersion>");
    }
}
