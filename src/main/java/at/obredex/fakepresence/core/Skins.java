/*
 * Keeps skin texture value and signature pairs keyed by lower-cased player name, stored in
 * skin-cache.yml in the host's data directory and filled from the public Mojang profile and
 * session APIs. fetchMissing records which names are active. When some of them lack a cached skin,
 * it hands one task to host.runAsync that fetches them one by one, saves the cache and then,
 * unless closed, passes onDone to host.runSync. random picks from cached skins whose name is
 * active. The skins map is guarded by synchronizing on itself, while active, fetching and closed
 * are volatile fields shared with that task.
 */
package at.obredex.fakepresence.core;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Skins {

    /** Eine gecachte Skin-Signatur (value + signature aus der Mojang-Profilantwort). */
    public record Skin(String source, String value, String signature) {
    }

    /**
     * ID takes the 32-hex-digit id from the profile reply; VALUE and SIG take the first value and
     * signature strings from the session reply.
     */
    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*\"([0-9a-fA-F]{32})\"");
    private static final Pattern VALUE = Pattern.compile("\"value\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern SIG = Pattern.compile("\"signature\"\\s*:\\s*\"([^\"]+)\"");

    private final Host host;
    private final Path cacheFile;
    /**
     * Insertion-ordered, so saveCache writes entries in the order they were loaded or fetched.
     */
    private final Map<String, Skin> skins = new LinkedHashMap<>();
    private final HttpClient http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .build();

    /**
     * Replaced as a whole and never modified; an empty set means random uses every cached skin.
     */
    private volatile Set<String> active = Set.of();
    /**
     * While set, later calls start no second task: they run onDone at once, and their missing
     * names wait for a later call.
     */
    private volatile boolean fetching;
    private volatile boolean closed;

    /**
     * The cache is read here, before any fetch can add entries.
     */
    Skins(Host host) {
        this.host = host;
        this.cacheFile = host.dataDir().resolve("skin-cache.yml");
        loadCache();
    }

    void close() {
        closed = true;
    }

    /**
     * Holt Mojang-Skin-Signaturen für alle noch nicht gecachten aktiven Sim-Namen asynchron;
     * {@code onDone} läuft danach über {@code host.runSync}, oder sofort, wenn nichts zu laden ist.
     */
    void fetchMissing(List<String> names, Runnable onDone) {
        Set<String> nextActive = new HashSet<>();
        List<String> missing = new ArrayList<>();
        synchronized (skins) {
            // A null name becomes '' and is skipped without a warning; other names failing
            // VALID_NAME are reported and skipped.
            for (String name : names) {
                String norm = name == null ? "" : name.trim();
                if (!FakePresence.VALID_NAME.matcher(norm).matches()) {
                    if (!norm.isEmpty()) {
                        host.warn("Ungültiger Skin-Name übersprungen: '" + norm + "'");
                    }
                    continue;
                }
                String key = norm.toLowerCase(Locale.ROOT);
                nextActive.add(key);
                // Names already cached only join the active set; the rest are queued once each.
                if (!skins.containsKey(key) && !missing.contains(norm)) {
                    missing.add(norm);
                }
            }
        }
        // The active set changes even when nothing needs fetching.
        active = Set.copyOf(nextActive);

        if (missing.isEmpty() || fetching) {
            onDone.run();
            return;
        }
        fetching = true;
        host.runAsync(() -> {
            int added = 0;
            try {
                for (String name : missing) {
                    // Checked before each name; returning here still runs the finally block, which
                    // withholds onDone once closed.
                    if (closed) {
                        return;
                    }
                    try {
                        Skin skin = fetch(name);
                        if (skin != null) {
                            synchronized (skins) {
                                skins.put(name.toLowerCase(Locale.ROOT), skin);
                            }
                            added++;
                        } else {
                            host.warn("Skin für '" + name + "' nicht gefunden (Name existiert nicht?).");
                        }
                        // The wait follows every request that did not throw, found or not, so five
                        // names that all get replies take at least six seconds.
                        Thread.sleep(1200); // Pause zwischen zwei Abrufen
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                        return;
                    } catch (Exception e) {
                        // Any other failure is logged, and the loop moves to the next name,
                        // skipping the wait.
                        host.warn("Skin-Abruf für '" + name + "' fehlgeschlagen: " + e.getMessage());
                    }
                }
                if (added > 0) {
                    saveCache();
                }
                host.info(added + " neue Skin(s) geladen, " + size() + " im Cache.");
            } finally {
                // Reset in finally so an early return or an error never blocks later fetches.
                fetching = false;
                if (!closed) {
                    host.runSync(onDone);
                }
            }
        });
    }

    /** Zufälliger Skin unter den aktiven Sims, null wenn keiner vorhanden ist. */
    Skin random() {
        // Read once so the whole filter uses one consistent set.
        Set<String> activeNow = active;
        List<Skin> pool = new ArrayList<>();
        synchronized (skins) {
            for (Map.Entry<String, Skin> entry : skins.entrySet()) {
                if (activeNow.isEmpty() || activeNow.contains(entry.getKey())) {
                    pool.add(entry.getValue());
                }
            }
        }
        if (pool.isEmpty()) {
            return null;
        }
        return pool.get(ThreadLocalRandom.current().nextInt(pool.size()));
    }

    int size() {
        synchronized (skins) {
            return skins.size();
        }
    }

    /**
     * Makes two requests, name to id and then id to signed textures; any non-200 reply or missing
     * field yields null. source keeps the name as requested.
     */
    private Skin fetch(String name) throws IOException, InterruptedException {
        String profileJson = get("https://api.mojang.com/users/profiles/minecraft/" + name);
        if (profileJson == null) {
            return null;
        }
        Matcher idMatch = ID.matcher(profileJson);
        if (!idMatch.find()) {
            return null;
        }
        String sessionJson = get("https://sessionserver.mojang.com/session/minecraft/profile/"
            + idMatch.group(1) + "?unsigned=false");
        if (sessionJson == null) {
            return null;
        }
        Matcher value = VALUE.matcher(sessionJson);
        Matcher sig = SIG.matcher(sessionJson);
        return (value.find() && sig.find()) ? new Skin(name, value.group(1), sig.group(1)) : null;
    }

    /** GET-Anfrage; liefert den Body bei Status 200, sonst null. */
    private String get(String url) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
            .GET()
            .timeout(Duration.ofSeconds(10))
            .header("User-Agent", "FakePresence")
            .build();
        // Network errors and timeouts reach the caller as IOException; the client connect timeout
        // and the request timeout are both 10 seconds.
        HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
        return response.statusCode() == 200 ? response.body() : null;
    }

    private void loadCache() {
        if (!Files.exists(cacheFile)) {
            return;
        }
        try {
            MiniYaml cache = MiniYaml.load(cacheFile);
            synchronized (skins) {
                // Each top-level key is a name; entries lacking value or signature are dropped,
                // and the key as written becomes source.
                for (String name : cache.keys("")) {
                    String value = cache.getString(name + ".value", null);
                    String signature = cache.getString(name + ".signature", null);
                    if (value != null && signature != null) {
                        skins.put(name.toLowerCase(Locale.ROOT), new Skin(name, value, signature));
                    }
                }
            }
        } catch (IOException e) {
            host.warn("skin-cache.yml konnte nicht gelesen werden: " + e.getMessage());
        }
    }

    private void saveCache() {
        List<String> lines = new ArrayList<>();
        synchronized (skins) {
            // Writes the same two-field block per name that loadCache reads back, replacing the
            // whole file.
            for (Skin skin : skins.values()) {
                // Name in der ursprünglichen Schreibweise als Schlüssel
                lines.add(skin.source() + ":");
                lines.add("  value: " + skin.value());
                lines.add("  signature: " + skin.signature());
            }
        }
        try {
            Files.write(cacheFile, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            host.warn("skin-cache.yml konnte nicht gespeichert werden: " + e.getMessage());
        }
    }
}
