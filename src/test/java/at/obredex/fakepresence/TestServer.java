package at.obredex.fakepresence;

import at.obredex.fakepresence.core.ConfigWriter;

import examplehost.ApiStandIn;
import examplehost.ExampleHost;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * The plug-in (target/classes) on the example host, loaded as a server loads it, with the
 * Mojang/Modrinth stand-in reached through the JVM's settings.
 */
final class TestServer implements AutoCloseable {
    /** Off unless a test sets them, so tests don't wait for skins, updates or a port. */
    private static final Map<String, Object> QUIET = Map.of(
            "web", Map.of("enabled", false), "updates", Map.of("check", false), "skins", Map.of("enabled", false));

    final ExampleHost host;
    final Path dataDir;
    private final ApiStandIn apis;

    /** config: values over the template (null = none, the plug-in writes its default config). */
    TestServer(Path run, String platform, boolean packetEvents, Map<String, Object> config) throws Exception {
        apis = ApiStandIn.start(Path.of("target", "stand-in"), run.resolve("releases"));
        apis.configureJvm();
        dataDir = run.resolve("plugins").resolve("FakePresence");
        if (config != null) {
            Map<String, Object> all = new LinkedHashMap<>(QUIET);
            all.putAll(config);
            java.nio.file.Files.createDirectories(dataDir);
            ConfigWriter.write(dataDir.resolve("config.yml"), all);
        }
        host = ExampleHost.start(Path.of("target", "classes"), run, platform, packetEvents, true,
                new PrintStream(PrintStream.nullOutputStream()));
    }

    TestServer(Path run, Map<String, Object> config) throws Exception {
        this(run, "paper", true, config);
    }

    /** Runs a console line; the lines printed until the next tick. */
    List<String> run(String line) throws Exception {
        return host.execute(line).get(20, TimeUnit.SECONDS);
    }

    /** Waits until a printed line contains the text, and returns it. */
    String await(String text) throws Exception {
        return awaitLine(line -> line.contains(text), text);
    }

    String awaitLine(Predicate<String> match, String what) throws Exception {
        for (int i = 0; i < 300; i++) {
            for (String line : host.output()) {
                if (match.test(line)) return line;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no line with " + what + " in " + host.output());
    }

    /** Names of the fakes online, from /fakepresence list. */
    List<String> fakes() throws Exception {
        String line = run("fakepresence list").stream().filter(l -> l.startsWith("Fake online")).findFirst().orElseThrow();
        String names = line.substring(line.indexOf(':') + 1).trim();
        return names.isEmpty() ? List.of() : List.of(names.split(", "));
    }

    /** Tab-list lines of a player's client that show a fake. */
    List<String> fakeEntries(String player) throws Exception {
        List<String> fakes = fakes();
        return host.tabList(player).stream().filter(l -> fakes.stream().anyMatch(f -> l.contains(f + " |"))).toList();
    }

    @Override
    public void close() throws Exception {
        if (host.isRunning()) run("stop");
        apis.close();
    }
}
