package at.obredex.fakepresence.core;

import java.nio.file.Path;
import java.util.List;

/**
 * Die Server-Seite, die FakePresence voraussetzt. Jede Plattform liefert eine Adapter-Klasse, die diese
 * Schnittstelle implementiert – die Core-Logik dahinter ist plattformfrei. Sender sind opake {@code Object}s.
 */
public interface Host {

    // ── Umgebung ────────────────────────────────────────────────────────
    Path dataDir();

    /**
     * Plain log output through the platform.
     */
    void info(String message);

    void warn(String message);

    // ── Scheduler ───────────────────────────────────────────────────────
    /** Führt die Aufgabe asynchron aus. */
    void runAsync(Runnable task);

    /** Führt die Aufgabe synchron auf dem Server aus. */
    void runSync(Runnable task);

    // ── Spielerzahl & Tab-Liste ─────────────────────────────────────────
    boolean isRealPlayerOnline(String name);

    /**
     * Counts only real players, not fake ones.
     */
    int realPlayerCount();

    /**
     * The viewer is an opaque platform object, passed through unchanged.
     */
    void tabAdd(Object viewer, List<FakePlayer> players);

    /**
     * Sends updated entries for players already listed, for example after a latency or status
     * change.
     */
    void tabRefresh(List<FakePlayer> players);

    void tabRemove(List<FakePlayer> players);

    // ── Scoreboard-Teams ────────────────────────────────────────────────
    boolean teamExists(String teamName);

    void teamJoin(String teamName, String player);

    void teamLeave(String teamName, String player);

    // ── Chat & Admin-Aktionen ───────────────────────────────────────────
    /** Nachricht an alle verbundenen Spieler. */
    void broadcast(List<MiniText.Segment> segments);

    /** Admin-Rechte auf der Plattform prüfen. Standard: {@code false}. */
    default boolean isAdmin(Object sender) {
        // Unless a platform overrides this, no sender counts as an admin.
        return false;
    }

    // ── Admin-Rückmeldung ───────────────────────────────────────────────
    /** Nachricht an einen Sender. Standard: keine Ausgabe. */
    default void send(Object admin, List<MiniText.Segment> segments) {
    }

    /** Nachricht an alle online Admins. Standard: keine Ausgabe. */
    default void notifyAdmins(List<MiniText.Segment> segments) {
    }

    // ── Auto-Update ─────────────────────────────────────────────────────
    /** Update-Kanal oder {@code null} (Standard). */
    default String updateLoader() {
        // Null means no update channel is offered.
        return null;
    }

    /** Minecraft-Version des Servers. Standard: leer. */
    default String minecraftVersion() {
        return "";
    }

    /** Ziel für ein geladenes Update-Jar. Standard: {@code <dataDir>/update/}. */
    default Path updateTarget(String fileName) {
        // The default path lies under dataDir, so an override of dataDir moves it too.
        return dataDir().resolve("update").resolve(fileName);
    }

    /** {@code true}, wenn neu heruntergeladene Updates erst nach einem Neustart installiert werden. */
    default boolean updateInstallsOnRestart() {
        return false;
    }

    // ── Identifikation ──────────────────────────────────────────────────
    String platformName();
}
