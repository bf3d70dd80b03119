/*
 * Covers three rule sets: weighted rank choice from a parsed ranks section, generated names
 * checked against FakePresence.VALID_NAME, and UpdateChecker's version handling. The update test
 * runs against ApiStandIn, which serves jar files from a temporary releases folder and is reached
 * through the JVM settings set by configureJvm.
 */
package at.obredex.fakepresence.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examplehost.ApiStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Ranks, generated names and the update check. */
class RulesTest {
    @Test
    void ranksArePickedByWeight() {
        Ranks ranks = new Ranks();
        // Weights 0 and -3 are never drawn, so with only one positive weight all 100 draws must
        // give "chosen".
        ranks.load(MiniYaml.parse(List.of("ranks:", "  never:", "    weight: 0", "  negative:", "    weight: -3",
                "  chosen:", "    weight: 2", "    team: staff")));
        for (int i = 0; i < 100; i++) {
            assertEquals("chosen", ranks.random().id());
        }
        // byId ignores case: "CHOSEN" finds the rank loaded as "chosen".
        assertEquals("chosen", ranks.byId("CHOSEN").id());
        // Only ranks that set a team add to teamNames.
        assertEquals(List.of("staff"), ranks.teamNames());
        ranks.load(MiniYaml.parse(List.of("ranks:", "  never:", "    weight: 0")));
        // load replaces the earlier ranks. When no rank has a positive weight, random gives null
        // instead of a rank.
        assertNull(ranks.random());
    }

    @Test
    void generatedNamesAreValidUniqueAndRepeatable() {
        // Calling again with the same arguments gives the same list.
        List<String> names = NameGenerator.generate(60, 7, Set.of("LukasCraft"));
        assertEquals(names, NameGenerator.generate(60, 7, Set.of("LukasCraft")));
        // The set starts with the taken name lower-cased, so a generated name that differs from
        // LukasCraft or another name only by case fails the add below.
        Set<String> seen = new HashSet<>(Set.of("lukascraft"));
        for (String name : names) {
            // Each name must match VALID_NAME and be at least 3 characters long.
            assertTrue(FakePresence.VALID_NAME.matcher(name).matches() && name.length() >= 3, name);
            assertTrue(seen.add(name.toLowerCase(Locale.ROOT)), name);
        }
    }

    @Test
    void versionsCompareByTheirBase() {
        // base cuts off a "+build7" suffix. A "-beta" version gives null, and so does a version
        // with five parts.
        assertEquals("1.4.2", UpdateChecker.base("1.4.2+build7"));
        assertNull(UpdateChecker.base("1.4.2-beta"));
        assertNull(UpdateChecker.base("1.2.3.4.5"));
        // Parts compare as numbers, so 10 > 9 gives 1. Missing parts count as zero, so "1.2"
        // equals "1.2.0".
        assertEquals(1, UpdateChecker.compare("1.10", "1.9"));
        assertEquals(0, UpdateChecker.compare("1.2", "1.2.0"));
        assertEquals(-1, UpdateChecker.compare("1.2", "1.2.1"));
    }

    @Test
    void updateCheckOffersOnlyNewerReleasesAndChecksTheDownload(@TempDir Path dir) throws Exception {
        Path releases = dir.resolve("releases");
        // The folder holds a jar of the current version at the top and a 2.0.0 jar under beta. The
        // first check shows that neither is offered.
        Files.createDirectories(releases.resolve("beta"));
        Files.writeString(releases.resolve("FakePresence-1.7.0.jar"), "same");
        Files.writeString(releases.resolve("beta").resolve("FakePresence-2.0.0.jar"), "beta");
        Path target = dir.resolve("update").resolve("FakePresence.jar");
        try (ApiStandIn apis = ApiStandIn.start(Path.of("target", "stand-in"), releases)) {
            apis.configureJvm();
            // The arguments are the running version, the platform, the game version, a function
            // giving the download target and whether to download.
            UpdateChecker.Result none = UpdateChecker.check("1.7.0", "paper", "1.21.4", f -> target, true);
            assertFalse(none.available());
            // Having nothing newer is not an error: the result is not available and its error is
            // null.
            assertNull(none.error());

            Files.writeString(releases.resolve("FakePresence-1.8.0.jar"), "newer");
            UpdateChecker.Result shown = UpdateChecker.check("1.7.0", "paper", "1.21.4", f -> target, false);
            assertEquals("1.8.0", shown.latest());
            assertEquals("FakePresence-1.8.0.jar", shown.file());
            // With download off, latest and file are filled in but nothing is written at the
            // target.
            assertFalse(shown.downloaded() || Files.exists(target));

            // a stale jar at the target is replaced by the checked download
            Files.createDirectories(target.getParent());
            Files.writeString(target, "stale");
            UpdateChecker.Result loaded = UpdateChecker.check("1.7.0", "paper", "1.21.4", f -> target, true);
            assertTrue(loaded.downloaded() && loaded.pageUrl().startsWith(UpdateChecker.MODRINTH + "/version/"));
            assertArrayEquals("newer".getBytes(), Files.readAllBytes(target));
        }
    }
}
