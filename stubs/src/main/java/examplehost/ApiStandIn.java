// Stand-in for Mojang's profile and session API and Modrinth's version API and CDN, for the example
// host and tests: serves api.mojang.com, sessionserver.mojang.com, api.modrinth.com and
// cdn.modrinth.com over HTTPS on loopback, reached through a local CONNECT relay (see configureJvm).
package examplehost;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.*;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class ApiStandIn implements AutoCloseable {

    private static final Set<String> HOSTS = Set.of("api.mojang.com", "sessionserver.mojang.com",
        "api.modrinth.com", "cdn.modrinth.com");
    private static final String ALIAS = "api-stand-in";
    private static final String PASSWORD = "changeit";
    private static final String PROFILE = "/users/profiles/minecraft/";
    private static final String SESSION = "/session/minecraft/profile/";
    private static final String CDN = "/data/fakepresence/versions/";
    private static final Pattern JAR = Pattern.compile("FakePresence-(.+)\\.jar");
    // Without HTML escaping, so "=" in base64 values stays literal for callers that read raw JSON.
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private record Profile(String name, String id, String skinUrl) {}
    private record Release(String version, String type, String fileName, String id, String sha512, byte[] bytes) {}
    private record Reply(int status, String type, byte[] body) {}

    private final Path trustStore;
    private final Path releasesDir;
    private final PrivateKey key;
    /**
     * Only the profiles in profiles.txt resolve, and every other name or id gets a 404.
     */
    private final List<Profile> profiles = loadProfiles();
    private final ExecutorService workers = Executors.newCachedThreadPool(ApiStandIn::daemon);
    private final HttpsServer https;
    private final ServerSocket relay;

    /** Creates the stores in workDir unless both already exist, then starts server and relay. */
    public static ApiStandIn start(Path workDir, Path releasesDir) throws Exception {
        return new ApiStandIn(workDir, releasesDir);
    }

    private ApiStandIn(Path workDir, Path releasesDir) throws Exception {
        // All threads are daemons, so the stand-in never keeps the JVM alive.
        this.releasesDir = releasesDir;
        Files.createDirectories(workDir);
        Path keyStore = workDir.resolve("stand-in-keystore.p12");
        trustStore = workDir.resolve("stand-in-truststore.p12").toAbsolutePath();
        if (!Files.isRegularFile(keyStore) || !Files.isRegularFile(trustStore)) {
            // Made once and then reused, so a later JVM keeps trusting the same certificate.
            Path cert = workDir.resolve("stand-in.cer");
            for (Path file : List.of(keyStore, trustStore, cert)) {
                Files.deleteIfExists(file);
            }
            keytool(keyStore, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-validity", "36500",
                "-dname", "CN=ApiStandIn", "-ext",
                "SAN=dns:api.mojang.com,dns:sessionserver.mojang.com,dns:api.modrinth.com,dns:cdn.modrinth.com");
            keytool(keyStore, "-exportcert", "-file", cert.toString());
            keytool(trustStore, "-importcert", "-noprompt", "-file", cert.toString());
            Files.delete(cert);
        }
        KeyStore ks = KeyStore.getInstance(keyStore.toFile(), PASSWORD.toCharArray());
        key = (PrivateKey) ks.getKey(ALIAS, PASSWORD.toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), new TrustManager[0], null);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.setExecutor(workers);
        https.createContext("/", this::handle);
        // New threads inherit their creator's daemon flag, so the server's dispatcher thread is
        // started from a daemon thread.
        Thread starter = daemon(https::start);
        starter.start();
        starter.join();
        relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!relay.isClosed()) {
                try {
                    Socket client = relay.accept();
                    daemon(() -> tunnel(client)).start();
                } catch (IOException e) {
                    // Closed by close() or a failed accept; the loop condition decides.
                }
            }
        }).start();
    }

    /**
     * Points this JVM's HTTPS proxy at the relay and its trust store at the stand-in's. Must run
     * before the JVM's first HTTPS call, since the default SSLContext reads the trust store once.
     */
    public void configureJvm() {
        // From then on, HTTPS requests that use the default proxy settings go through the relay.
        // The relay refuses every host but the four in HOSTS with a 403, so the real services
        // become unreachable.
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", String.valueOf(relay.getLocalPort()));
        System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @Override
    public void close() {
        closeQuietly(relay);
        https.stop(0);
        workers.shutdownNow();
    }

    private static void keytool(Path store, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool",
            "-alias", ALIAS, "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", PASSWORD));
        command.addAll(1, List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] output = process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) {
            throw new IOException("keytool " + args[0] + " failed: " + new String(output, UTF_8));
        }
    }

    /** Reads the request head; only CONNECT to one of the four hosts on port 443 is tunneled. */
    private void tunnel(Socket client) {
        try {
            StringBuilder head = new StringBuilder();
            while (head.length() < 8192 && head.indexOf("\r\n\r\n") < 0) {
                int b = client.getInputStream().read();
                if (b < 0) {
                    throw new EOFException("closed inside the request head");
                }
                head.append((char) b);
            }
            String[] first = head.toString().split("\r\n", 2)[0].split(" ");
            String target = first.length == 3 && first[0].equals("CONNECT") ? first[1].toLowerCase(Locale.ROOT) : "";
            OutputStream out = client.getOutputStream();
            if (!target.endsWith(":443") || !HOSTS.contains(target.substring(0, target.length() - 4))) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(US_ASCII));
                client.close();
                return;
            }
            Socket upstream = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort());
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(US_ASCII));
            AtomicInteger done = new AtomicInteger();
            daemon(() -> pipe(client, upstream, done)).start();
            daemon(() -> pipe(upstream, client, done)).start();
        } catch (IOException e) {
            closeQuietly(client);
        }
    }

    /** Copies one direction; both sockets close on an error or once both directions have ended. */
    private static void pipe(Socket from, Socket to, AtomicInteger done) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            done.set(1);
        }
        if (done.incrementAndGet() >= 2) {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"))
            .toLowerCase(Locale.ROOT).replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        Reply reply;
        try {
            reply = "GET".equals(exchange.getRequestMethod()) ? route(host, path) : null;
        } catch (Exception e) {
            reply = json(500, obj("error", "Internal Server Error", "message", String.valueOf(e)));
        }
        if (reply == null) {
            reply = json(404, obj("error", "Not Found", "path", path));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        exchange.sendResponseHeaders(reply.status(), reply.body().length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(reply.body());
        }
    }

    /** The reply for a GET, or null for 404. Routes by the Host header. */
    private Reply route(String host, String path) throws Exception {
        if (host.equals("api.mojang.com") && path.startsWith(PROFILE)) {
            String name = path.substring(PROFILE.length());
            return profiles.stream().filter(p -> p.name().equalsIgnoreCase(name)).findFirst()
                .map(p -> json(200, obj("id", p.id(), "name", p.name()))).orElse(null);
        }
        // Any query such as unsigned=false is ignored, and the reply always carries a signature.
        // Mojang's session server omits the signature unless unsigned=false is given.
        if (host.equals("sessionserver.mojang.com") && path.startsWith(SESSION)) {
            String id = path.substring(SESSION.length());
            Profile p = profiles.stream().filter(q -> q.id().equalsIgnoreCase(id)).findFirst().orElse(null);
            return p == null ? null : session(p);
        }
        // Only this one project and only GET are served, and query filters such as loaders or
        // game_versions are ignored. Each version lists one file with only a sha512 hash, whereas
        // Modrinth also gives sha1 and many more fields.
        if (host.equals("api.modrinth.com") && path.equals("/v2/project/fakepresence/version")) {
            return json(200, releases().stream().map(r -> obj("id", r.id(), "version_number", r.version(),
                "version_type", r.type(), "files", List.of(obj(
                    "url", "https://cdn.modrinth.com" + CDN + r.id() + "/" + r.fileName(),
                    "filename", r.fileName(), "primary", true, "size", r.bytes().length,
                    "hashes", obj("sha512", r.sha512()))))).toList());
        }
        if (host.equals("cdn.modrinth.com")) {
            return releases().stream().filter(r -> path.equals(CDN + r.id() + "/" + r.fileName())).findFirst()
                .map(r -> new Reply(200, "application/java-archive", r.bytes())).orElse(null);
        }
        return null;
    }

    /** Textures value built now and signed with SHA1withRSA by the stand-in's private key. */
    private Reply session(Profile p) throws Exception {
        Object textures = obj("timestamp", System.currentTimeMillis(), "profileId", p.id(),
            "profileName", p.name(), "textures", obj("SKIN", obj("url", p.skinUrl())));
        String value = Base64.getEncoder().encodeToString(GSON.toJson(textures).getBytes(UTF_8));
        // Mojang signs textures with its own key, so verifying this value against Mojang's public
        // key fails.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        signer.update(value.getBytes(UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        return json(200, obj("id", p.id(), "name", p.name(),
            "properties", List.of(obj("name", "textures", "value", value, "signature", signature))));
    }

    /**
     * The FakePresence-<version>.jar files in releasesDir, releases; those in its folders alpha/ and
     * beta/ are of that type. The id is the first 8 hex of the sha512.
     */
    private List<Release> releases() throws Exception {
        List<Release> releases = new ArrayList<>();
        if (releasesDir == null || !Files.isDirectory(releasesDir)) {
            return releases;
        }
        try (var files = Files.walk(releasesDir, 2)) {
            for (Path file : files.sorted().toList()) {
                Matcher m = JAR.matcher(file.getFileName().toString());
                String folder = releasesDir.relativize(file).getNameCount() == 1 ? "release" : file.getParent().getFileName().toString();
                if (m.matches() && Files.isRegularFile(file) && List.of("release", "alpha", "beta").contains(folder)) {
                    byte[] bytes = Files.readAllBytes(file);
                    String sha512 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(bytes));
                    // Modrinth's version ids are random base62 strings, not values derived from
                    // the file.
                    releases.add(new Release(m.group(1), folder, m.group(), sha512.substring(0, 8), sha512, bytes));
                }
            }
        }
        return releases;
    }

    /** profiles.txt: "Name id skinUrl" per line; lines starting with "#" are comments. */
    private static List<Profile> loadProfiles() throws IOException {
        try (InputStream in = Objects.requireNonNull(ApiStandIn.class.getResourceAsStream("/profiles.txt"),
                "profiles.txt is not on the class path")) {
            return new String(in.readAllBytes(), UTF_8).lines().map(String::trim)
                .filter(line -> !line.isEmpty() && !line.startsWith("#"))
                .map(line -> line.split("\\s+")).map(f -> new Profile(f[0], f[1], f[2])).toList();
        }
    }

    private static Reply json(int status, Object body) {
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(UTF_8));
    }

    /** Insertion-ordered JSON object from alternating keys and values. */
    private static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static Thread daemon(Runnable task) {
        Thread thread = new Thread(task, "api-stand-in");
        thread.setDaemon(true);
        return thread;
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // Nothing left to do.
        }
    }
}
