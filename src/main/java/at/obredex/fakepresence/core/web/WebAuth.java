/*
 * Handles web panel logins. createCode issues a short-lived one-use code, login trades it for a
 * random session token, and valid checks that token on later requests. Tokens are kept only as
 * SHA-256 hex hashes with their expiry, in memory and in the session file. save rewrites that file
 * on each change, and the constructor reads it back. Failed logins are rate-limited per caller key
 * and globally within a ten-minute window, and a blocked caller is refused before any code is
 * consumed.
 */
package at.obredex.fakepresence.core.web;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sitzungen für das Web-Panel: ein kurzer Code wird gegen ein zufälliges
 * Sitzungs-Token getauscht; gespeichert werden nur Hashes der Tokens.
 */
final class WebAuth {

    /**
     * 32 characters, with I, O, 0 and 1 left out. Eight draws make up a code, which is shown as
     * two blocks of four.
     */
    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    /**
     * Codes expire 600,000 ms, which is ten minutes, after creation.
     */
    private static final long CODE_TTL = 600_000;
    private static final long FAIL_WINDOW = 600_000; // Zeitfenster für Fehlversuche
    private static final int MAX_FAILS = 8;          // je Schlüssel
    /** Globale Bremse über alle Schlüssel hinweg. */
    private static final int MAX_GLOBAL_FAILS = 40;
    /**
     * Once five codes are open, the next createCode call drops all of them before adding its own.
     */
    private static final int MAX_CODES = 5;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Long> codes = new ConcurrentHashMap<>(); // code -> expiry
    private final Map<String, Long> sessions = new ConcurrentHashMap<>(); // token-hash -> expiry
    private final Map<String, List<Long>> fails = new ConcurrentHashMap<>(); // key -> Zeitpunkte der Fehlversuche
    /**
     * A plain list, so every access synchronizes on it. The per-key lists in fails are guarded the
     * same way.
     */
    private final List<Long> globalFails = new ArrayList<>();
    private final Path file;
    /** Wie viele Tage eine Anmeldung hält (konfigurierbar). */
    private volatile int sessionDays = 7;

    WebAuth(Path file) {
        this.file = file;
        load();
    }

    void setSessionDays(int days) {
        // Clamped to 1 through 365, so 0 becomes 1 and 1000 becomes 365.
        this.sessionDays = Math.max(1, Math.min(365, days));
    }

    int sessionDays() {
        return sessionDays;
    }

    long sessionSeconds() {
        // 7 days give 604,800 seconds. login multiplies this by 1000 to get the millisecond
        // expiry.
        return sessionDays * 86_400L;
    }

    String createCode() {
        // Running cleanup here prunes expired codes and sessions whenever a new code is requested.
        cleanup();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        String code = sb.toString();
        if (codes.size() >= MAX_CODES) {
            codes.clear(); // zu viele offene Codes: alle verwerfen
        }
        codes.put(code, System.currentTimeMillis() + CODE_TTL);
        // The code is stored without the hyphen, and login strips it again. So ABCD-EFGH and abcd
        // efgh both match ABCDEFGH.
        return code.substring(0, 4) + "-" + code.substring(4);
    }

    boolean isBlocked(String key) {
        long now = System.currentTimeMillis();
        // The global limit is checked first: 40 failures from any keys within the window block
        // everyone.
        synchronized (globalFails) {
            globalFails.removeIf(t -> t < now - FAIL_WINDOW);
            if (globalFails.size() >= MAX_GLOBAL_FAILS) {
                return true;
            }
        }
        List<Long> list = fails.get(key);
        if (list == null) {
            return false;
        }
        synchronized (list) {
            list.removeIf(t -> t < now - FAIL_WINDOW);
            // Old entries are pruned on every check, so a key is unblocked once fewer than 8 of
            // its failures fall within the last ten minutes.
            return list.size() >= MAX_FAILS;
        }
    }

    /** @return new session token or {@code null} */
    String login(String key, String rawCode) {
        if (isBlocked(key)) {
            return null;
        }
        String code = rawCode == null ? "" : rawCode.toUpperCase().replaceAll("[^A-Z0-9]", "");
        // remove makes each code one-use. Even an expired code is removed by this attempt.
        Long expiry = codes.remove(code);
        if (expiry == null || expiry < System.currentTimeMillis()) {
            // Every failure, whether the code is unknown or expired, is counted both for this key
            // and globally.
            List<Long> list = fails.computeIfAbsent(key, k -> new ArrayList<>());
            synchronized (list) {
                list.add(System.currentTimeMillis());
            }
            synchronized (globalFails) {
                globalFails.add(System.currentTimeMillis()); // global count
            }
            return null;
        }
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        // 32 random bytes encode to 43 URL-safe characters. The caller receives the raw token,
        // while only its hash is stored.
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        sessions.put(hash(token), System.currentTimeMillis() + sessionSeconds() * 1000L);
        save();
        return token;
    }

    boolean valid(String token) {
        if (token == null || token.isEmpty()) {
            return false;
        }
        Long expiry = sessions.get(hash(token));
        if (expiry == null) {
            return false;
        }
        if (expiry < System.currentTimeMillis()) {
            // An expired session is removed the first time it is seen, and the file is rewritten.
            sessions.remove(hash(token));
            save();
            return false;
        }
        return true;
    }

    void logout(String token) {
        if (token != null && sessions.remove(hash(token)) != null) {
            save();
        }
    }

    void logoutAll() {
        sessions.clear();
        save();
    }

    /**
     * Only createCode calls this. Apart from this pruning, valid removes expired sessions one at a
     * time.
     */
    private void cleanup() {
        long now = System.currentTimeMillis();
        codes.values().removeIf(expiry -> expiry < now);
        if (sessions.values().removeIf(expiry -> expiry < now)) {
            save();
        }
    }

    private static String hash(String token) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(token.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void load() {
        if (!Files.exists(file)) {
            return;
        }
        try {
            long now = System.currentTimeMillis();
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                // Each line holds a hash and an expiry separated by whitespace. The header line
                // that save writes has more than two parts, so it is skipped.
                String[] parts = line.trim().split("\\s+");
                if (parts.length != 2) {
                    continue;
                }
                long expiry = Long.parseLong(parts[1]);
                // Sessions that expired while the server was off are not loaded.
                if (expiry > now) {
                    sessions.put(parts[0], expiry);
                }
            }
        } catch (IOException | NumberFormatException ignored) {
        }
    }

    /**
     * synchronized keeps concurrent saves from writing the file at the same time. Each call
     * rewrites the whole file from the current map.
     */
    private synchronized void save() {
        List<String> lines = new ArrayList<>();
        lines.add("# FakePresence Web-Sitzungen (nur Hashes). Datei löschen = alle abmelden.");
        sessions.forEach((token, expiry) -> lines.add(token + " " + expiry));
        try {
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
    }
}
