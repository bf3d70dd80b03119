/*
 * Checks three core rules through TestServer, starting each server in a fresh temporary directory
 * with a config override map: a schedule window that crosses midnight, the shrinking of the fake
 * range as real players join, and the exact replies of fakepresence subcommands to bad input. The
 * checks read the lines returned by server.run.
 */
package at.obredex.fakepresence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The core's rules that the jobs rest on: schedule, real players, command replies. */
class FakePresenceRulesTest {
    /**
     * JUnit gives each test a new empty directory.
     */
    @TempDir
    Path run;

    @Test
    void scheduleWindowWrapsPastMidnight() throws Exception {
        // a zone in which it is now one o'clock, inside "23-3" and outside "3-23"
        int offset = Math.floorMod(1 - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
        // Etc/GMT zone names carry the reversed sign, so an offset of +3 is written Etc/GMT-3, and
        // offset 0 is plain Etc/GMT.
        String zone = "Etc/GMT" + (offset == 0 ? "" : (offset > 0 ? "-" : "+") + Math.abs(offset));
        try (TestServer server = new TestServer(run, Map.of("schedule", Map.of("enabled", true, "timezone", zone,
                "times", Map.of("3-23", "6-6", "23-3", "4-2"))))) {
            String status = server.run("fakepresence status").get(0);
            // The 23-3 entry's value 4-2 is expected to show as range 2-4, with the window named.
            assertTrue(status.contains("| range 2-4 (Zeitplan 23-3 Uhr) |"), status);
        }
    }

    @Test
    void realPlayersTakeTheFakesPlaces() throws Exception {
        try (TestServer server = new TestServer(run, Map.of("tab-list", Map.of("min-online", 5, "max-online", 6),
                "real-players", Map.of("players-per-fake-removed", 2, "hide-all-at", 6)))) {
            for (String player : List.of("Ann", "Ben", "Cid")) server.run("join " + player);
            assertTrue(server.run("fakepresence status").get(0).contains("| range 4-5 |"));
            for (String player : List.of("Dan", "Eve")) server.run("join " + player);
            assertTrue(server.run("fakepresence status").get(0).contains("| range 3-4 |"));
            server.run("join Fay");
            assertTrue(server.run("fakepresence status").get(0).contains("| range 0-0 |"));
        }
    }

    @Test
    void commandsAnswerBadInputWithUsageOrError() throws Exception {
        try (TestServer server = new TestServer(run, Map.of())) {
            // A fake that is already online, for the duplicate-add case.
            String fake = server.fakes().get(0);
            // A real player whose name add must refuse.
            server.run("join Realo");
            Map<String, String> replies = Map.ofEntries(
                    Map.entry("count many", "Nutzung: /fakepresence count <anzahl>"),
                    Map.entry("range 5", "Nutzung: /fakepresence range <min> <max>"),
                    Map.entry("interval x 5", "Nutzung: /fakepresence interval <minSek> <maxSek>"),
                    Map.entry("add", "Nutzung: /fakepresence add <Name> [Rang]"),
                    Map.entry("add Bad-Name", "Ungültiger Name (max. 16 Zeichen, nur A-Z, 0-9, _)."),
                    Map.entry("add Hansi chef", "Rang 'chef' unbekannt."),
                    Map.entry("add " + fake, fake + " ist bereits online."),
                    Map.entry("add Realo", "Ein echter Spieler mit dem Namen Realo ist online."),
                    Map.entry("remove", "Nutzung: /fakepresence remove <Name>"),
                    Map.entry("remove Nobody", "Nobody ist nicht online."),
                    Map.entry("frobnicate", "Unbekannter Unterbefehl. /fakepresence help"),
                    Map.entry("web", "Web-Panel ist aus oder konnte nicht starten (web.enabled / Port prüfen)."));
            // Each subcommand must produce exactly the one listed line; the subcommand is the
            // assertion message.
            for (Map.Entry<String, String> reply : replies.entrySet()) {
                assertEquals(List.of(reply.getValue()), server.run("fakepresence " + reply.getKey()), reply.getKey());
            }
        }
    }
}
