/*
 * Stand-in for the quiz platform's web service (user data and content hosts), which can't be had
 * here. It keeps its state in memory, from the accounts and content data in stubs/server/data, and
 * answers the app's requests under /api/v2.1/ as {"response": ...}, with the status codes the app
 * reacts to. Content files are served under /content/assets/. Start it with
 * `mvn -q test-compile exec:java` (see README) or in-process with start(port, dataFolder).
 */
package quizplatform.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuizPlatformServer {

    public static final int DEFAULT_PORT = 8765;
    public static final String API_PREFIX = "/api/v2.1/";
    public static final String CONTENT_PREFIX = "/content/assets/";
    /** How long a duel can be answered. */
    public static final long DUEL_DURATION_SECONDS = 3 * 24 * 3600;
    /** How long before the same player can be poked again by the same sender. */
    public static final long POKE_INTERVAL_SECONDS = 3600;

    private final File dataFolder;
    private HttpServer http;

    // The application's keys, from the data file.
    private String applicationID;
    private String apiKey;
    private String secretKey;

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, JSONObject> learnerData = new HashMap<>();
    private final Map<String, Integer> points = new HashMap<>();
    private final List<JSONObject> sessions = new ArrayList<>();
    private final Map<String, Duel> duels = new LinkedHashMap<>();
    private final Map<String, int[]> duelStats = new HashMap<>();
    private final Map<String, Long> pokes = new HashMap<>();
    private JSONArray configurations;
    /** Content files whose bytes come out damaged, as by a faulty transfer. */
    private final Set<String> damagedAssets = new LinkedHashSet<>();
    /** The time that the server goes by, in seconds; tests may move it forward. */
    private long clockOffsetSeconds;

    static class Account {
        String guid;
        String login;
        String password;
        String email;
        String nickname;
        byte[] avatar;
        boolean accessRevoked;
        final Set<String> friends = new LinkedHashSet<>();
        final List<String> pushTokens = new ArrayList<>();
    }

    static class Duel {
        String id;
        String host;
        String opponent;
        String training;
        JSONObject hostData;
        JSONObject replyData;
        long expiresAt;
        boolean started;
        boolean done;
    }

    static class Reply {
        final int code;
        final JSONObject response;

        Reply(int code, JSONObject response) {
            this.code = code;
            this.response = response;
        }
    }

    private static Reply ok(JSONObject response) {
        return new Reply(200, response);
    }

    private static Reply status(int code) {
        return new Reply(code, null);
    }

    public QuizPlatformServer(File dataFolder) {
        this.dataFolder = dataFolder;
        reset();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        QuizPlatformServer server = new QuizPlatformServer(data);
        server.start(port);
        System.out.println("Quiz platform stand-in listening on http://localhost:" + port + API_PREFIX);
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    /** Forgets all that was received and loads the accounts again. */
    public synchronized void reset() {
        accounts.clear();
        learnerData.clear();
        points.clear();
        sessions.clear();
        duels.clear();
        duelStats.clear();
        pokes.clear();
        damagedAssets.clear();
        clockOffsetSeconds = 0;
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(dataFolder, "accounts.json").toPath()), StandardCharsets.UTF_8));
            JSONObject application = data.getJSONObject("application");
            applicationID = application.getString("applicationID");
            apiKey = application.getString("apiKey");
            secretKey = application.getString("secretKey");
            JSONArray accountsData = data.getJSONArray("accounts");
            for (int i = 0; i < accountsData.length(); i++) {
                JSONObject accountData = accountsData.getJSONObject(i);
                Account account = new Account();
                account.guid = "learner-" + accountData.getString("login");
                account.login = accountData.getString("login");
                account.password = accountData.getString("password");
                account.email = accountData.getString("email");
                account.nickname = accountData.getString("nickname");
                account.accessRevoked = accountData.optBoolean("accessRevoked", false);
                accounts.put(account.guid, account);
            }
            configurations = data.getJSONArray("configurations");
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read the stand-in's data in " + dataFolder, e);
        }
    }

    /** The push tokens that the player's devices registered. */
    public synchronized List<String> pushTokensOf(String guid) {
        return new ArrayList<>(accounts.get(guid).pushTokens);
    }

    /** From now on the content file is served damaged: its last byte is changed. */
    public synchronized void damageAsset(String file) {
        damagedAssets.add(file);
    }

    /** Moves the server's clock forward, as time passing would. */
    public synchronized void advanceClock(long seconds) {
        clockOffsetSeconds += seconds;
    }

    private long now() throws JSONException {
        return System.currentTimeMillis() / 1000 + clockOffsetSeconds;
    }

    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith(CONTENT_PREFIX)) {
                String file = path.substring(CONTENT_PREFIX.length());
                sendFile(exchange, new File(new File(dataFolder, "content/assets"), file), damagedAssets.contains(file));
                return;
            }
            if (!path.startsWith(API_PREFIX)) {
                send(exchange, status(404));
                return;
            }
            String action = path.substring(API_PREFIX.length());
            if (action.startsWith("user/") && action.endsWith("/avatar") && exchange.getRequestMethod().equals("GET")) {
                Account account = accounts.get(action.split("/")[1]);
                if (account == null || account.avatar == null) {
                    send(exchange, status(404));
                } else {
                    sendBytes(exchange, 200, "image/jpeg", account.avatar);
                }
                return;
            }
            String bodyText = new String(body, StandardCharsets.UTF_8);
            if (!signatureValid(exchange, bodyText)) {
                send(exchange, status(403));
                return;
            }
            Reply reply;
            synchronized (this) {
                reply = route(exchange.getRequestMethod(), action, query(exchange), bodyText,
                        "http://" + exchange.getRequestHeaders().getFirst("Host"));
            }
            send(exchange, reply);
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, status(500));
        }
    }

    /** A signed request must carry the hash of its body made with the application's secret. */
    private boolean signatureValid(HttpExchange exchange, String body) throws Exception {
        String key = exchange.getRequestHeaders().getFirst("X-TOM-API-KEY");
        if (key == null) {
            return true;
        }
        String expected = hex("SHA-256", secretKey + exchange.getRequestHeaders().getFirst("X-TOM-RTS")
                + applicationID + hex("MD5", body));
        return key.equals(apiKey) && expected.equalsIgnoreCase(exchange.getRequestHeaders().getFirst("X-TOM-API-HASH"));
    }

    private static String hex(String algorithm, String text) throws Exception {
        return hex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) throws JSONException {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> result = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equal = pair.indexOf('=');
                if (equal > 0) {
                    result.put(pair.substring(0, equal), URLDecoder.decode(pair.substring(equal + 1), "UTF-8"));
                }
            }
        }
        return result;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        String body = reply.code / 100 == 2 ? "{\"response\":" + reply.response + "}" : "{}";
        sendBytes(exchange, reply.code, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendFile(HttpExchange exchange, File file, boolean damaged) throws IOException {
        if (!file.isFile()) {
            send(exchange, status(404));
        } else {
            byte[] bytes = Files.readAllBytes(file.toPath());
            if (damaged) {
                bytes[bytes.length - 1] ^= 0x5A;
            }
            sendBytes(exchange, 200, "application/octet-stream", bytes);
        }
    }

    private static void sendBytes(HttpExchange exchange, int code, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    // Requests

    private static final String ID = "([^/]+)";

    /** The ids of the route when the request is that route, else null. */
    private static String[] match(String request, String route) {
        Matcher matcher = Pattern.compile(route.replace("{}", ID)).matcher(request);
        if (!matcher.matches()) {
            return null;
        }
        String[] ids = new String[matcher.groupCount()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = matcher.group(i + 1);
        }
        return ids;
    }

    private Reply route(String method, String action, Map<String, String> query, String body, String root) throws Exception {
        String request = method + " " + action;
        String[] id;
        if (match(request, "POST device/auth") != null) {
            return auth(new JSONObject(body));
        } else if (match(request, "POST device/user/reset/password") != null) {
            return resetPassword(query.get("login"));
        } else if (match(request, "POST device/user") != null) {
            return createUser(new JSONObject(body));
        } else if ((id = match(request, "PUT device/user/{}")) != null) {
            return renameUser(id[0], new JSONObject(body));
        } else if ((id = match(request, "PUT device/user/{}/avatar")) != null) {
            return updateAvatar(id[0], new JSONObject(body));
        } else if ((id = match(request, "PUT device/user/{}/friend")) != null) {
            return addFriend(id[0], new JSONObject(body));
        } else if ((id = match(request, "PUT device/user/{}/unfriend")) != null) {
            return removeFriend(id[0], new JSONObject(body));
        } else if ((id = match(request, "GET device/learner/{}/profile")) != null) {
            return profile(id[0], query.get("trainingId"));
        } else if ((id = match(request, "GET device/learner/{}/trainingdata/{}")) != null) {
            return trainingData(id[0], id[1]);
        } else if ((id = match(request, "PUT device/learner/{}/trainingdata/{}")) != null) {
            return saveTrainingData(id[0], id[1], new JSONObject(body));
        } else if ((id = match(request, "POST device/learner/{}/pushconfig")) != null) {
            return pushConfig(id[0], new JSONObject(body));
        } else if ((id = match(request, "GET device/(?:learner/)?{}/friendsranking/{}")) != null) {
            return ranking(id[0], id[1]);
        } else if (match(request, "POST device/session") != null) {
            return uploadSessions(new JSONArray(body));
        } else if ((id = match(request, "GET device/learner/{}/duels/{}")) != null) {
            return duels(id[0], id[1]);
        } else if ((id = match(request, "GET device/learner/{}/friends/{}")) != null) {
            return friends(id[0], id[1]);
        } else if ((id = match(request, "POST device/duel/{}/start")) != null) {
            return startDuel(id[0]);
        } else if ((id = match(request, "GET device/learner/{}/randomopponent/{}")) != null) {
            return randomOpponent(id[0], id[1]);
        } else if ((id = match(request, "POST device/learner/{}/poke/{}")) != null) {
            return poke(id[0], id[1]);
        } else if ((id = match(request, "GET device/learner/{}/duelstats/{}")) != null) {
            return duelStatistics(id[0], id[1]);
        } else if ((id = match(request, "GET device/learner/{}/checkaccess/{}")) != null) {
            return checkAccess(id[0]);
        } else if ((id = match(request, "GET device/learner/{}/config")) != null) {
            return accounts.containsKey(id[0]) ? ok(new JSONObject().put("activities", configurations)) : status(404);
        } else if ((id = match(request, "GET device/app/{}/config")) != null) {
            return id[0].equals(applicationID) ? ok(new JSONObject().put("activities", configurations)) : status(404);
        } else if ((id = match(request, "GET device/training/{}/manifest")) != null) {
            return manifest(id[0], root);
        }
        return status(404);
    }

    private Account accountByLogin(String login) throws JSONException {
        for (Account account : accounts.values()) {
            if (account.login != null && account.login.equals(login)) {
                return account;
            }
        }
        return null;
    }

    private Account accountByNickname(String nickname) throws JSONException {
        for (Account account : accounts.values()) {
            if (account.nickname != null && account.nickname.equalsIgnoreCase(nickname)) {
                return account;
            }
        }
        return null;
    }

    private Reply auth(JSONObject body) throws JSONException {
        Account account = accountByLogin(body.optString("login"));
        if (account == null || account.password == null || !account.password.equals(body.optString("password"))) {
            return status(401);
        }
        return ok(new JSONObject().put("guid", account.guid));
    }

    private Reply resetPassword(String login) throws JSONException {
        Account account = accountByLogin(login);
        return account == null ? status(404) : ok(new JSONObject().put("email", account.email));
    }

    private Reply createUser(JSONObject body) throws JSONException {
        String nickname = body.optString("nickname").trim();
        if (nickname.isEmpty()) {
            return status(400);
        }
        if (accountByNickname(nickname) != null) {
            return status(409);
        }
        Account account = new Account();
        account.guid = "learner-" + UUID.randomUUID();
        account.nickname = nickname;
        accounts.put(account.guid, account);
        return ok(new JSONObject().put("guid", account.guid));
    }

    private Reply renameUser(String guid, JSONObject body) throws JSONException {
        Account account = accounts.get(guid);
        String nickname = body.optString("nickname").trim();
        if (account == null) {
            return status(404);
        }
        if (nickname.isEmpty()) {
            return status(400);
        }
        Account other = accountByNickname(nickname);
        if (other != null && other != account) {
            return status(409);
        }
        account.nickname = nickname;
        return ok(new JSONObject());
    }

    private Reply updateAvatar(String guid, JSONObject body) throws JSONException {
        Account account = accounts.get(guid);
        if (account == null) {
            return status(404);
        }
        account.avatar = Base64.getMimeDecoder().decode(body.getString("data"));
        return ok(new JSONObject().put("avatar", avatarPath(account)));
    }

    private static String avatarPath(Account account) {
        return account.avatar == null ? "" : "user/" + account.guid + "/avatar";
    }

    private Reply addFriend(String guid, JSONObject body) throws JSONException {
        Account account = accounts.get(guid);
        Account friend = accountByNickname(body.optString("nickname").trim());
        if (account == null || friend == null) {
            return status(404);
        }
        if (friend == account) {
            return status(400);
        }
        account.friends.add(friend.guid);
        friend.friends.add(account.guid);
        return ok(new JSONObject());
    }

    private Reply removeFriend(String guid, JSONObject body) throws JSONException {
        Account account = accounts.get(guid);
        Account friend = accounts.get(body.optString("friendId"));
        if (account == null || friend == null) {
            return status(404);
        }
        account.friends.remove(friend.guid);
        friend.friends.remove(account.guid);
        return ok(new JSONObject());
    }

    private int pointsOf(String guid, String training) {
        Integer value = points.get(guid + "/" + training);
        return value == null ? 0 : value;
    }

    /** Levels as the app counts them: each level costs ceil(0.25 l^2 + 10 l + 220) points. */
    static int levelFromPoints(int total) {
        int level = 1;
        int remaining = total;
        while (remaining > (int) Math.ceil(0.25 * level * level + 10 * level + 220)) {
            remaining -= (int) Math.ceil(0.25 * level * level + 10 * level + 220);
            level++;
        }
        return level;
    }

    private JSONObject learnerRef(Account account, String training) throws JSONException {
        int total = pointsOf(account.guid, training);
        return new JSONObject()
                .put("guid", account.guid)
                .put("nickname", account.nickname)
                .put("points", total)
                .put("level", levelFromPoints(total))
                .put("avatar", avatarPath(account));
    }

    private Reply profile(String guid, String training) throws JSONException {
        Account account = accounts.get(guid);
        if (account == null) {
            return status(404);
        }
        JSONArray friends = new JSONArray();
        for (String friendGuid : account.friends) {
            friends.put(new JSONObject().put("id", friendGuid).put("nickname", accounts.get(friendGuid).nickname));
        }
        JSONObject learner = new JSONObject()
                .put("nickname", account.nickname)
                .put("avatar", avatarPath(account))
                .put("friends", friends);
        JSONObject trainingData = new JSONObject()
                .put("points", pointsOf(guid, training))
                .put("configurations", configurations);
        return ok(new JSONObject().put("learner", learner).put("trainings", new JSONObject().put(String.valueOf(training), trainingData)));
    }

    private Reply trainingData(String guid, String training) throws JSONException {
        if (!accounts.containsKey(guid)) {
            return status(404);
        }
        JSONObject stored = learnerData.get(guid + "/" + training);
        return ok(new JSONObject().put("points", pointsOf(guid, training)).put("learnerData", stored != null ? stored : new JSONObject()));
    }

    private Reply saveTrainingData(String guid, String training, JSONObject body) throws JSONException {
        if (!accounts.containsKey(guid)) {
            return status(404);
        }
        learnerData.put(guid + "/" + training, body.getJSONObject("trainingdata").getJSONObject("learnerData"));
        return ok(new JSONObject());
    }

    private Reply pushConfig(String guid, JSONObject body) throws JSONException {
        Account account = accounts.get(guid);
        if (account == null) {
            return status(404);
        }
        String token = body.getJSONObject("adddevice").getString("token");
        if (!account.pushTokens.contains(token)) {
            account.pushTokens.add(token);
        }
        return ok(new JSONObject());
    }

    /** Friends and self by points, best first; the position is the learner's rank, from 1. */
    private Reply ranking(String guid, String training) throws JSONException {
        Account account = accounts.get(guid);
        if (account == null) {
            return status(404);
        }
        List<Account> members = new ArrayList<>();
        members.add(account);
        for (String friendGuid : account.friends) {
            members.add(accounts.get(friendGuid));
        }
        Collections.sort(members, (a, b) -> pointsOf(b.guid, training) - pointsOf(a.guid, training));
        JSONArray list = new JSONArray();
        for (Account member : members) {
            list.put(learnerRef(member, training));
        }
        return ok(new JSONObject().put("position", members.indexOf(account) + 1).put("list", list));
    }

    private Reply uploadSessions(JSONArray items) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            sessions.add(item);
            String learner = item.getString("learnerId");
            String training = item.getString("trainingId");
            JSONObject data = item.getJSONObject("data");
            points.put(learner + "/" + training, pointsOf(learner, training) + data.optInt("points", 0));
            if (item.has("opponentId")) {
                createDuel(learner, item.getString("opponentId"), training, data);
            } else if (item.has("hostSessionId")) {
                endDuel(item.getString("hostSessionId"), learner, data);
            }
        }
        return ok(new JSONObject());
    }

    private void createDuel(String host, String opponent, String training, JSONObject data) throws JSONException {
        Duel duel = new Duel();
        duel.id = "duel-" + UUID.randomUUID();
        duel.host = host;
        duel.opponent = opponent;
        duel.training = training;
        duel.hostData = new JSONObject(data.toString());
        // The answering player replays the host's recording, read under "host".
        duel.hostData.put("duelData", new JSONObject().put("host", data.opt("duelData")));
        duel.expiresAt = now() + DUEL_DURATION_SECONDS;
        duels.put(duel.id, duel);
    }

    private void endDuel(String duelId, String learner, JSONObject data) throws JSONException {
        Duel duel = duels.get(duelId);
        if (duel == null || duel.done || !duel.opponent.equals(learner)) {
            return;
        }
        duel.done = true;
        duel.replyData = data;
        int outcome = compare(data, duel.hostData.getJSONObject("duelData").getJSONObject("host"), duel.hostData.optInt("score"));
        count(duel.opponent, duel.training, outcome);
        count(duel.host, duel.training, -outcome);
    }

    /**
     * The reply against the host: 1 if it wins, -1 if it loses, 0 for a draw. The higher score
     * wins; with equal scores, the one that reached it sooner.
     */
    private static int compare(JSONObject reply, JSONObject hostRecording, int hostScore) throws JSONException {
        int replyScore = reply.optInt("score");
        if (replyScore != hostScore) {
            return replyScore > hostScore ? 1 : -1;
        }
        double replyTime = lastStepTime(reply.optJSONObject("duelData"), reply.optDouble("time", 0));
        double hostTime = lastStepTime(hostRecording, Double.MAX_VALUE);
        return replyTime == hostTime ? 0 : replyTime < hostTime ? 1 : -1;
    }

    private static double lastStepTime(JSONObject recording, double fallback) throws JSONException {
        JSONArray steps = recording == null ? null : recording.optJSONArray("steps");
        if (steps != null) {
            for (int i = steps.length() - 1; i >= 0; i--) {
                double timestamp = steps.getJSONObject(i).optDouble("timestamp", -1);
                if (timestamp >= 0) {
                    return timestamp;
                }
            }
        }
        return fallback;
    }

    private void count(String learner, String training, int outcome) throws JSONException {
        int[] stats = duelStats.get(learner + "/" + training);
        if (stats == null) {
            stats = new int[4];
            duelStats.put(learner + "/" + training, stats);
        }
        stats[outcome > 0 ? 0 : outcome < 0 ? 1 : 2]++;
        stats[3]++;
    }

    private JSONObject duelEntry(Duel duel, String otherPlayer, boolean received) throws JSONException {
        JSONObject entry = new JSONObject()
                .put("id", duel.id)
                .put("remaining", Math.max(0, duel.expiresAt - now()))
                .put("opponent", learnerRef(accounts.get(otherPlayer), duel.training));
        if (received) {
            entry.put("data", duel.hostData);
        }
        return entry;
    }

    /** Received: duels still to answer; sent: the learner's duels not answered yet. */
    private Reply duels(String guid, String training) throws JSONException {
        if (!accounts.containsKey(guid)) {
            return status(404);
        }
        JSONArray received = new JSONArray();
        JSONArray sent = new JSONArray();
        for (Duel duel : duels.values()) {
            if (duel.done || !duel.training.equals(training) || duel.expiresAt <= now()) {
                continue;
            }
            if (duel.opponent.equals(guid) && !duel.started) {
                received.put(duelEntry(duel, duel.host, true));
            } else if (duel.host.equals(guid)) {
                sent.put(duelEntry(duel, duel.opponent, false));
            }
        }
        return ok(new JSONObject().put("received", received).put("sent", sent));
    }

    private Reply friends(String guid, String training) throws JSONException {
        Account account = accounts.get(guid);
        if (account == null) {
            return status(404);
        }
        JSONArray list = new JSONArray();
        for (String friendGuid : account.friends) {
            list.put(learnerRef(accounts.get(friendGuid), training));
        }
        return ok(new JSONObject().put("list", list));
    }

    private Reply startDuel(String duelId) throws JSONException {
        Duel duel = duels.get(duelId);
        if (duel == null) {
            return status(404);
        }
        if (duel.expiresAt <= now()) {
            return status(406);
        }
        if (duel.started || duel.done) {
            return status(409);
        }
        duel.started = true;
        return ok(new JSONObject());
    }

    /** Any other player, drawn at random. */
    private Reply randomOpponent(String guid, String training) throws JSONException {
        List<Account> others = new ArrayList<>();
        for (Account account : accounts.values()) {
            if (!account.guid.equals(guid) && !account.accessRevoked) {
                others.add(account);
            }
        }
        if (others.isEmpty() || !accounts.containsKey(guid)) {
            return status(404);
        }
        Collections.shuffle(others);
        return ok(learnerRef(others.get(0), training));
    }

    private Reply poke(String guid, String target) throws JSONException {
        if (!accounts.containsKey(guid) || !accounts.containsKey(target)) {
            return status(404);
        }
        Long last = pokes.get(guid + ">" + target);
        if (last != null && now() - last < POKE_INTERVAL_SECONDS) {
            return status(429);
        }
        pokes.put(guid + ">" + target, now());
        return ok(new JSONObject());
    }

    private Reply duelStatistics(String guid, String training) throws JSONException {
        if (!accounts.containsKey(guid)) {
            return status(404);
        }
        int[] stats = duelStats.get(guid + "/" + training);
        if (stats == null) {
            stats = new int[4];
        }
        return ok(new JSONObject().put("win", stats[0]).put("loss", stats[1]).put("draw", stats[2]).put("total", stats[3]));
    }

    private Reply checkAccess(String guid) throws JSONException {
        Account account = accounts.get(guid);
        return account == null || account.accessRevoked ? status(401) : ok(new JSONObject());
    }

    /**
     * The training's newest content, from content/manifest.json; the size and md5 of each asset
     * are those of the files served.
     */
    private Reply manifest(String application, String root) throws Exception {
        if (!application.equals(applicationID)) {
            return status(404);
        }
        File manifestFile = new File(dataFolder, "content/manifest.json");
        JSONObject manifest = new JSONObject(new String(Files.readAllBytes(manifestFile.toPath()), StandardCharsets.UTF_8));
        JSONArray files = (JSONArray) manifest.remove("files");
        JSONArray assets = new JSONArray();
        long updateSize = 0;
        for (int i = 0; files != null && i < files.length(); i++) {
            File file = new File(dataFolder, "content/assets/" + files.getString(i));
            byte[] bytes = Files.readAllBytes(file.toPath());
            updateSize += bytes.length;
            assets.put(new JSONObject().put("file", files.getString(i)).put("size", bytes.length)
                    .put("md5", hex(MessageDigest.getInstance("MD5").digest(bytes))));
        }
        manifest.put("assets", assets);
        manifest.put("updateSize", updateSize);
        manifest.put("rootURL", root + "/content");
        return ok(manifest);
    }
}
