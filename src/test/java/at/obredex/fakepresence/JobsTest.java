/*
 * Runs one scenario per plug-in job against TestServer, which simulates a server platform chosen
 * by its constructor arguments: platform name, whether PacketEvents is present, and a config
 * override. Tests drive it through text commands such as join, quit, ping, as and complete. They
 * then assert on console output, each player's tab list entries, files in the data directory and,
 * for the web panel, real HTTP calls made through the nested Web client. Each test gets its own
 * temporary directory in run, and try-with-resources closes the server at the end.
 */
package at.obredex.fakepresence;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.obredex.fakepresence.core.FakePresence;
import at.obredex.fakepresence.core.Json;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.player.UserProfile;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoRemove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test per job, driven as a server drives the plug-in. */
class JobsTest {
    /**
     * Config override that fixes the fake count at exactly three.
     */
    private static final Map<String, Object> THREE = Map.of("tab-list", Map.of("min-online", 3, "max-online", 3));

    @TempDir
    Path run;

    @Test
    void j1StartWritesTheDefaultConfigAndStopRemovesAllFakes() throws Exception {
        // Folia with PacketEvents and no override, so the plug-in writes its default config.
        try (TestServer server = new TestServer(run, "folia", true, null)) {
            server.await("auf Folia (1.21.4-R0.1-SNAPSHOT) mit PacketEvents.");
            server.await("FakePresence gestartet");
            try (InputStream template = FakePresence.class.getResourceAsStream("/fakepresence-default-config.yml")) {
                // The written config.yml must match the bundled template byte for byte.
                assertArrayEquals(template.readAllBytes(), Files.readAllBytes(server.dataDir.resolve("config.yml")));
            }
            // Waits for skins to load before any player joins.
            server.await("neue Skin(s) geladen");
            server.run("join Steve");
            int count = server.fakeEntries("Steve").size();
            // Accepts any count from 3 to 7 under the default config.
            assertTrue(count >= 3 && count <= 7, "fakes: " + count);
            server.run("stop");
            // After stop, Steve's tab list holds only himself at 0 ms.
            assertEquals(List.of("Steve | 0 ms"), server.host.tabList("Steve"));
        }
    }

    @Test
    void j2FakesAppearInTheTabListWithRankAndTeam() throws Exception {
        try (TestServer server = new TestServer(run, Map.of("tab-list", Map.of("min-online", 3, "max-online", 3),
                "ranks", Map.of("staff", Map.of("prefix", "<red>[Team] ", "sort", "a", "weight", 1, "team", "staff"))))) {
            server.run("join Anna");
            for (String entry : server.fakeEntries("Anna")) {
                // Each entry must show the rank prefix, a gray name, a latency of 10 to 120 ms and
                // a per-fake team whose name starts with the sort key a.
                assertTrue(entry.matches("<red>\\[Team] </red><gray>\\w+ \\| (\\d\\d|1[01]\\d|120) ms \\| team a\\w+"), entry);
            }
            // with the scoreboard team in place the fakes join it instead of their own teams
            server.run("team staff");
            // Creating a scoreboard team named staff and reloading makes the fakes join that team.
            server.run("fakepresence reload");
            server.run("join Ben");
            List<String> ben = server.fakeEntries("Ben");
            assertEquals(3, ben.size());
            // A later joiner sees the same fakes as an earlier one.
            assertEquals(ben, server.fakeEntries("Anna"));
            ben.forEach(entry -> assertTrue(entry.contains("| team staff"), entry));
        }
    }

    @Test
    void j3FakesLeaveOverTimeWhenRealPlayersCome() throws Exception {
        // Spigot with PacketEvents, a fixed 5 s change interval and 1 s rejoin delay, and
        // hide-all-at 1, so a single real player makes every fake leave.
        try (TestServer server = new TestServer(run, "spigot", true, Map.of(
                "tab-list", Map.of("min-online", 2, "max-online", 2, "change-interval-min-seconds", 5,
                        "change-interval-max-seconds", 5, "rejoin-after-min-seconds", 1, "rejoin-after-max-seconds", 1,
                        "leave-message", "<red><name> ging"),
                "real-players", Map.of("hide-all-at", 1)))) {
            String fake = server.fakes().get(0);
            server.run("join Real");
            // Polls up to 100 times at 200 ms, so it waits at most 20 seconds for the fakes to
            // leave.
            for (int i = 0; i < 100 && !server.fakes().isEmpty(); i++) Thread.sleep(200);
            assertEquals(List.of(), server.fakeEntries("Real"));
            // Spigot gets the message as § codes, the console without them
            assertTrue(server.host.output().contains("[to Real] §r§x§f§f§5§5§5§5" + fake + " ging"));
            assertTrue(server.host.output().contains(fake + " ging"));
        }
    }

    @Test
    void j4ServerListPingCountsFakesOnEachPlatform() throws Exception {
        Map<String, Object> config = Map.of("tab-list", Map.of("min-online", 3, "max-online", 3),
                "server-list", Map.of("extra", 2, "max-players", 50));
        // Paper and Spigot each run in their own subdirectory, so their data directories stay
        // apart.
        for (String platform : List.of("paper", "spigot")) {
            try (TestServer server = new TestServer(run.resolve(platform), platform, true, config)) {
                server.run("join Steve");
                String ping = server.run("ping").get(0);
                // 1 real player, 3 fakes and 2 extra make 6 online out of the configured 50. The
                // sample lists Steve first, then every fake.
                assertTrue(ping.startsWith("Ping: 6/50 players, sample [Steve, "), ping);
                server.fakes().forEach(f -> assertTrue(ping.contains(f), ping));
            }
        }
        // plain Spigot without PacketEvents: only the maximum changes
        try (TestServer server = new TestServer(run.resolve("plain"), "spigot", false, config)) {
            server.run("join Steve");
            // Without PacketEvents only Steve is counted and sampled.
            assertEquals(List.of("Ping: 1/50 players, sample [Steve]"), server.run("ping"));
        }
    }

    @Test
    void j5PacketGuardKeepsFakesAndSendsPingScores() throws Exception {
        try (TestServer server = new TestServer(run, Map.of("tab-list", Map.of("min-online", 2, "max-online", 2)))) {
            server.run("join Steve");
            server.run("join Anna");
            String fake = server.fakes().get(0);
            // The UUID the plug-in uses for this fake, needed to address it in packets.
            UUID fakeId = FakePresence.uuidFor(fake);
            Player steve = Bukkit.getPlayerExact("Steve");
            List<String> before = server.host.tabList("Steve");
            // the server's own update would unlist the fake and clear its display name
            PacketEvents.getAPI().getPlayerManager().sendPacket(steve, new WrapperPlayServerPlayerInfoUpdate(
                    EnumSet.of(WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_LISTED,
                            WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_DISPLAY_NAME),
                    List.of(new WrapperPlayServerPlayerInfoUpdate.PlayerInfo(new UserProfile(fakeId, fake), false, 0,
                            GameMode.SURVIVAL, null, null))));
            // A remove packet naming both the fake and the real player Anna.
            PacketEvents.getAPI().getPlayerManager().sendPacket(steve, new WrapperPlayServerPlayerInfoRemove(
                    List.of(fakeId, Bukkit.getPlayerExact("Anna").getUniqueId())));
            // Expected tab list: the same as before except that Anna is gone. The fake survives
            // both packets, while the real player's removal goes through.
            assertEquals(before.stream().filter(l -> !l.startsWith("Anna ")).toList(), server.host.tabList("Steve"));

            // Showing the ping objective in the list gives every fake a score equal to the latency
            // in its entry.
            server.run("listobjective ping");
            for (String entry : server.fakeEntries("Steve")) {
                // Pulls the latency number out of the entry text.
                String latency = entry.replaceAll(".* \\| (\\d+) ms.*", "$1");
                assertTrue(entry.contains("| score " + latency), entry);
            }
            // a player who left is forgotten: back again, he gets no scores before an objective is shown
            server.run("quit Steve");
            // Collects the names of players sent an UPDATE_SCORE packet, starting from Steve's
            // rejoin.
            List<String> scored = new CopyOnWriteArrayList<>();
            PacketEvents.getAPI().getEventManager().registerListener(new PacketListenerAbstract(PacketListenerPriority.MONITOR) {
                @Override
                public void onPacketSend(PacketSendEvent event) {
                    if (event.getPacketType() == PacketType.Play.Server.UPDATE_SCORE) scored.add(event.getUser().getName());
                }
            });
            server.run("join Steve");
            // Steve rejoined and no objective has been shown since, so he has received no score
            // packets.
            assertFalse(scored.contains("Steve"), scored.toString());
            server.run("listobjective ping");
            assertTrue(scored.contains("Steve"));
            // Switching to a health objective shown as hearts and then reloading must leave no
            // score or hearts text on fake entries.
            server.run("listobjective health hearts");
            server.run("fakepresence reload");
            server.fakeEntries("Steve").forEach(entry -> assertFalse(entry.matches(".*(score|hearts).*"), entry));
        }
    }

    @Test
    void j6AdminCommandAndCompletion() throws Exception {
        try (TestServer server = new TestServer(run, THREE)) {
            // Steve joins as an operator and may use the admin command; Bob joins without it.
            server.run("join Steve op");
            server.run("join Bob");
            assertTrue(server.run("fakepresence").contains("FakePresence – Befehle:"));
            assertTrue(server.run("fakepresence count 4").get(0).startsWith("Ziel: 4 Fake-Spieler."));
            // The bounds are given in reverse order; the status below shows 20-30s, and likewise
            // rejoin 5 2 shows 2-5s.
            server.run("fakepresence interval 30 20");
            // count 4 sets both bounds, so the range reads 4-4.
            assertTrue(server.run("fakepresence rejoin 5 2").get(0).contains("| range 4-4 | interval 20-30s | rejoin 2-5s |"));
            String config = Files.readString(server.dataDir.resolve("config.yml"));
            for (String line : List.of("min-online: 4", "max-online: 4", "change-interval-min-seconds: 20",
                    "change-interval-max-seconds: 30", "rejoin-after-min-seconds: 2", "rejoin-after-max-seconds: 5")) {
                // Each value must sit on its own line, indented two spaces under its section.
                assertTrue(config.contains("  " + line + "\n"), line);
            }
            assertEquals(List.of("Hansi hinzugefügt."), server.run("fakepresence add Hansi vip"));
            // The debug line shows Hansi with rank vip and the rank's prefix in front of the name.
            assertTrue(server.run("fakepresence debug").stream().anyMatch(l -> l.startsWith("Hansi -> rank=vip display='[VIP] Hansi'")));
            assertEquals(List.of("Hansi entfernt."), server.run("fakepresence remove Hansi"));
            // Completions for re are rejoin, remove and reload, in that order.
            assertEquals(List.of("Completions: [rejoin, remove, reload]"), server.run("complete Steve fakepresence re"));
            // After remove, the completions are the names of the current fakes.
            assertEquals(List.of("Completions: " + server.fakes()), server.run("complete Steve fakepresence remove "));
            assertEquals(List.of("Completions: [vip]"), server.run("complete Steve fakepresence add Hansi v"));
            // Bob has no permission and gets no completions.
            assertEquals(List.of("Completions: []"), server.run("complete Bob fakepresence re"));
            assertTrue(server.run("as Bob /fakepresence status").get(0).contains("do not have permission"));
            assertTrue(server.run("as Steve /fakepresence ranks").get(0).startsWith("[to Steve] §r§x§a§a§a§a§a§a - "));
        }
    }

    @Test
    void j7ProtectedCommandsWithAFakeNameDoNotRun() throws Exception {
        try (TestServer server = new TestServer(run, THREE)) {
            server.run("join Steve");
            String fake = server.fakes().get(0);
            // A /msg to a fake is cancelled before it runs, and the sender gets the AFK reply
            // instead.
            assertEquals(List.of("[to Steve] <gray>" + fake + " ist gerade AFK."), server.run("as Steve /msg " + fake + " hi"));
            assertEquals(List.of("[to Steve] <gray>" + fake + " ist gerade AFK."),
                    server.run("as Steve /MINECRAFT:TELL " + fake.toLowerCase() + " hi"));
            // A target that is not a fake, and a command that is not protected, both reach the
            // server.
            assertEquals(List.of("Server ran /msg Nobody hi"), server.run("as Steve /msg Nobody hi"));
            assertEquals(List.of("Server ran /list " + fake), server.run("as Steve /list " + fake));
        }
    }

    @Test
    void j8ARealPlayerTakesAFakesName() throws Exception {
        try (TestServer server = new TestServer(run, Map.of("tab-list", Map.of("min-online", 3, "max-online", 3,
                "leave-message", "<red><name> ging")))) {
            server.run("join Steve");
            String fake = server.fakes().get(0);
            // A real player joins under a fake's name. That fake leaves, the tab list keeps two
            // fakes, and the name now shows at 0 ms as a real player.
            server.run("join " + fake);
            assertFalse(server.fakes().contains(fake));
            assertEquals(2, server.fakeEntries("Steve").size());
            assertTrue(server.host.tabList("Steve").contains(fake + " | 0 ms"));
            // The fake leaves without the leave message.
            assertTrue(server.host.output().stream().noneMatch(l -> l.contains("ging")));
        }
    }

    @Test
    void j9PlaceholdersAnswer() throws Exception {
        try (TestServer server = new TestServer(run, "spigot", true, Map.of("tab-list", Map.of("min-online", 3,
                "max-online", 3), "server-list", Map.of("extra", 2)))) {
            server.run("join Steve");
            String fake = server.fakes().get(0);
            // total 6 is 1 real player, 3 fakes and 2 extra. isfake ignores case, is false for a
            // real player, and an unknown placeholder is left as it is.
            assertEquals(List.of("6 1 3 true false %fakepresence_nothing%"), server.run("papi Steve %fakepresence_total% "
                    + "%fakepresence_real% %fakepresence_fakes% %fakepresence_isfake_" + fake.toUpperCase()
                    + "% %fakepresence_isfake_Steve% %fakepresence_nothing%"));
        }
    }

    @Test
    void j10FakesWearSkinsFromMojang() throws Exception {
        try (TestServer server = new TestServer(run, Map.of("tab-list", Map.of("min-online", 3, "max-online", 3),
                "skins", Map.of("enabled", true, "sources", List.of("Alex", "Nobody"))))) {
            // Nobody cannot be resolved, so only Alex is loaded.
            server.await("Skin für 'Nobody' nicht gefunden");
            server.await("1 neue Skin(s) geladen, 1 im Cache.");
            server.run("join Steve");
            List<String> entries = server.fakeEntries("Steve");
            assertEquals(3, entries.size());
            entries.forEach(entry -> assertTrue(entry.endsWith("| skin Alex"), entry));
            // The cache file is written with Alex as its first key.
            assertTrue(Files.readString(server.dataDir.resolve("skin-cache.yml")).startsWith("Alex:\n  value: "));
        }
    }

    @Test
    void j11NewerReleaseIsAnnouncedAndDownloaded() throws Exception {
        byte[] jar = "newer build".getBytes();
        Files.createDirectories(run.resolve("releases"));
        // A release jar with a higher version than the installed one, placed in the local releases
        // folder the test server serves updates from.
        Files.write(run.resolve("releases").resolve("FakePresence-9.0.0.jar"), jar);
        try (TestServer server = new TestServer(run, Map.of("updates", Map.of("check", true, "auto-download", true)))) {
            server.await("Update verfügbar: 9.0.0 (installiert: 1.7.0) – schon geladen");
            // the jar lands in the update folder under the plug-in file's own name
            assertArrayEquals(jar, Files.readAllBytes(run.resolve("plugins/update/classes")));
            server.run("join Admin op");
            server.run("join Bob");
            server.await("[to Admin] <gold>[FakePresence]</gold> <yellow>Update verfügbar: </yellow><white>9.0.0");
            // Only the operator gets the update notice; Bob gets no message at all.
            assertTrue(server.host.output().stream().noneMatch(l -> l.startsWith("[to Bob]")));
        }
    }

    @Test
    void j12WebPanelLoginStateAndChanges() throws Exception {
        int port;
        // Asks the OS for a free port, then closes the socket so the panel can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        try (TestServer server = new TestServer(run, Map.of("web", Map.of("enabled", true, "port", port)))) {
            List<String> reply = server.run("fakepresence web");
            assertTrue(reply.get(0).endsWith(":" + port + "/"), reply.get(0));
            // The second reply line carries the login code, which the regex cuts out.
            String code = reply.get(1).replaceAll("Login-Code: (\\S+) .*", "$1");
            Web web = new Web("http://localhost:" + port);
            // A wrong code is refused with 401 before the right one is tried.
            assertEquals(401, web.post("/api/login", Map.of("code", "AAAA-BBBB")).statusCode());
            HttpResponse<String> login = web.post("/api/login", Map.of("code", code));
            assertEquals(200, login.statusCode());
            // Keeps only name=value from Set-Cookie, the part a browser sends back.
            web.cookie = login.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];

            assertEquals(true, ((Map<?, ?>) Json.parse(web.get("/api/state").body())).get("running"));
            assertEquals(200, web.post("/api/add", Map.of("name", "Webby")).statusCode());
            assertTrue(server.fakes().contains("Webby"));
            assertEquals(200, web.post("/api/remove", Map.of("name", "Webby")).statusCode());
            assertFalse(server.fakes().contains("Webby"));

            @SuppressWarnings("unchecked")
            Map<String, Map<String, Object>> config = (Map<String, Map<String, Object>>) Json.parse(web.get("/api/config").body());
            config.get("tab-list").put("min-online", -1);
            HttpResponse<String> refused = web.post("/api/config", config);
            // A value of -1 fails validation, and the exact JSON error body is checked.
            assertEquals("{\"error\":\"tab-list.min-online muss zwischen 0 und 1000 liegen.\"}", refused.body());
            config.get("tab-list").put("min-online", 2);
            assertEquals(200, web.post("/api/config", config).statusCode());
            // The accepted tree is written to config.yml with the new value.
            assertTrue(Files.readString(server.dataDir.resolve("config.yml")).contains("\n  min-online: 2\n"));

            String backup = (String) ((List<?>) Json.parse(web.get("/api/backups").body())).get(0);
            assertEquals(200, web.post("/api/backups/restore", Map.of("name", backup)).statusCode());
            // Restoring the first listed backup brings min-online back to 3.
            assertTrue(Files.readString(server.dataDir.resolve("config.yml")).contains("\n  min-online: 3\n"));
            // the restore's own backup prunes the oldest of the kept backups, here the chosen one
            String current = Files.readString(server.dataDir.resolve("config.yml"));
            // Five more backups with min-online 1 to 5 are written next to the existing ones.
            for (int i = 1; i <= 5; i++) {
                Files.writeString(server.dataDir.resolve("backups/config-20260101-00000" + i + ".yml"),
                        current.replace("min-online: 3", "min-online: " + i));
            }
            assertEquals(200, web.post("/api/backups/restore", Map.of("name", "config-20260101-000001.yml")).statusCode());
            assertTrue(Files.readString(server.dataDir.resolve("config.yml")).contains("\n  min-online: 1\n"));

            assertEquals(200, web.post("/api/logout", Map.of()).statusCode());
            // After logout the old cookie no longer opens the API.
            assertEquals(401, web.get("/api/state").statusCode());
        }
    }

    /** A browser's calls to the panel, with its session cookie. */
    private static final class Web {
        private final HttpClient http = HttpClient.newHttpClient();
        private final String base;
        /**
         * Starts with an unrelated cookie, so requests carry a Cookie header but no session until
         * login replaces it.
         */
        private String cookie = "none=0";

        Web(String base) {
            this.base = base;
        }

        HttpResponse<String> get(String path) throws Exception {
            // Every GET sends the current cookie.
            return http.send(HttpRequest.newBuilder(URI.create(base + path)).header("Cookie", cookie).build(),
                    HttpResponse.BodyHandlers.ofString());
        }

        HttpResponse<String> post(String path, Object body) throws Exception {
            // The POST body is serialised with the panel's own Json writer.
            return http.send(HttpRequest.newBuilder(URI.create(base + path)).header("Cookie", cookie)
                    .POST(HttpRequest.BodyPublishers.ofString(Json.write(body))).build(), HttpResponse.BodyHandlers.ofString());
        }
    }
}
