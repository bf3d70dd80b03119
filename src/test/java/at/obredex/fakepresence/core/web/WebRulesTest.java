/*
 * Checks ConfigValidator and WebAuth. The validator test builds a valid config from the template
 * plus defaults, breaks one value per case and expects that exact message. The auth tests cover
 * single-use login codes, blocking a sender after wrong tries, the cap on open codes, and sessions
 * kept in a file as SHA-256 hashes with expiry times that a fresh WebAuth reads back.
 */
package at.obredex.fakepresence.core.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.obredex.fakepresence.core.ConfigWriter;
import at.obredex.fakepresence.core.MiniYaml;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ConfigValidator and WebAuth. */
class WebRulesTest {
    @Test
    @SuppressWarnings("unchecked")
    void validatorNamesTheFirstProblem() throws Exception {
        // Parsing the template and filling in defaults must give a config that validate accepts,
        // returning null.
        Map<String, Object> valid = ConfigWriter.withDefaults(MiniYaml.parse(ConfigWriter.template()).tree());
        assertNull(ConfigValidator.validate(valid));
        // Each key has the form "path=value". The messages are the validator's exact German texts.
        Map<String, String> problems = Map.of(
                "names=", "Namensliste fehlt.",
                "names=bad name", "Ungültiger Name: 'bad name' (max. 16 Zeichen, nur A-Z, 0-9, _).",
                "protection.commands=bad cmd", "Ungültiger Befehl im Schutz: 'bad cmd'.",
                "web.port=0", "web.port muss zwischen 1 und 65535 liegen.",
                "afk.chance-percent=ten", "afk.chance-percent muss eine Zahl sein.",
                "schedule.times=22-25", "Zeitplan: Stunden gehen von 0 bis 24.",
                "schedule.times=22-2", "Zeitplan: Anzahl 'x' ungültig (z.B. 6-10).",
                "ranks=heavy", "Rang 'vip': Gewicht muss eine Zahl sein.");
        for (Map.Entry<String, String> problem : problems.entrySet()) {
            // Every case edits its own deep copy, so one broken value never carries over into the
            // next case, whatever order Map.of iterates in.
            Map<String, Object> config = (Map<String, Object>) ConfigWriter.copy(valid);
            String[] change = problem.getKey().split("=", 2);
            String[] path = change[0].split("\\.");
            // A one-part path edits the top level; a two-part path edits that section.
            Map<String, Object> section = path.length == 1 ? config : (Map<String, Object>) config.get(path[0]);
            // An empty names value becomes null, and other list values become a one-item list. The
            // port is parsed to the int 0. Schedule times become a map from the range to a count,
            // "x" for 22-2. The whole ranks section becomes a vip rank weighing "heavy". Anything
            // else is put as the raw string, such as "ten".
            Object value = switch (change[0]) {
                case "names", "protection.commands" -> change[1].isEmpty() ? null : List.of(change[1]);
                case "web.port" -> Integer.parseInt(change[1]);
                case "schedule.times" -> Map.of(change[1], change[1].equals("22-2") ? "x" : "1");
                case "ranks" -> Map.of("vip", Map.of("weight", change[1]));
                default -> change[1];
            };
            section.put(path[path.length - 1], value);
            assertEquals(problem.getValue(), ConfigValidator.validate(config), problem.getKey());
        }
    }

    @Test
    void codesAreSingleUseAndWrongOnesBlockTheirSender(@TempDir Path dir) {
        WebAuth auth = new WebAuth(dir.resolve("sessions.txt"));
        String code = auth.createCode();
        // The code is accepted lower-cased and with spaces instead of dashes.
        String token = auth.login("10.0.0.1", code.toLowerCase().replace("-", " "));
        assertNotNull(token);
        assertTrue(auth.valid(token));
        // Using the same code a second time fails.
        assertNull(auth.login("10.0.0.1", code));

        String right = auth.createCode();
        for (int i = 0; i < 8; i++) {
            assertNull(auth.login("10.0.0.2", "WRONGCODE"));
        }
        assertTrue(auth.isBlocked("10.0.0.2"));
        assertNull(auth.login("10.0.0.2", right));
        // the refused code is still open for another sender
        assertNotNull(auth.login("10.0.0.3", right));

        // a sixth open code discards the five before it
        String first = auth.createCode();
        for (int i = 0; i < 5; i++) auth.createCode();
        assertNull(auth.login("10.0.0.4", first));
    }

    @Test
    void sessionsOutliveARestartUntilTheyExpireOrLogOut(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("sessions.txt");
        long now = System.currentTimeMillis();
        // Each line is a SHA-256 hash of a token, a space and an expiry in milliseconds: "old"
        // expired a second ago, "fresh" runs 60 seconds ahead.
        Files.write(file, List.of(sha256("old") + " " + (now - 1000), sha256("fresh") + " " + (now + 60_000)));
        WebAuth auth = new WebAuth(file);
        assertFalse(auth.valid("old"));
        assertTrue(auth.valid("fresh"));
        String token = auth.login("10.0.0.1", auth.createCode());
        // A new WebAuth on the same file accepts the token, so login must have written the session
        // to the file.
        assertTrue(new WebAuth(file).valid(token));
        auth.logoutAll();
        // logoutAll clears the file too, ending even the "fresh" session that was loaded from it.
        assertFalse(new WebAuth(file).valid(token) || new WebAuth(file).valid("fresh"));
    }

    private static String sha256(String token) throws Exception {
        // Lower-case hex of SHA-256 over the UTF-8 bytes, in the form the sessions file holds.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8)));
    }
}
