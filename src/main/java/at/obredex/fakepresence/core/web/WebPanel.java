/*
 * Serves an admin panel over the JDK's built-in HTTP server. configure starts, restarts or stops
 * the server to match the web settings. handle routes every request: it serves the HTML page, lets
 * login trade a one-time code for a session cookie, and passes every other /api/ route to api
 * after a session check. Routes that read or change the core go through sync, which hands the work
 * to the host's server thread and blocks the HTTP worker for up to SYNC_TIMEOUT_SECONDS. Replies
 * are JSON built by send, and handle maps exceptions to status codes.
 */
package at.obredex.fakepresence.core.web;

import at.obredex.fakepresence.core.FakePresence;
import at.obredex.fakepresence.core.Host;
import at.obredex.fakepresence.core.Json;
import at.obredex.fakepresence.core.MiniYaml;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Web-Panel auf dem HTTP-Server des JDK: Anmeldung per Einmal-Code, Zustand,
 * Steuerung, Config-Editor und Backups. Alles, was den Kern liest oder ändert,
 * läuft über {@link Host#runSync} im Server-Thread.
 */
public final class WebPanel {

    /**
     * Name of the session cookie, read by cookie and written by setCookie.
     */
    private static final String COOKIE = "fp_session";
    /** Wie lange ein HTTP-Thread höchstens auf den Server-Thread wartet. */
    private static final long SYNC_TIMEOUT_SECONDS = 10;

    private final Host host;
    private final FakePresence core;
    private final WebAuth auth;
    /**
     * server and executor are set together after a successful start and cleared together in stop,
     * always while holding this object's monitor.
     */
    private HttpServer server;
    private ExecutorService executor;
    /**
     * enabled and port hold the last settings applied; configure compares them with the new ones
     * to decide whether a restart is needed.
     */
    private boolean enabled;
    /**
     * Volatile because address reads it on HTTP threads without taking the lock.
     */
    private volatile int port = 8095;
    /**
     * Read by address and setCookie on HTTP threads; it is replaced on every configure call.
     */
    private volatile String publicUrl = "";

    public WebPanel(Host host, FakePresence core) {
        this.host = host;
        this.core = core;
        // WebAuth keeps its sessions in a file in the host's data directory.
        this.auth = new WebAuth(host.dataDir().resolve("web-sessions.txt"));
    }

    /** Übernimmt die web-Einstellungen; startet, startet neu oder stoppt den Server bei Bedarf. */
    public synchronized void configure(MiniYaml cfg) {
        boolean wantEnabled = cfg.getBoolean("web.enabled", true);
        int wantPort = cfg.getInt("web.port", 8095);
        // Session length and public URL are applied on every call, even when the running server is
        // left alone.
        auth.setSessionDays(cfg.getInt("web.session-days", 7));
        publicUrl = cfg.getString("web.public-url", "").trim();
        // A running server with unchanged settings stays up; this is also the path taken when a
        // config save from the panel itself triggers the reload.
        if (server != null && wantEnabled == enabled && wantPort == port) {
            return;
        }
        // stop also clears server, so after a failed start below isRunning reports false.
        stop();
        // These are recorded before the attempt. Because the early return above also needs a
        // running server, a failed start is tried again on the next configure call even when the
        // settings are the same.
        enabled = wantEnabled;
        port = wantPort;
        if (!wantEnabled) {
            return;
        }
        // A cached pool lets concurrent requests run on separate threads. Daemon threads do not
        // keep the JVM alive.
        ExecutorService pool = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "FakePresence-Web");
            thread.setDaemon(true);
            return thread;
        });
        try {
            // Only a port is given, so the server binds on all local addresses; a backlog of 0
            // means the system default.
            HttpServer created = HttpServer.create(new InetSocketAddress(wantPort), 0);
            // One context covers every path, and handle does the routing.
            created.createContext("/", this::handle);
            created.setExecutor(pool);
            created.start();
            // The fields are assigned only after start succeeded, so stop never sees a half-built
            // server.
            server = created;
            executor = pool;
        } catch (IOException | RuntimeException e) {
            // On failure the pool was never stored in a field, so it is shut down here.
            pool.shutdown();
            host.warn("Web-Panel konnte Port " + wantPort + " nicht öffnen und bleibt aus: " + e.getMessage());
        }
    }

    public synchronized void stop() {
        if (server != null) {
            // A delay of 0 closes the listener at once, without waiting for exchanges in progress.
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            // Running requests may finish; idle threads end.
            executor.shutdown();
            executor = null;
        }
    }

    public synchronized boolean isRunning() {
        return server != null;
    }

    public String createCode() {
        return auth.createCode();
    }

    public int sessionDays() {
        return auth.sessionDays();
    }

    /** Öffentliche URL aus der Config, sonst die lokale Adresse mit Port. */
    public String address() {
        String url = publicUrl;
        if (!url.isBlank()) {
            return url;
        }
        String ip;
        try {
            ip = InetAddress.getLocalHost().getHostAddress();
        } catch (IOException e) {
            ip = "localhost";
        }
        return "http://" + ip + ":" + port + "/";
    }

    // ── Anfragen ────────────────────────────────────────────────────────
    private void handle(HttpExchange ex) throws IOException {
        try {
            // The checks run in order. A GET on / or /index.html gets the page. Any other path
            // outside /api/, including those two paths with another method, gets 404. POST
            // /api/login needs no session. Everything else needs a valid cookie.
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (method.equals("GET") && (path.equals("/") || path.equals("/index.html"))) {
                page(ex);
            } else if (!path.startsWith("/api/")) {
                send(ex, 404, error("Nicht gefunden."));
            } else if (method.equals("POST") && path.equals("/api/login")) {
                login(ex);
            } else {
                String token = cookie(ex);
                if (!auth.valid(token)) {
                    send(ex, 401, error("Nicht angemeldet oder Sitzung abgelaufen."));
                } else {
                    api(ex, method + " " + path, token);
                }
            }
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException covers unreadable JSON and a missing count, which are
            // client errors.
            send(ex, 400, error("Ungültige Anfrage: " + e.getMessage()));
        } catch (TimeoutException e) {
            // sync throws this when the server thread does not answer in time.
            send(ex, 503, error("Der Server antwortet nicht (Plugin deaktiviert oder überlastet?)."));
        } catch (ExecutionException e) {
            // Wraps an exception thrown inside a synced task; its cause's message is reported.
            send(ex, 500, error("Fehler: " + e.getCause().getMessage()));
        } catch (Exception e) {
            send(ex, 500, error("Fehler: " + e));
        } finally {
            // close runs on every path, so each exchange is released even after an error.
            ex.close();
        }
    }

    private void api(HttpExchange ex, String route, String token) throws Exception {
        // route is the method and path joined by a space, so a GET to a POST-only route falls to
        // the default and gets 404.
        switch (route) {
            case "POST /api/logout" -> {
                auth.logout(token);
                // An empty value with Max-Age 0 makes the browser drop the cookie.
                setCookie(ex, "", 0);
                send(ex, 200, Map.of("ok", true));
            }
            case "POST /api/logout-all" -> {
                // Ends every session, including the caller's.
                auth.logoutAll();
                setCookie(ex, "", 0);
                send(ex, 200, Map.of("ok", true));
            }
            case "GET /api/state" -> send(ex, 200, sync(core::state));
            case "GET /api/config" -> send(ex, 200, sync(core::configTree));
            case "POST /api/config" -> {
                Map<String, Object> tree = body(ex);
                // Validation runs on the HTTP thread before any server-thread work, so a rejected
                // tree never reaches the core.
                String complaint = ConfigValidator.validate(tree);
                if (complaint != null) {
                    send(ex, 400, error(complaint));
                    return;
                }
                // sync needs a Callable, so the void save returns null.
                sync(() -> {
                    core.saveConfigTree(tree);
                    return null;
                });
                send(ex, 200, Map.of("ok", true));
            }
            case "GET /api/backups" -> send(ex, 200, sync(core::listBackups));
            case "POST /api/backups/restore" -> {
                String name = text(body(ex), "name");
                // restoreBackup returns null on success or a message, which result turns into 200
                // or 400.
                result(ex, sync(() -> core.restoreBackup(name)));
            }
            case "POST /api/count" -> {
                // JSON numbers arrive as Integer, Long or Double, and intValue truncates, so 4.7
                // becomes 4. A missing or non-numeric count gives 400 through handle.
                if (!(body(ex).get("count") instanceof Number count)) {
                    throw new IllegalArgumentException("Anzahl fehlt.");
                }
                send(ex, 200, Map.of("message", sync(() -> core.setCount(count.intValue()))));
            }
            case "POST /api/add" -> {
                Map<String, Object> body = body(ex);
                String name = text(body, "name");
                // text gives null for a missing field, and that null is passed on to addByName as
                // it is.
                String rank = text(body, "rank");
                result(ex, sync(() -> core.addByName(name, rank)));
            }
            case "POST /api/remove" -> {
                String name = text(body(ex), "name");
                // removeByName reports a boolean, which is turned into the null-or-message form
                // that result expects.
                result(ex, sync(() -> core.removeByName(name)) ? null : name + " ist nicht online.");
            }
            default -> send(ex, 404, error("Unbekannter Aufruf."));
        }
    }

    private void login(HttpExchange ex) throws IOException {
        // Attempts are tracked per client IP address text.
        String key = ex.getRemoteAddress().getAddress().getHostAddress();
        String code = text(body(ex), "code");
        // A blocked address gets 429 without its code being checked.
        if (auth.isBlocked(key)) {
            send(ex, 429, error("Zu viele Fehlversuche – bitte in 10 Minuten erneut versuchen."));
            return;
        }
        String token = auth.login(key, code);
        // login gives the new session token, or null when the code is rejected.
        if (token == null) {
            send(ex, 401, error("Code ungültig oder abgelaufen."));
            return;
        }
        // The cookie lives as long as WebAuth's session.
        setCookie(ex, token, auth.sessionSeconds());
        send(ex, 200, Map.of("ok", true));
    }

    private void page(HttpExchange ex) throws IOException {
        // Loaded from the classpath on every request; getResourceAsStream returns null when the
        // resource is absent.
        try (InputStream in = WebPanel.class.getResourceAsStream("/web/panel.html")) {
            if (in == null) {
                send(ex, 500, error("panel.html fehlt im Jar."));
                return;
            }
            byte[] bytes = in.readAllBytes();
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
        }
    }

    // ── Hilfen ──────────────────────────────────────────────────────────
    /** Führt die Aufgabe im Server-Thread aus und wartet höchstens 10 s auf ihr Ergebnis. */
    private <T> T sync(Callable<T> task) throws Exception {
        // The server thread completes the future, and this HTTP thread waits on it.
        CompletableFuture<T> future = new CompletableFuture<>();
        host.runSync(() -> {
            try {
                future.complete(task.call());
            } catch (Throwable e) {
                future.completeExceptionally(e);
            }
        });
        // On timeout the scheduled task is not withdrawn here, and the caller gets a
        // TimeoutException, which handle answers with 503.
        return future.get(SYNC_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    /** Null bedeutet Erfolg, sonst ist es die Fehlermeldung. */
    private static void result(HttpExchange ex, String problem) throws IOException {
        if (problem == null) {
            send(ex, 200, Map.of("ok", true));
        } else {
            send(ex, 400, error(problem));
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> body(HttpExchange ex) throws IOException {
        // The whole body is read as UTF-8. An empty body, an array or a scalar ends in an
        // IllegalArgumentException, so handle answers with 400.
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!(Json.parse(text) instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException("JSON-Objekt erwartet.");
        }
        // The keys are Strings because Json.object builds maps that way.
        return (Map<String, Object>) map;
    }

    /** Optionaler Text-Wert; null, wenn er fehlt. */
    private static String text(Map<String, Object> body, String key) {
        Object value = body.get(key);
        // Non-string values become text, so {"name": 5} gives "5".
        return value == null ? null : String.valueOf(value);
    }

    private static String cookie(HttpExchange ex) {
        // Looks through every Cookie header and its ;-separated pairs, and the first fp_session
        // pair wins. For "a=1; fp_session=xyz" the second part trims to fp_session=xyz and gives
        // xyz. With no such cookie the result is null, which handle passes to auth.valid as it is.
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers == null) {
            return null;
        }
        for (String header : headers) {
            for (String part : header.split(";")) {
                String pair = part.trim();
                if (pair.startsWith(COOKIE + "=")) {
                    return pair.substring(COOKIE.length() + 1);
                }
            }
        }
        return null;
    }

    private void setCookie(HttpExchange ex, String value, long maxAge) {
        // Secure only behind HTTPS, otherwise browsers would drop the cookie on plain HTTP.
        String secure = publicUrl.startsWith("https://") ? "; Secure" : "";
        // HttpOnly keeps the cookie away from page scripts, and SameSite=Strict keeps requests
        // started by other sites from carrying it.
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + value
                + "; Path=/; Max-Age=" + maxAge + "; HttpOnly; SameSite=Strict" + secure);
    }

    private static Map<String, Object> error(String message) {
        // String.valueOf turns a null message into "null", because Map.of rejects null values.
        return Map.of("error", String.valueOf(message));
    }

    private static void send(HttpExchange ex, int status, Object body) throws IOException {
        // The body is encoded first so that its byte length can be declared in the headers.
        byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
