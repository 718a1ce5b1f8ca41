/*
 * Stands in for the panorama-tour service's REST server (every call RestfulClient declares).
 * In memory, on 127.0.0.1, on okhttp3 mockwebserver with a Dispatcher; for tests and the start command.
 */
package com.zenvetia.servicestub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Every answer is the envelope {"error_code","message","data"}: "0" on success, "1" with a message
 * when the request is refused. HTTP 401 for a missing or unknown Bearer token, 404 for an unknown
 * path or a project/pano/user that is not the caller's, 400 for a body that is not what the call
 * sends, 406 for an upload past the account's package size.
 * Passwords: the app sends RestManager.encodePassword(plain), i.e. Base64 of the UTF-8 bytes.
 * Sign-up and sign-in both pass the password through {@link #plain}, which decodes a value that is
 * exactly such Base64 and keeps any other value as it is, so the two always compare alike.
 */
public class ServiceStub {
    public static final String UTC_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
    public static final long TRIAL_MILLIS = 30L * 24 * 3600 * 1000;
    public static final long PACKAGE_SIZE = 2147483648L;
    public static final int TOKEN_SECONDS = 86400;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static class Account {
        public String id, account, password, nickname;
        public long expiry, packageSize = PACKAGE_SIZE;
        public int usedSize;
    }

    public static class Pano {
        public String id, name, imageFileId, previewImageFileId;
    }

    public static class Project {
        public String id, owner, name, description, status, address, longitude, latitude;
        public long createTime;
        public final List<Pano> panos = new ArrayList<>();
    }

    private static class Upload {
        String owner, name;
        byte[] bytes;
    }

    private final MockWebServer mServer = new MockWebServer();
    private final Gson mGson = new Gson();
    private final Map<String, Account> mAccounts = new LinkedHashMap<>();
    private final Map<String, String> mTokens = new HashMap<>();
    private final Map<String, Project> mProjects = new LinkedHashMap<>();
    private final Map<String, Upload> mUploads = new HashMap<>();
    private final Map<String, String> mShares = new HashMap<>();
    private final List<String> mMails = new ArrayList<>();
    private int mNextId = 1;

    public void start() throws IOException {
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                mServer.takeRequest(0, TimeUnit.MILLISECONDS); // keep no copy of served requests
                try {
                    return handle(request);
                } catch (RuntimeException e) {
                    return reply(400, "1", "Bad request: " + e.getMessage(), null);
                }
            }
        });
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        mServer.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    public void shutdown() throws IOException { mServer.shutdown(); }

    public String baseUrl() { return "http://127.0.0.1:" + mServer.getPort() + "/"; }

    // ---- what tests read back (and change: an Account's expiry and packageSize) ----

    public synchronized Account account(String account) { return mAccounts.get(account); }

    public synchronized List<Project> projects(String account) {
        List<Project> list = new ArrayList<>();
        for (Project p : mProjects.values()) if (p.owner.equals(account)) list.add(p);
        return list;
    }

    public synchronized byte[] uploadedBytes(String fileId) {
        Upload u = mUploads.get(fileId);
        return u == null ? null : u.bytes;
    }

    /** The project id a share token opens, or null. */
    public synchronized String sharedProject(String token) { return mShares.get(token); }

    /** Mails sent, as "forget_password account" or "resend_confirm_mail account". */
    public synchronized List<String> mails() { return new ArrayList<>(mMails); }

    // ---- requests ----

    private synchronized MockResponse handle(RecordedRequest r) {
        HttpUrl url = HttpUrl.parse("http://127.0.0.1" + r.getPath());
        List<String> s = url.pathSegments();
        String method = r.getMethod();
        if (s.size() == 2 && s.get(0).equals("images") && method.equals("GET") && mUploads.containsKey(s.get(1)))
            return new MockResponse().setHeader("Content-Type", "image/jpeg")
                    .setBody(new Buffer().write(mUploads.get(s.get(1)).bytes));
        if (s.size() < 3 || !s.get(0).equals("api")) return notFound();
        String res = s.get(2);
        List<String> rest = s.subList(3, s.size());
        byte[] raw = r.getBody().readByteArray();
        String type = r.getHeader("Content-Type");
        JsonObject body = raw.length == 0 || (type != null && type.startsWith("multipart/"))
                ? new JsonObject() : mGson.fromJson(new String(raw, UTF8), JsonObject.class);

        if (res.equals("Account") && method.equals("GET") && rest.size() == 1
                && (rest.get(0).equals("forget_password") || rest.get(0).equals("resend_confirm_mail"))) {
            String account = url.queryParameter("userAccount");
            if (account == null || !mAccounts.containsKey(account)) return fail("Account not found");
            mMails.add(rest.get(0) + " " + account);
            return ok(null);
        }
        if (res.equals("User") && method.equals("POST") && rest.isEmpty()) return register(body);
        if (res.equals("Jwt") && method.equals("POST") && rest.isEmpty()) return jwt(body);

        String auth = r.getHeader("Authorization");
        Account a = auth != null && auth.startsWith("Bearer ") ? mAccounts.get(mTokens.get(auth.substring(7))) : null;
        if (a == null) return reply(401, "401", "Unauthorized", null);

        switch (res + " " + method + " " + rest.size()) {
            case "User GET 1":
                return rest.get(0).equals(a.id) ? ok(userData(a)) : notFound();
            case "User PUT 1":
                if (!rest.get(0).equals(a.id)) return notFound();
                if (str(body, "code") != null) return fail("Invalid activation code");
                String nickname = str(body, "nickname");
                if (nickname == null || nickname.trim().isEmpty()) return fail("Nickname is required");
                a.nickname = nickname;
                return ok(null);
            case "Product GET 0":
                return ok(Arrays.asList(
                        map("id", "1", "name", "Basic", "packageSize", PACKAGE_SIZE, "price", "0"),
                        map("id", "2", "name", "Pro", "packageSize", 10 * PACKAGE_SIZE, "price", "9.99"),
                        map("id", "3", "name", "Business", "packageSize", 50 * PACKAGE_SIZE, "price", "29.99")));
            case "Share POST 0": {
                Project p = project(a, str(body, "projectId"));
                if (p == null) return notFound();
                String token = newToken();
                mShares.put(token, p.id);
                return ok(token);
            }
            case "Image POST 0":
                return upload(a, type, raw);
            case "Project POST 0":
                return newProject(a, body);
            case "Project GET 0":
                return list(a, url);
        }
        Project p = rest.isEmpty() ? null : project(a, rest.get(0));
        if (p == null) return notFound();
        switch (res + " " + method + " " + rest.size()) {
            case "Project GET 1":
                return ok(record(p));
            case "Project PUT 1":
                String name = str(body, "name");
                if (name != null && name.trim().isEmpty()) return fail("Project name is required");
                if (name != null) p.name = name;
                if (str(body, "description") != null) p.description = str(body, "description");
                return ok(null);
            case "Project DELETE 1":
                mProjects.remove(p.id);
                mShares.values().removeAll(Collections.singleton(p.id));
                return ok(null);
            case "Project POST 2":
                if (!rest.get(1).equals("pano")) break;
                Pano pano = new Pano();
                pano.id = String.valueOf(mNextId++);
                pano.name = str(body, "name");
                MockResponse refused = setImages(a, pano, body);
                if (refused != null) return refused;
                p.panos.add(pano);
                return ok(map("id", pano.id));
            case "Project PUT 3":
                if (!rest.get(1).equals("pano")) break;
                for (Pano old : p.panos) {
                    if (old.id.equals(rest.get(2))) {
                        MockResponse refusedUpdate = setImages(a, old, body);
                        return refusedUpdate != null ? refusedUpdate : ok(map("id", old.id));
                    }
                }
        }
        return notFound();
    }

    private MockResponse register(JsonObject body) {
        String account = str(body, "account"), password = plain(str(body, "password"));
        if (account == null || account.trim().isEmpty() || password == null || password.isEmpty())
            return fail("Account and password are required");
        if (mAccounts.containsKey(account)) return fail("Account already exists");
        Account a = new Account();
        a.id = String.valueOf(mNextId++);
        a.account = account;
        a.password = password;
        a.nickname = str(body, "nickname") != null ? str(body, "nickname") : account;
        a.expiry = System.currentTimeMillis() + TRIAL_MILLIS;
        mAccounts.put(account, a);
        return ok(a.id);
    }

    private MockResponse jwt(JsonObject body) {
        String grant = str(body, "grant_type");
        Account a;
        if ("password".equals(grant)) {
            a = mAccounts.get(String.valueOf(str(body, "account")));
            if (a == null || !a.password.equals(plain(str(body, "password"))))
                return fail("Invalid account or password");
        } else if ("refresh_token".equals(grant)) {
            String old = String.valueOf(str(body, "refresh_token"));
            a = mAccounts.get(mTokens.remove(old));
            if (a == null) return reply(401, "401", "Invalid token", null);
        } else {
            return fail("Unsupported grant type");
        }
        String token = newToken();
        mTokens.put(token, a.account);
        return ok(map("access_token", token, "expires_in", TOKEN_SECONDS, "userId", a.id,
                "userProfile", map("acctStatus", status(a), "nickname", a.nickname)));
    }

    private MockResponse newProject(Account a, JsonObject body) {
        if (status(a).equals("3")) return fail("Account expired");
        String name = str(body, "name");
        if (name == null || name.trim().isEmpty()) return fail("Project name is required");
        Project p = new Project();
        p.id = String.valueOf(mNextId++);
        p.owner = a.account;
        p.name = name;
        p.description = str(body, "description");
        p.status = body.has("isCommit") && body.get("isCommit").getAsBoolean() ? "1" : "0";
        p.address = str(body, "address");
        p.longitude = str(body, "longitude");
        p.latitude = str(body, "latitude");
        p.createTime = System.currentTimeMillis();
        mProjects.put(p.id, p);
        return ok(map("id", p.id));
    }

    /** query: name contains, any case; startPage: 0-based page; newest first unless ascending=True. */
    private MockResponse list(Account a, HttpUrl url) {
        String query = url.queryParameter("query");
        List<Project> found = new ArrayList<>();
        for (Project p : projects(a.account))
            if (query == null || p.name.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)))
                found.add(p);
        final boolean ascending = "true".equalsIgnoreCase(url.queryParameter("ascending"));
        Collections.sort(found, new Comparator<Project>() {
            @Override
            public int compare(Project x, Project y) {
                int c = x.createTime != y.createTime ? Long.compare(x.createTime, y.createTime)
                        : Integer.compare(Integer.parseInt(x.id), Integer.parseInt(y.id));
                return ascending ? c : -c;
            }
        });
        String start = url.queryParameter("startPage"), size = url.queryParameter("pageSize");
        int pageSize = size == null ? Math.max(found.size(), 1) : Integer.parseInt(size);
        int from = Math.min(found.size(), (start == null ? 0 : Integer.parseInt(start)) * pageSize);
        List<Object> records = new ArrayList<>();
        for (Project p : found.subList(from, Math.min(found.size(), from + pageSize))) records.add(record(p));
        return ok(map("totalRecords", found.size(), "records", records));
    }

    private MockResponse upload(Account a, String type, byte[] raw) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (type == null || !type.startsWith("multipart/form-data") || !b.find()) return fail("Multipart body expected");
        byte[] data = concat("\r\n".getBytes(UTF8), raw), delimiter = ("\r\n--" + b.group(1)).getBytes(UTF8);
        Upload upload = null;
        for (int at = indexOf(data, delimiter, 0); at >= 0; ) {
            int head = at + delimiter.length, body = indexOf(data, "\r\n\r\n".getBytes(UTF8), head);
            int next = body < 0 ? -1 : indexOf(data, delimiter, body + 4);
            if (next < 0) break;
            String headers = new String(data, head, body - head, UTF8);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (headers.contains("name=\"image\"") && file.find()) {
                upload = new Upload();
                upload.owner = a.account;
                upload.name = file.group(1);
                upload.bytes = Arrays.copyOfRange(data, body + 4, next);
            }
            at = next;
        }
        if (upload == null || upload.bytes.length == 0) return fail("No image part");
        if (a.usedSize + (long) upload.bytes.length > a.packageSize)
            return reply(406, "406", "Upload limit reached", null);
        a.usedSize += upload.bytes.length;
        String fileId = String.valueOf(mNextId++);
        mUploads.put(fileId, upload);
        return ok(map("fileId", fileId));
    }

    private MockResponse setImages(Account a, Pano pano, JsonObject body) {
        String image = str(body, "imageFileId"), preview = str(body, "previewImageFileId");
        for (String id : new String[]{image, preview})
            if (id == null || !mUploads.containsKey(id) || !mUploads.get(id).owner.equals(a.account))
                return fail("Unknown image file " + id);
        pano.imageFileId = image;
        pano.previewImageFileId = preview;
        return null;
    }

    // ---- answers ----

    private Map<String, Object> record(Project p) {
        long size = 0;
        for (Pano pano : p.panos)
            size += mUploads.get(pano.imageFileId).bytes.length + mUploads.get(pano.previewImageFileId).bytes.length;
        Pano first = p.panos.isEmpty() ? null : p.panos.get(0);
        return map("id", p.id, "name", p.name, "description", p.description, "createTime", utc(p.createTime),
                "projectSize", size, "status", p.status, "defaultPano", first == null ? null
                        : map("id", first.id, "previewImage", map("path", "/images/" + first.previewImageFileId)));
    }

    private Map<String, Object> userData(Account a) {
        return map("acctStatus", status(a), "nickname", a.nickname, "roleType", "0", "usedSize", a.usedSize,
                "packageSize", a.packageSize, "expiredTime", utc(a.expiry), "isPeriodActive", false);
    }

    /** "1" active until the trial's end, "3" expired after it. */
    private static String status(Account a) { return System.currentTimeMillis() < a.expiry ? "1" : "3"; }

    private Project project(Account a, String id) {
        Project p = id == null ? null : mProjects.get(id);
        return p != null && p.owner.equals(a.account) ? p : null;
    }

    private MockResponse ok(Object data) { return reply(200, "0", "OK", data); }

    private MockResponse fail(String message) { return reply(200, "1", message, null); }

    private MockResponse notFound() { return reply(404, "404", "Not found", null); }

    private MockResponse reply(int http, String code, String message, Object data) {
        return new MockResponse().setResponseCode(http)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(mGson.toJson(map("error_code", code, "message", message, "data", data)));
    }

    // ---- helpers ----

    /** The plain password: a value that is exactly Base64 of UTF-8 text is decoded, any other kept. */
    static String plain(String password) {
        if (password == null) return null;
        try {
            String decoded = new String(Base64.getMimeDecoder().decode(password), UTF8);
            if (Base64.getEncoder().encodeToString(decoded.getBytes(UTF8)).equals(password.replaceAll("\\s", "")))
                return decoded;
        } catch (IllegalArgumentException e) {
            // not Base64
        }
        return password;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    private static String utc(long millis) {
        SimpleDateFormat f = new SimpleDateFormat(UTC_PATTERN, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private static String newToken() { return UUID.randomUUID().toString().replace("-", ""); }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }
}
