/*
 * Stand-in for the SDK's backend, which can't be had here. It listens on port 443 of the address
 * that the hosts file in stubs/ gives the app's host names (this machine) and answers what the SDK's own code asks
 * of ci_appapi.php, ci_appregionsapi.php, ci_rsslocalnews.php, the CDN and the single sign-on page,
 * from the state it holds in memory for this run and the data files in stubs/data (see Content).
 * The sides a person plays (an operator making a receiver or a subscription, the SMS that carries a
 * code, the click on an e-mail link, a purchase) are the plain Java methods under "Test side".
 * Run on its own with main(), from the project folder after a build (or with -Dbackend.home=<stubs folder>):
 *   java -Djdk.net.hosts.file=stubs/hosts -cp target/test-classes:<local Maven repository>/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar backend.Backend
 * Tests start it in-process through get(), so the two must not run at the same time (port 443).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Backend {

    /** A receiver's registration as the licence server would have handed it to the device. */
    public static final class Registration {
        public final String receiverKey, uuid, apiPassword, smsPassword, passwordHashSeed, deviceId;

        Registration(Receiver r) {
            receiverKey = r.key; uuid = r.uuid; apiPassword = r.apiPassword; smsPassword = r.smsPassword;
            passwordHashSeed = r.seed; deviceId = r.deviceId;
        }
    }

    /** A subscription a customer bought; its content comes from data/subscription.json. */
    public static final class Subscription {
        public final String id;
        public int seats = 5;
        /** E-mail domain whose users sign on through the SSO page; empty for none. */
        public String ssoDomain = "";
        /** Addresses invited by e-mail to this subscription. */
        public final Set<String> invitations = new HashSet<>();
        /** Settings, metadata, features, design, criteria, customer groups, pages, chats, agreements. */
        public final JSONObject data;

        Subscription(String id, JSONObject data) { this.id = id; this.data = data; }

        String defaultGroup() throws Exception {
            JSONArray groups = data.getJSONArray("customerGroups");
            for (int i = 0; i < groups.length(); i++)
                if (groups.getJSONObject(i).getBoolean("isdefault")) return groups.getJSONObject(i).getString("groupid");
            return "";
        }

        boolean hasGroup(String id) throws Exception {
            JSONArray groups = data.getJSONArray("customerGroups");
            for (int i = 0; i < groups.length(); i++)
                if (groups.getJSONObject(i).getString("groupid").equals(id)) return true;
            return false;
        }
    }

    static final class Receiver {
        final String key, uuid, apiPassword, smsPassword, seed, deviceId;
        boolean active = true, validPhone, smsReceived, deleted;
        String phone = "", pendingPhone = "", code, language = "en", group = "", pushToken = "";
        String show = "", push = "";
        List<String> interest = new ArrayList<>();
        Subscription sub;
        Account account;
        JSONObject status;
        final JSONArray analytics = new JSONArray();
        final Map<String, JSONObject> feedback = new LinkedHashMap<>();
        final List<JSONObject> emergencies = new ArrayList<>();
        final Map<String, Integer> calls = new HashMap<>();
        String purchase;
        long purchaseUntil;

        Receiver(String key, String uuid, String apiPassword, String smsPassword, String seed, String deviceId) {
            this.key = key; this.uuid = uuid; this.apiPassword = apiPassword; this.smsPassword = smsPassword;
            this.seed = seed; this.deviceId = deviceId;
        }
    }

    static final class Account {
        final String email;
        String password, language = "en", group = "";
        final Subscription sub;
        boolean validated;
        final JSONObject details = new JSONObject();
        JSONArray custom;

        Account(String email, String password, Subscription sub) throws Exception {
            this.email = email; this.password = password; this.sub = sub;
            custom = new JSONArray(sub.data.getJSONArray("customUserFields").toString());
        }
    }

    /** An error the protocol carries as errorNo/errorText. */
    static final class Fault extends Exception {
        final int no;
        Fault(int no, String text) { super(text); this.no = no; }
    }

    static final String[] USER_FIELDS = {"FirstName", "SurName", "PhoneNumberMobile", "AddressLine1", "AddressLine2",
        "AddressLine3", "ZipCode", "City", "State", "Country", "JobTitle", "GroupName", "Department", "LineManager",
        "PassportNumber", "Nationality", "Gender"};

    private static Backend instance;

    final File home;
    final Content content;
    final Map<String, Receiver> receivers = new HashMap<>();
    final Map<String, Subscription> subscriptions = new LinkedHashMap<>();
    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, String> ssoTokens = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    private int nextKey = 4711;

    private Backend(File home) throws Exception {
        this.home = home;
        this.content = new Content(new File(home, "data"), this);
    }

    /** The running stand-in; the first call in a JVM starts it. */
    public static synchronized Backend get() {
        if (instance == null) {
            try {
                Backend backend = new Backend(new File(System.getProperty("backend.home", "stubs")));
                backend.listen();
                instance = backend;
            } catch (Exception e) {
                throw new IllegalStateException("backend stand-in did not start: " + e, e);
            }
        }
        return instance;
    }

    public static void main(String[] args) throws Exception {
        get();
        System.out.println("Backend stand-in listening on https://" + InetAddress.getByName("g1.service.example").getHostAddress() + ":443");
        Thread.currentThread().join();
    }

    private void listen() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(home, "keystore.p12"))) { keys.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("g1.service.example"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(6, task -> { Thread t = new Thread(task, "backend"); t.setDaemon(true); return t; }));
        server.start();
    }

    // ---------------------------------------------------------------- Test side

    /** An operator registers a device (the licence step the app can't do itself). */
    public synchronized Registration createReceiver(String deviceId) {
        String key = String.valueOf(nextKey++);
        Receiver r = new Receiver(key, java.util.UUID.randomUUID().toString(), token(16), token(8), token(10), deviceId);
        receivers.put(key, r);
        return new Registration(r);
    }

    /** A device that registered and subscribed, and proved its phone number, before (migration). */
    public synchronized Registration createReceiver(String deviceId, String subscriptionId, String phoneNumber) throws Exception {
        Registration reg = createReceiver(deviceId);
        Receiver r = receivers.get(reg.receiverKey);
        r.sub = subscriptions.get(subscriptionId);
        r.group = r.sub.defaultGroup();
        statusSmsArrived(reg.receiverKey, phoneNumber);
        return reg;
    }

    /** A customer buys a subscription. */
    public synchronized Subscription addSubscription(String id) throws Exception {
        Subscription s = new Subscription(id, new JSONObject(content.subscriptionTemplate.toString()));
        subscriptions.put(id, s);
        return s;
    }

    /** The customer's contract ends: its receivers are no longer subscribed. */
    public synchronized void endSubscription(String id) {
        Subscription s = subscriptions.remove(id);
        for (Receiver r : receivers.values()) if (r.sub == s) { r.sub = null; r.group = ""; }
    }

    /** An operator deletes the device's receiver. */
    public synchronized void deleteReceiver(String receiverKey) { receivers.get(receiverKey).deleted = true; }

    /** The text of the SMS that carried the verification code to the phone. */
    public synchronized String smsCode(String receiverKey) { return receivers.get(receiverKey).code; }

    /** The SMS gateway got the device's status SMS from this number. */
    public synchronized void statusSmsArrived(String receiverKey, String phoneNumber) {
        Receiver r = receivers.get(receiverKey);
        r.phone = phoneNumber.replace("+", "");
        r.validPhone = true;
        r.smsReceived = true;
    }

    /** The user clicks the link in the validation e-mail. */
    public synchronized void clickEmailLink(String email) { accounts.get(email.toLowerCase()).validated = true; }

    /** The store reports a paid consumer subscription for this receiver. */
    public synchronized void setPurchase(String receiverKey, String subscriptionId, int days) {
        Receiver r = receivers.get(receiverKey);
        r.purchase = subscriptionId;
        r.purchaseUntil = now() + days * 86400L;
    }

    /** How often this receiver called a function. */
    public synchronized int calls(String receiverKey, String function) {
        return receivers.get(receiverKey).calls.getOrDefault(function, 0);
    }

    /** The feedback this receiver sent for one message, or null. */
    public synchronized JSONObject feedback(String receiverKey, String messageKey) {
        return receivers.get(receiverKey).feedback.get(messageKey);
    }

    /** The last phone status this receiver reported, with the analytics it carried. */
    public synchronized JSONObject phoneStatus(String receiverKey) { return receivers.get(receiverKey).status; }

    // ---------------------------------------------------------------- Transport

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.equals("/ci_appapi.php")) {
                Object reply;
                try {
                    reply = api(new String(body, StandardCharsets.UTF_8));
                } catch (Fault f) {
                    reply = new JSONObject().put("errorNo", f.no).put("errorText", f.getMessage());
                }
                send(ex, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/ci_appregionsapi.php")) {
                try {
                    send(ex, 200, "text/plain; charset=utf-8", content.regionFiles(decode(new String(body, StandardCharsets.UTF_8)))
                            .getBytes(StandardCharsets.UTF_8));
                } catch (Fault f) {
                    send(ex, 403, "text/plain", f.getMessage().getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.equals("/ci_rsslocalnews.php")) {
                send(ex, 200, "application/json", content.localNews(form(new String(body, StandardCharsets.UTF_8)))
                        .toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/sso")) {
                send(ex, 200, "text/html; charset=utf-8", ssoPage(ex.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8));
            } else {
                byte[] file = "GET".equals(ex.getRequestMethod()) ? content.cdnFile(path, new ArrayList<>(subscriptions.values())) : null;
                if (file == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, path.endsWith(".pdf") ? "application/pdf" : "image/png", file);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try { send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    /** Decrypts and authenticates one ci_appapi.php body, then answers its function. */
    private Object api(String body) throws Exception {
        Map<String, String> outer = form(body);
        if (!outer.containsKey("data")) {
            // Only the licence step travels in the clear, and this stand-in, like a licence server
            // that knows no key of this build, refuses it.
            if ("apiSDKRegisterReceiver".equals(outer.get("functionName")))
                throw new Fault(105, "SDK key not licensed");
            throw new Fault(103, "Request not encrypted");
        }
        Map<String, String> p = decode(body);
        synchronized (this) {
            Receiver r = receivers.get(p.get("receiverKey"));
            String fn = need(p, "functionName");
            r.calls.merge(fn, 1, Integer::sum);
            // A deleted receiver only learns that it was deleted.
            if (r.deleted && !fn.equals("getReceiverStatus") && !fn.equals("setPhoneStatus")) throw new Fault(107, "Receiver deleted");
            return call(fn, p, r);
        }
    }

    /**
     * The inverse of SytalinUtilities.encryptPayload: format byte 2, receiver key, IV, salt, then
     * AES-CBC under a PBKDF2-SHA1 key from the apiPassword issued to that receiver key. The clear
     * text must name the same receiver key and carry the device password (SHA-1 of seed and device id).
     */
    Map<String, String> decode(String body) throws Exception {
        String data = form(body).get("data");
        if (data == null) throw new Fault(103, "Request not encrypted");
        String key;
        byte[] iv, salt, sealed;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(data)));
            if (in.readByte() != 2) throw new Fault(103, "Unknown payload format");
            key = String.valueOf(in.readInt());
            iv = new byte[in.readUnsignedByte()];
            in.readFully(iv);
            salt = new byte[in.readUnsignedByte()];
            in.readFully(salt);
            sealed = in.readAllBytes();
        } catch (Fault f) {
            throw f;
        } catch (Exception e) {
            throw new Fault(103, "Malformed payload");
        }
        Receiver r;
        synchronized (this) { r = receivers.get(key); }
        if (r == null) throw new Fault(102, "Unknown receiver");
        Map<String, String> p;
        try {
            byte[] aes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(r.apiPassword.toCharArray(), salt, 20000, 128)).getEncoded();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aes, "AES"), new IvParameterSpec(iv));
            p = form(new String(cipher.doFinal(sealed), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new Fault(103, "Request could not be decrypted");
        }
        if (!key.equals(p.get("receiverKey"))) throw new Fault(103, "Request could not be decrypted");
        if (!hex("SHA-1", r.seed + r.deviceId).equals(p.get("password"))) throw new Fault(104, "Invalid password");
        return p;
    }

    static Map<String, String> form(String body) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    // ---------------------------------------------------------------- Functions

    private Object call(String fn, Map<String, String> p, Receiver r) throws Exception {
        switch (fn) {
            case "apiSDKRegisterReceiver":
                throw new Fault(105, "SDK key not licensed");
            case "apiSDKAssignSubscription": {
                Subscription s = subscriptions.get(need(p, "subscriptionId"));
                if (s == null) return returnValue(4);
                if (r.sub != s && members(s) >= s.seats) return returnValue(3);
                r.sub = s;
                r.group = s.defaultGroup();
                return returnValue(0).put("hostname", new JSONObject().put("name", "g%d.service.example").put("min", "1").put("max", "3"));
            }
            case "unsubscribe":
                r.sub = null;
                r.group = "";
                r.account = null;
                return new JSONObject();
            case "getReceiverStatus":
                return status(r);
            case "setPhoneStatus": {
                r.status = new JSONObject(need(p, "status"));
                JSONArray sent = r.status.optJSONArray("analytics");
                for (int i = 0; sent != null && i < sent.length(); i++) r.analytics.put(sent.get(i));
                return status(r);
            }
            case "apiSDKGetAllSettings": {
                JSONObject settings = settings(r);
                return new JSONObject().put("md5", hex("MD5", settings.toString())).put("allSettings", settings);
            }
            case "getReceiverActive":
                return new JSONObject().put("receiverActive", r.active ? "1" : "0");
            case "getReceiverCustomerGroupId":
                return new JSONObject().put("groupId", r.group);
            case "setReceiverActive":
                r.active = "1".equals(need(p, "receiverActive"));
                return new JSONObject();
            case "setReceiverCustomerGroupId": {
                String group = need(p, "groupId");
                if (!group.isEmpty() && (r.sub == null || !r.sub.hasGroup(group))) throw new Fault(106, "Unknown customer group");
                r.group = group;
                return new JSONObject();
            }
            case "setReceiverMessageConfiguration": {
                r.show = need(p, "show");
                r.push = need(p, "push");
                JSONArray ids = new JSONArray(need(p, "countriesOfInterest"));
                r.interest = new ArrayList<>();
                for (int i = 0; i < ids.length(); i++) {
                    if (content.region(ids.getString(i)) == null) throw new Fault(106, "Unknown region " + ids.getString(i));
                    r.interest.add(ids.getString(i));
                }
                return new JSONObject();
            }
            case "SetReceiverLanguageId":
                if (!content.hasLanguage(need(p, "languageId"))) throw new Fault(106, "Unknown language");
                r.language = p.get("languageId");
                return new JSONObject();
            case "setPhoneNumber": {
                String number = need(p, "phoneNumber");
                if (!number.matches("[0-9]{7,15}")) throw new Fault(106, "Invalid phone number");
                r.pendingPhone = number;
                r.code = String.format("%06d", random.nextInt(1000000));
                r.validPhone = false;
                return new JSONObject();
            }
            case "validateVerificationCode":
                if (r.code == null) return returnValue(2);
                if (!r.code.equals(need(p, "verificationCode"))) return returnValue(1);
                r.code = null;
                r.phone = r.pendingPhone;
                r.validPhone = true;
                r.smsReceived = true;
                return returnValue(0);
            case "invalidatePhoneNumber":
                r.validPhone = false;
                r.smsReceived = false;
                r.code = null;
                return new JSONObject();
            case "setAndroidRegistrationId":
                r.pushToken = need(p, "registrationId");
                return new JSONObject();
            case "apiSDKGetAvailableCustomerGroups":
                return Content.fresh(p, "customerGroups", subscribed(r).data.getJSONArray("customerGroups"));
        }
        if (fn.startsWith("ExGWS")) return pro(fn.substring(2), p, r);
        Object reply = content.call(fn, p, r);
        if (reply == null) throw new Fault(101, "Unknown function " + fn);
        return reply;
    }

    static Subscription subscribed(Receiver r) throws Fault {
        if (r.sub == null) throw new Fault(110, "Receiver has no subscription");
        return r.sub;
    }

    private int members(Subscription s) {
        int n = 0;
        for (Receiver r : receivers.values()) if (r.sub == s) n++;
        return n;
    }

    private JSONObject status(Receiver r) throws Exception {
        return new JSONObject().put("validPhoneNumber", r.validPhone).put("initialSmsReceived", r.smsReceived)
                .put("deleted", r.deleted).put("subscribed", r.sub != null)
                .put("allSettingsMD5", hex("MD5", settings(r).toString())).put("phoneNumber", r.validPhone ? r.phone : "");
    }

    /** The settings of a receiver: its subscription's, or the bare ones of a receiver without one. */
    private JSONObject settings(Receiver r) throws Exception {
        JSONObject s = new JSONObject().put("smsGateways", content.catalog.getJSONObject("smsGateways"))
                .put("sendSmsOnRegionChange", false).put("emergencyButtons", new JSONArray())
                .put("emergencyPhoneNumbers", content.emergencyNumbers()).put("subscriptionMetadata", new JSONArray())
                .put("allowWorldEvents", false).put("isAdmin", false).put("supportEmail", "").put("appInfo", new JSONArray())
                .put("trackingOnRegionChange", false);
        if (r.sub == null) return s;
        JSONObject own = r.sub.data.getJSONObject("settings");
        for (java.util.Iterator<String> it = own.keys(); it.hasNext(); ) {
            String k = it.next();
            s.put(k, own.get(k));
        }
        return s.put("subscriptionMetadata", r.sub.data.getJSONArray("metadata"))
                .put("appInfo", new JSONArray().put(new JSONObject().put("appfeatures", r.sub.data.getJSONArray("appfeatures")))
                        .put(new JSONObject().put("appdesign", r.sub.data.getJSONArray("appdesign"))));
    }

    /** The ExGWS… functions SytalinPro calls; each answers {"data":{"returnValue":…}}. */
    private JSONObject pro(String fn, Map<String, String> p, Receiver r) throws Exception {
        String email = p.getOrDefault("email", "").trim().toLowerCase();
        Account a = r.account;
        JSONObject d;
        switch (fn) {
            case "GWSCreateSubscriptionAccount": {
                String password = p.getOrDefault("accountpassword", "");
                if (r.sub == null) d = rv(9);
                else if (!validEmail(email)) d = rv(1);
                else if (password.length() < 8) d = rv(2);
                else if (accounts.containsKey(email)) d = rv(3);
                else {
                    a = new Account(email, password, r.sub);
                    a.language = p.getOrDefault("languageId", "en");
                    String group = p.getOrDefault("groupid", "");
                    if (r.sub.hasGroup(group)) a.group = r.group = group;
                    accounts.put(email, a);
                    r.account = a;
                    d = rv(0);
                }
                break;
            }
            case "GWSLoginWithEmailAndPassword": {
                Account known = accounts.get(email);
                if (known == null) d = rv(3);
                else if (!known.password.equals(p.get("accountpassword"))) d = rv(1);
                else if (!known.validated && emailValidationRequired(known.sub)) d = rv(2);
                else {
                    r.account = known;
                    d = rv(0).put("userDetails", userDetails(known));
                }
                break;
            }
            case "GWSValidForAccountCreation": {
                if (!subscriptions.containsKey(p.getOrDefault("subscriptionId", ""))) d = rv(5);
                else if (!validEmail(email)) d = rv(1);
                else if (p.getOrDefault("accountpassword", "").length() < 8) d = rv(2);
                else d = rv(accounts.containsKey(email) ? 3 : 0);
                break;
            }
            case "GWSGetRegistrationCriteria":
                // Without a subscription the device must first name one by its key.
                d = r.sub != null ? new JSONObject(r.sub.data.getJSONObject("criteria").toString())
                        : new JSONObject().put("isSubscriptionIDRequired", 1).put("isEmailInvitationRequired", 0).put("isEmailValidationRequired", 1);
                break;
            case "GWSGetSubscriptionWithEmailInvitation": {
                d = rv(validEmail(email) ? 2 : 1);
                for (Subscription s : subscriptions.values())
                    if (s.invitations.contains(email)) d = rv(0).put("AppSubscriptionId", s.id);
                break;
            }
            case "GWSGetUserDetails":
                // A subscribed device with no account yet gets empty details, so that the
                // registration form learns which fields the subscription shows.
                if (a == null && r.sub != null) d = rv(0).put("userDetails", userDetails(new Account("", "", r.sub)));
                else d = a == null ? rv(1) : rv(0).put("userDetails", userDetails(a));
                break;
            case "GWSSetUserDetails":
                if (a == null) d = rv(1);
                else {
                    for (String field : USER_FIELDS) a.details.put(field, p.getOrDefault(field.toLowerCase(), ""));
                    d = rv(0);
                }
                break;
            case "GWSGetCustomUserDetails": {
                Account shown = a != null ? a : r.sub != null ? new Account("", "", r.sub) : null;
                d = shown == null ? rv(1) : rv(0).put("updateLegacyUserFields", shown.sub.data.getJSONObject("hiddenUserFields")).put("customUserFields", shown.custom);
                break;
            }
            case "GWSSetCustomUserDetails":
                if (a == null) d = rv(1);
                else {
                    a.custom = new JSONArray(need(p, "customUserFields"));
                    d = rv(0);
                }
                break;
            case "GWSSetUserPassword": {
                String next = p.getOrDefault("newpassword", "");
                if (a == null || !a.password.equals(p.get("oldpassword"))) d = rv(2);
                else if (next.length() < 8) d = rv(1);
                else if (next.equals(a.password)) d = rv(3);
                else {
                    a.password = next;
                    d = rv(0);
                }
                break;
            }
            case "GWSRequestResetPassword":
                d = rv(accounts.containsKey(email) ? 0 : 1);
                break;
            case "GWSResendOrCheckValidatedEmail": {
                Account known = accounts.get(email);
                // Resending ("1") sends the link again; checking ("0") tells whether it was clicked.
                if (known == null) d = rv(1);
                else d = rv(known.validated || "1".equals(p.get("resend")) ? 0 : 2);
                break;
            }
            case "GWSGetSingleSignOnURL": {
                d = rv(1);
                String domain = email.substring(email.indexOf('@') + 1);
                for (Subscription s : subscriptions.values()) {
                    if (validEmail(email) && domain.equals(s.ssoDomain)) {
                        String t = token(12);
                        ssoTokens.put(t, s.id);
                        d = rv(0).put("SingleSignOnURL", "https://g1.service.example/sso?token=" + t);
                    }
                }
                break;
            }
            case "GWSGetLatestValid2FACode": {
                if (a == null) d = rv(1);
                else if (!a.sub.data.getJSONObject("settings").optBoolean("isAdmin")) d = rv(2);
                else {
                    long window = now() / 300;
                    Mac mac = Mac.getInstance("HmacSHA1");
                    mac.init(new SecretKeySpec(r.seed.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
                    byte[] h = mac.doFinal(Long.toString(window).getBytes(StandardCharsets.UTF_8));
                    int code = ((h[0] & 0x7f) << 24 | (h[1] & 0xff) << 16 | (h[2] & 0xff) << 8 | (h[3] & 0xff)) % 1000000;
                    d = rv(0).put("authDetails", new JSONObject().put("authCode", String.format("%06d", code))
                            .put("validFrom", window * 300).put("validTo", window * 300 + 300));
                }
                break;
            }
            case "GWSAddReceipt":
                // A store receipt can't be verified here (no store licence key): nothing is added.
                d = rv(1);
                break;
            case "GWSGetDaysLeft":
                d = rv(0).put("daysLeft", r.purchase == null ? 0 : Math.max(0, (r.purchaseUntil - now()) / 86400));
                break;
            case "GWSGetConsumerSubscription":
                d = r.purchase != null && r.purchaseUntil > now() ? rv(0).put("AppSubscriptionId", r.purchase) : rv(1);
                break;
            case "GWSGetPurchaseItems":
                d = "android".equals(p.get("platform")) ? rv(0).put("purchaseItems", content.catalog.getJSONArray("purchaseItems")) : rv(1);
                break;
            case "GWSGetDeveloperPayload": {
                String product = p.getOrDefault("productIdentifier", "");
                boolean known = content.catalog.getJSONArray("purchaseItems").toString().contains("\"" + product + "\"");
                // SytalinPro reads the payload beside "data", not inside it.
                JSONObject reply = new JSONObject().put("data", rv(known ? 0 : 1));
                return known ? reply.put("developerPayload", hex("SHA-1", r.key + ":" + product + ":" + r.seed)) : reply;
            }
            default:
                throw new Fault(101, "Unknown function Ex" + fn);
        }
        return new JSONObject().put("data", d);
    }

    private JSONObject userDetails(Account a) throws Exception {
        JSONObject d = new JSONObject(a.details.toString()).put("Email", a.email).put("AppSubscriptionId", a.sub.id).put("Migrated", 0);
        return d;
    }

    private static boolean emailValidationRequired(Subscription s) throws Exception {
        return s.data.getJSONObject("criteria").optInt("isEmailValidationRequired", 1) == 1;
    }

    private static boolean validEmail(String email) { return email.matches("[^@\\s]+@[^@\\s]+\\.[a-z]{2,}"); }

    // ---------------------------------------------------------------- Helpers

    private static JSONObject returnValue(int value) throws Exception { return new JSONObject().put("returnValue", value); }

    private static JSONObject rv(int value) throws Exception { return returnValue(value); }

    static String need(Map<String, String> p, String name) throws Fault {
        String value = p.get(name);
        if (value == null) throw new Fault(106, "Missing parameter " + name);
        return value;
    }

    String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    public static String hex(String algorithm, String text) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) s.append(String.format("%02x", x));
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Wall-clock seconds (Instant, so that a test's paused clock does not stop it). */
    static long now() { return Instant.now().getEpochSecond(); }

    private String ssoPage(String query) throws Exception {
        String token = query == null ? "" : form(query).getOrDefault("token", "");
        String sub;
        synchronized (this) { sub = ssoTokens.remove(token); }
        JSONObject answer = sub == null ? returnValue(1) : returnValue(0).put("subscriptionkey", sub);
        return "<!DOCTYPE html><html><head><title>Sign on</title></head><body><p>Signing on…</p><script>"
                + "ssoResponse.postMessage(JSON.stringify(" + answer + "));</script></body></html>";
    }
}
