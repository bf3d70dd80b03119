/*
 * Asks the Modrinth version API for releases that match one loader and game version, picks the
 * highest plain version number, and reports whether it is newer than the installed one. check
 * drives the whole process: it builds one HttpClient, passes it to fetch for the jar download, and
 * turns every outcome, including thrown exceptions, into a Result instead of propagating it. base
 * and compare define the version ordering, used both to pick the newest release and for the final
 * comparison. A download goes to a temp file next to the caller's target and replaces the target
 * only after the SHA-512 from the API matches.
 */
package at.obredex.fakepresence.core;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Checks Modrinth for a newer release and, optionally, downloads the matching
 * jar to the path the caller chooses.
 */
final class UpdateChecker {

    /**
     * Public project pages. Within this class only MODRINTH is used, as the base of the version
     * page link in results.
     */
    static final String MODRINTH = "https://modrinth.com/plugin/fakepresence";
    static final String CF_PLUGIN = "https://www.curseforge.com/minecraft/bukkit-plugins/fakepresence-plugin";
    static final String CF_MOD = "https://www.curseforge.com/minecraft/mc-mods/fakepresence";

    private static final String API =
            "https://api.modrinth.com/v2/project/fakepresence/version";
    /**
     * Accepted jar names are the prefix, then 1 to 60 letters, digits, dots, plus signs,
     * underscores or hyphens, then .jar. No slash or backslash can appear, so the name cannot add
     * directories to the target path.
     */
    private static final Pattern SAFE_FILE = Pattern.compile("FakePresence-[0-9A-Za-z.+_-]{1,60}\\.jar");
    /**
     * This is 10 MiB, or 10,485,760 bytes. It is checked against the size the API declares and
     * again against the bytes actually read.
     */
    private static final long MAX_SIZE = 10 * 1024 * 1024;

    /**
     * latest is null when no newer release was found or the check failed. error is non-null only
     * on failure, and downloaded is true only when fetch returned no error.
     */
    record Result(String latest, String pageUrl, String file, boolean downloaded, String error) {
        boolean available() {
            return latest != null;
        }
    }

    private UpdateChecker() {}

    static Result check(String current, String loader, String gameVersion,
                        Function<String, Path> targetFor, boolean download) {
        try {
            HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10))
                    .followRedirects(HttpClient.Redirect.NORMAL).build();
            // Modrinth takes JSON arrays as filter values. For loader paper, the loaders parameter
            // becomes %5B%22paper%22%5D after URL encoding.
            String query = "?loaders=" + enc("[\"" + loader + "\"]")
                    + "&game_versions=" + enc("[\"" + gameVersion + "\"]");
            HttpResponse<String> response = http.send(get(API + query), HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                return new Result(null, null, null, false, "Modrinth antwortet mit " + response.statusCode());
            }

            Map<String, Object> newest = null;
            String newestNumber = null;
            // A body that is not a JSON array throws here and ends up in the catch below as an
            // error result.
            for (Object item : (List<?>) Json.parse(response.body())) {
                if (!(item instanceof Map<?, ?> version)) {
                    continue;
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> entry = (Map<String, Object>) version;
                // Entries whose version_type is not release are skipped, so beta or alpha builds
                // are never offered.
                if (!"release".equals(entry.get("version_type"))) {
                    continue;
                }
                String number = base(String.valueOf(entry.get("version_number")));
                // Keeps the highest base version. With equal numbers the earlier entry stays, and
                // entries that base rejects, such as 2.0-beta, are ignored.
                if (number != null && (newestNumber == null || compare(number, newestNumber) > 0)) {
                    newestNumber = number;
                    newest = entry;
                }
            }

            String installed = base(current);
            // An installed version that base cannot parse also yields an empty result, so no
            // update is reported. For installed 1.4 and newest 1.4.0, compare returns 0 and
            // nothing is offered.
            if (newest == null || installed == null || compare(newestNumber, installed) <= 0) {
                return new Result(null, null, null, false, null);
            }
            String pageUrl = MODRINTH + "/version/" + newest.get("id");
            Map<String, Object> file = primaryFile(newest);
            if (file == null) {
                return new Result(newestNumber, pageUrl, null, false, null);
            }
            String fileName = String.valueOf(file.get("filename"));
            // Without a download, the file name is reported without the SAFE_FILE test. That test
            // matters only once the name becomes part of a path.
            if (!download) {
                return new Result(newestNumber, pageUrl, fileName, false, null);
            }
            if (!SAFE_FILE.matcher(fileName).matches()) {
                return new Result(newestNumber, pageUrl, null, false, "Unerwarteter Dateiname");
            }
            // targetFor must return a path that has a parent directory, because fetch creates that
            // directory and puts its temp file there.
            Path target = targetFor.apply(fileName);
            String error = fetch(http, file, fileName, target);
            return new Result(newestNumber, pageUrl, fileName, error == null, error);
        } catch (Exception e) {
            return new Result(null, null, null, false, e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /** @return null on success, otherwise an error message */
    private static String fetch(HttpClient http, Map<String, Object> file, String fileName,
                                Path target) throws Exception {
        // Only follow HTTPS to Modrinth's CDN (and only one safe file name).
        String url = String.valueOf(file.get("url"));
        URI uri = URI.create(url);
        if (!"https".equals(uri.getScheme()) || !"cdn.modrinth.com".equals(uri.getHost())) {
            return "Unerwartete Download-Adresse";
        }
        if (!SAFE_FILE.matcher(fileName).matches()) {
            return "Unerwarteter Dateiname";
        }
        // The hash must be exactly 128 lowercase hex characters. A missing hashes map gives an
        // empty string and a missing sha512 gives the text null, and both fail the test.
        String sha512 = file.get("hashes") instanceof Map<?, ?> hashes
                ? String.valueOf(hashes.get("sha512")).toLowerCase(Locale.ROOT) : "";
        if (!sha512.matches("[0-9a-f]{128}")) {
            return "Keine Prüfsumme von Modrinth";
        }
        // The declared size is only a first filter. A missing or non-numeric size passes, and the
        // limit is enforced again on the bytes read.
        if (file.get("size") instanceof Number size && size.longValue() > MAX_SIZE) {
            return "Datei zu groß";
        }

        Files.createDirectories(target.getParent());
        // If the target already has the expected hash, nothing is downloaded and the call counts
        // as a success.
        if (Files.isRegularFile(target) && sha512.equals(sha512(target))) {
            return null; // already installed
        }
        // The temp file sits in the target's directory so the final move stays on the same file
        // system. The finally block removes it when a check fails or an exception is thrown.
        Path tmp = Files.createTempFile(target.getParent(), "fp-update", ".part");
        try {
            HttpResponse<InputStream> response = http.send(get(url),
                    HttpResponse.BodyHandlers.ofInputStream());
            if (response.statusCode() != 200) {
                response.body().close();
                return "Download: HTTP " + response.statusCode();
            }
            try (var in = response.body()) {
                // Reading one byte past the limit tells a file of exactly 10 MiB apart from a
                // larger one, without buffering the whole of an oversized body.
                byte[] bytes = in.readNBytes((int) MAX_SIZE + 1);
                if (bytes.length > MAX_SIZE) {
                    return "Datei zu groß";
                }
                Files.write(tmp, bytes);
            }
            // The hash is taken over the written temp file. On a mismatch the target stays
            // untouched and finally deletes the temp file.
            if (!sha512.equals(sha512(tmp))) {
                return "Prüfsumme stimmt nicht – Datei verworfen";
            }
            // After a successful move the temp path no longer exists, so deleteIfExists in finally
            // does nothing.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            return null;
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> primaryFile(Map<String, Object> version) {
        // Returns the first file flagged primary, else the first list element if it is a map, else
        // null. An absent or empty files list gives null.
        if (!(version.get("files") instanceof List<?> files) || files.isEmpty()) {
            return null;
        }
        for (Object item : files) {
            if (item instanceof Map<?, ?> file && Boolean.TRUE.equals(file.get("primary"))) {
                return (Map<String, Object>) file;
            }
        }
        return files.get(0) instanceof Map<?, ?> file ? (Map<String, Object>) file : null;
    }

    private static String sha512(Path file) throws Exception {
        return HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-512").digest(Files.readAllBytes(file)));
    }

    /**
     * Each request gets a 30-second overall timeout on top of the client's 10-second connect
     * timeout, plus a fixed User-Agent.
     */
    private static HttpRequest get(String url) {
        return HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30))
                .header("User-Agent", "FakePresence-update-check (modrinth.com/plugin/fakepresence)")
                .GET().build();
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** Strips a "+..." build suffix; null unless the rest is a plain dotted version of up to four numbers. */
    static String base(String version) {
        if (version == null) {
            return null;
        }
        // For 1.4.2+build7, the part before the first plus is 1.4.2, which passes. Both 1.4.2-beta
        // and 1.2.3.4.5 give null.
        String base = version.split("\\+", 2)[0].trim();
        return base.matches("\\d+(\\.\\d+){0,3}") ? base : null;
    }

    /** 1 if a > b, 0 if equal, -1 if a < b. */
    static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        // Missing parts count as zero. Comparing 1.2 with 1.2.1 reaches index 2 with 0 against 1
        // and returns a negative value, while 1.2 and 1.2.0 compare as equal.
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int xi = i < x.length ? Integer.parseInt(x[i]) : 0;
            int yi = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (xi != yi) {
                return Integer.compare(xi, yi);
            }
        }
        return 0;
    }
}
