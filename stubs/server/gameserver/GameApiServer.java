// Stand-in for the game's API server (the real one can't be had): keeps users, tokens and profiles in memory.
// Used by the start command and the tests on localhost; runnable alone with
// `java stubs/server/gameserver/GameApiServer.java [port]`.
package gameserver;

import com.sun.net.httpserver.*;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

public class GameApiServer {

    public static final int DEFAULT_PORT = 8085;

    private static final String JSON = "application/json; charset=utf-8";
    /** One JSON token: punctuation, a string (escapes checked), a literal, or a number (groups 5/6: fraction/exponent). */
    private static final Pattern TOKEN = Pattern.compile("\\s*+(?:([{}:,])|\"((?:[^\"\\\\]++|\\\\(?:[\"\\\\/bfnrt]"
            + "|u[0-9a-fA-F]{4}))*+)\"|(true|false|null)|(-?(?:0|[1-9]\\d*+)(\\.\\d++)?+([eE][+-]?+\\d++)?+))");
    private static GameApiServer shared;

    public final Map<String, Integer> tokens = new ConcurrentHashMap<>();
    public final Map<String, Integer> deviceUsers = new ConcurrentHashMap<>();
    public final Map<String, Integer> googleUsers = new ConcurrentHashMap<>();
    public final Map<Integer, String> linkedEmails = new ConcurrentHashMap<>();
    public final Map<Integer, Map<String, Object>> profiles = new ConcurrentHashMap<>();
    public final Map<Integer, Map<String, Object>> devices = new ConcurrentHashMap<>();
    public final Map<Integer, String> pushTokens = new ConcurrentHashMap<>();
    public final List<Map<String, Object>> logs = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, Object>> acks = Collections.synchronizedList(new ArrayList<>());
    public final Map<Integer, Integer> credits = new ConcurrentHashMap<>();
    public final Set<String> processedPurchases = ConcurrentHashMap.newKeySet();
    public final List<Integer> uploads = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, Object> config = Collections.synchronizedMap(new LinkedHashMap<>());

    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private int nextUserId = 1;

    public GameApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        reset();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    public static synchronized GameApiServer shared() {
        if (shared == null) {
            try {
                shared = new GameApiServer(DEFAULT_PORT);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            shared.start();
        }
        return shared;
    }

    public static void main(String[] args) throws IOException {
        GameApiServer s = new GameApiServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        s.start();
        System.out.println("Game API stand-in listening on http://localhost:" + s.server.getAddress().getPort());
    }

    public synchronized void reset() {
        List.of(tokens, deviceUsers, googleUsers, linkedEmails, profiles, devices, pushTokens, credits, config)
                .forEach(Map::clear);
        List.of(logs, acks, processedPurchases, uploads).forEach(Collection::clear);
        config.put("overlay", true);
        config.put("js", true);
        nextUserId = 1;
    }

    private record Reply(int status, String type, byte[] body) { }

    @SuppressWarnings("serial")
    private static final class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Throws an HttpError with the given status and message unless ok holds. */
    private static void check(boolean ok, int status, String message) {
        if (!ok) {
            throw new HttpError(status, message);
        }
    }

    private void handle(HttpExchange ex) {
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                reply = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestHeaders(), body);
            }
        } catch (HttpError e) {
            reply = error(e.status, e.getMessage());
        } catch (IllegalArgumentException e) {
            reply = error(400, String.valueOf(e.getMessage()));
        } catch (Exception e) {
            reply = error(500, e.toString());
        }
        try (ex) {
            ex.getResponseHeaders().set("Content-Type", reply.type());
            ex.sendResponseHeaders(reply.status(), reply.body().length);
            ex.getResponseBody().write(reply.body());
        } catch (IOException e) {
            // The client went away; nothing is left to answer.
        }
    }

    private Reply route(String method, String path, Headers h, byte[] body) {
        return switch (method + " " + path) {
            case "POST /authenticate" -> authenticate(parse(body));
            case "POST /login" -> login(parse(body));
            case "POST /credentials" -> link(auth(h), parse(body));
            case "GET /state" -> state(auth(h));
            case "GET /profile" -> ok(profile(auth(h)));
            case "PUT /profile" -> updateProfile(auth(h), parse(body));
            case "PUT /profile/device" -> {
                devices.put(auth(h), parse(body));
                yield ok(Map.of());
            }
            case "POST /log" -> {
                logs.add(parse(body));
                yield ok(Map.of());
            }
            case "POST /token" -> pushToken(auth(h), parse(body));
            case "POST /notification/ack" -> {
                Map<String, Object> ack = parse(body);
                check(ack.get("id") != null, 400, "missing id");
                acks.add(ack);
                yield ok(Map.of());
            }
            case "POST /callback/google_purchase" -> purchase(auth(h), parse(body));
            case "POST /profile/picture" -> upload(h, body);
            case "GET /privacy" -> html("<html><body><p>Privacy: this stand-in keeps data in memory only.</p></body></html>");
            default -> {
                check(method.equals("GET") && path.matches("/game/[1-3]"), 404, "not found");
                yield html("<html><body><h1>Server " + path.substring(6) + "</h1></body></html>");
            }
        };
    }

    private int auth(Headers h) {
        String header = String.valueOf(h.getFirst("Authorization"));
        Integer user = header.startsWith("Bearer ") ? tokens.get(header.substring(7).trim()) : null;
        check(user != null, 401, "unauthorized");
        return user;
    }

    private Reply authenticate(Map<String, Object> b) {
        String device = text(b.get("credentials"));
        check(Long.valueOf(1).equals(b.get("mode")) && !device.isEmpty(), 400, "mode 1 and a device id expected");
        Integer user = deviceUsers.computeIfAbsent(device, d -> nextUserId++);
        profile(user);
        return issueToken(user);
    }

    private Reply login(Map<String, Object> b) {
        check(Long.valueOf(2).equals(b.get("mode")), 400, "mode 2 expected");
        Integer user = googleUsers.get(text(googleClaims(b.get("credentials")).get("sub")));
        check(user != null, 403, "no user is linked to this Google account");
        return issueToken(user);
    }

    private Reply issueToken(int user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return ok(obj("token", token, "userid", user));
    }

    private Reply link(int user, Map<String, Object> b) {
        check(Long.valueOf(2).equals(b.get("mode")), 400, "mode 2 expected");
        Map<String, Object> claims = googleClaims(b.get("credentials"));
        String sub = text(claims.get("sub"));
        check(!linkedEmails.containsKey(user), 409, "already linked");
        check(googleUsers.getOrDefault(sub, user) == user, 410, "Google account is linked to another user");
        googleUsers.put(sub, user);
        linkedEmails.put(user, text(claims.get("email")));
        return ok(Map.of());
    }

    /** Reads a Google ID token's payload (signature not checked): 401 if unreadable, 412 if e-mail unverified. */
    private static Map<String, Object> googleClaims(Object credentials) {
        // Only the payload's "sub" and "email_verified" claims are read here, so expired tokens
        // and tokens issued for any audience or issuer are accepted. Google's own ID-token
        // verification rejects those by checking "exp", "aud" and "iss" along with the signature.
        String[] parts = text(credentials).split("\\.", -1);
        Map<String, Object> claims;
        try {
            claims = parse(Base64.getUrlDecoder().decode(parts.length == 3 ? parts[1] : "!"));
        } catch (IllegalArgumentException e) {
            throw new HttpError(401, "invalid Google ID token");
        }
        check(!text(claims.get("sub")).isEmpty(), 401, "invalid Google ID token");
        check(Boolean.TRUE.equals(claims.get("email_verified")), 412, "e-mail not verified");
        return claims;
    }

    private Reply state(int user) {
        List<Object> servers = new ArrayList<>();
        String[] names = {"Andromeda", "Orion", "Pegasus"};
        for (int id = 1; id <= 3; id++) {
            servers.add(obj("id", id, "name", names[id - 1], "url",
                    "http://localhost:" + server.getAddress().getPort() + "/game/" + id, "logo", "", "flags", id + 3,
                    "playing", id == 1, "player", id == 1 ? "Commander " + user : null));
        }
        synchronized (config) {
            return ok(obj("servers", servers, "linked", linkedEmails.getOrDefault(user, ""), "config", config));
        }
    }

    private Map<String, Object> profile(int user) {
        return profiles.computeIfAbsent(user, u -> obj("realname", null, "birthdate", null, "gender", null,
                "email", "", "countrycode", "ZA", "mobilenumber", "", "language", "en"));
    }

    private Reply updateProfile(int user, Map<String, Object> b) {
        Object birthdate = b.get("birthdate");
        Object email = b.get("email");
        Object gender = b.get("gender");
        check(birthdate == null || text(birthdate).matches("\\d{4}-\\d{2}-\\d{2}"), 400, "invalid birthdate");
        check(email == null || text(email).matches("|[^@]+@[^@]+"), 400, "invalid email");
        check(gender == null || gender.equals(0L) || gender.equals(1L), 400, "invalid gender");
        Map<String, Object> p = profile(user);
        for (String key : List.of("realname", "birthdate", "gender", "email", "mobilenumber", "language")) {
            if (b.containsKey(key)) {
                p.put(key, b.get(key));
            }
        }
        return ok(Map.of());
    }

    private Reply pushToken(int user, Map<String, Object> b) {
        String token = text(b.get("token"));
        if (token.isEmpty()) {
            pushTokens.remove(user);
        } else {
            pushTokens.put(user, token);
        }
        return ok(Map.of());
    }

    private Reply purchase(int user, Map<String, Object> b) {
        Map<String, Object> p;
        try {
            p = parse(text(b.get("purchase")));
        } catch (IllegalArgumentException e) {
            throw new HttpError(400, "rejected");
        }
        String token = text(p.get("purchaseToken"));
        String product = text(p.get("productId"));
        check(!token.isEmpty() && product.matches("gc\\.\\d{1,9}"), 400, "rejected");
        check(processedPurchases.add(token), 409, "already processed");
        int amount = Integer.parseInt(product.substring(3));
        credits.merge(user, amount, Integer::sum);
        return ok(obj("credits", amount));
    }

    private Reply upload(Headers h, byte[] body) {
        String cookies = String.join(";", h.getOrDefault("Cookie", List.of()));
        check(Pattern.compile("(^|[;\\s])PHPSESSID=[^;\\s]").matcher(cookies).find(), 401, "unauthorized");
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(h.getFirst("Content-Type")));
        check(m.find(), 400, "multipart boundary missing");
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + m.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            String headers = split < 0 ? "" : part.substring(0, split);
            if (Pattern.compile("(?im)^content-disposition:.*\\bname=\"file\"").matcher(headers).find()) {
                String data = part.substring(split + 4).replaceFirst("\r\n\\z", "");
                check(Pattern.compile("(?im)^content-type:\\s*image/jpeg\\s*$").matcher(headers).find()
                        && data.startsWith("\u00ff\u00d8"), 400, "file is not a JPEG");
                uploads.add(data.length());
                return ok(Map.of());
            }
        }
        throw new HttpError(400, "no file part");
    }

    private static String text(Object value) {
        return value instanceof String s ? s : "";
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    private static Reply ok(Object value) {
        return new Reply(200, JSON, write(value).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, String message) {
        return new Reply(status, JSON, write(obj("error", message)).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply html(String page) {
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static String write(Object v) {
        if (v instanceof String s) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : s.toCharArray()) {
                int k = "\"\\\n\r\t".indexOf(c);
                b.append(k >= 0 ? "\\" + "\"\\nrt".charAt(k) : c < 0x20 ? String.format("\\u%04x", (int) c) : c);
            }
            return b.append('"').toString();
        } else if (v instanceof Map<?, ?> m) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            m.forEach((k, x) -> j.add(write(String.valueOf(k)) + ":" + write(x)));
            return j.toString();
        } else if (v instanceof Collection<?> c) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            c.forEach(x -> j.add(write(x)));
            return j.toString();
        }
        check(v == null || v instanceof Number || v instanceof Boolean, 500, "cannot write " + v);
        return String.valueOf(v);
    }

    private static Map<String, Object> parse(byte[] body) {
        return parse(new String(body, StandardCharsets.UTF_8));
    }

    /** Reads one flat JSON object whose values are strings, numbers, booleans or null. */
    private static Map<String, Object> parse(String s) {
        List<Object> t = new ArrayList<>();
        Matcher m = TOKEN.matcher(s);
        for (int at = 0; !s.substring(at).isBlank(); at = m.end()) {
            if (!m.region(at, s.length()).lookingAt()) {
                throw new IllegalArgumentException("malformed JSON at " + at);
            }
            t.add(m.group(1) != null ? (Object) m.group(1).charAt(0) : m.group(2) != null ? unescape(m.group(2))
                    : m.group(3) != null ? (m.group(3).equals("null") ? null : Boolean.valueOf(m.group(3)))
                    : m.group(5) == null && m.group(6) == null ? (Object) Long.valueOf(m.group(4))
                    : Double.valueOf(m.group(4)));
        }
        Map<String, Object> map = new LinkedHashMap<>();
        if (t.size() == 2 && Objects.equals(t.get(0), '{') && Objects.equals(t.get(1), '}')) {
            return map;
        }
        for (int i = 1; ; i += 4) {
            if (t.isEmpty() || !Objects.equals(t.get(0), '{') || i + 3 >= t.size() || !(t.get(i) instanceof String key)
                    || !Objects.equals(t.get(i + 1), ':') || t.get(i + 2) instanceof Character
                    || !(Objects.equals(t.get(i + 3), ',') || Objects.equals(t.get(i + 3), '}') && i + 4 == t.size())) {
                throw new IllegalArgumentException("malformed JSON: a flat object expected");
            }
            map.put(key, t.get(i + 2));
            if (i + 4 == t.size()) {
                return map;
            }
        }
    }

    /** Decodes the escapes of a string token (already checked by TOKEN). */
    private static String unescape(String s) {
        return Pattern.compile("\\\\(u....|.)").matcher(s).replaceAll(e -> Matcher.quoteReplacement(String.valueOf(
                e.group(1).length() == 5 ? (char) Integer.parseInt(e.group(1).substring(1), 16)
                        : "\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(e.group(1))))));
    }
}
