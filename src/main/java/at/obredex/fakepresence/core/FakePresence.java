/*
 * Keeps a roster of simulated players on a game server and drives it from the host's
 * once-per-second tick. Names come from config.yml, optionally extended by a generator, and a
 * random walk between a minimum and maximum (or a time-of-day schedule slot, lowered as real
 * players join) decides when one fake joins or leaves. All mutation runs on the server thread
 * through reload, tickSecond, command and onJoin. Each change to the online map ends in
 * updateSnapshot, which publishes immutable copies for other threads such as the web panel and the
 * command guard. Apart from the update check, ticking does nothing until reload has parsed the
 * config and populate has filled the roster, possibly after an asynchronous skin fetch guarded by
 * a generation counter. Tab list, scoreboard teams, broadcasts and admin notices all go through
 * Host, while the web panel gets a state map, config editing with rotating backups and
 * update-check results.
 */
package at.obredex.fakepresence.core;

import at.obredex.fakepresence.core.web.WebPanel;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Loader-neutraler Kern von FakePresence. Verwaltet einen Pool scheinbar
 * echter Spieler: Namen, Ränge, Skins, Zeitpläne mit Zeitzone,
 * Sitzungen, Latenz, zufällige AFK-Markierung, Join/Leave-Nachrichten,
 * Befehlsschutz für Fake-Spieler-Namen und ein Web-Panel.
 *
 * <p>Wird nur über {@link Host} aus dem echten Server gespeist. Zustandsänderungen
 * laufen im Server-Thread ({@link #tickSecond()}, {@link #command(String)},
 * {@link #onJoin}); andere Threads lesen nur den unveränderlichen {@link #snapshot}.
 */
public final class FakePresence {

    /** Zuletzt von {@link #start(Host)} gebaute Instanz – null nach {@link #stop()}. */
    private static volatile FakePresence instance;

    /**
     * Returns the instance from the last start, or null once stop has run, so callers on other
     * threads must handle null.
     */
    public static FakePresence get() { return instance; }

    // --- Infrastruktur ---
    private final Host host;
    /**
     * Resolved once from the host's data directory; reload, saveRuntime, backups and restores all
     * read and write this same path.
     */
    private final Path configFile;
    /**
     * Rank definitions, reloaded from cfg in loadConfig before any fake is created.
     */
    private final Ranks ranks = new Ranks();
    private final Skins skins;
    /**
     * Stopped only by the static stop, not by reload, so the panel keeps serving across reloads
     * and is just reconfigured.
     */
    private final WebPanel web;
    /**
     * Replaced on reload and after saveRuntime; create and populate also read skins.enabled from
     * it live.
     */
    private MiniYaml cfg;

    // --- Aus config.yml geladen ---
    private final List<String> namePool = new ArrayList<>();

    /** Unveränderlicher Blick auf {@link #namePool} für andere Threads (Web). */
    private volatile List<String> namePoolView = List.of();

    // --- Dynamischer Zustand (nur Server-Thread) ---
    private final Map<String, FakePlayer> online = new LinkedHashMap<>();
    /**
     * Keyed like online by the lowercase name; holds the epoch milliseconds at which a fake's
     * session ends, and is filled only while sessions are enabled (sessionMax > 0).
     */
    private final Map<String, Long> leaveAt = new HashMap<>();
    /**
     * Per-fake epoch-millisecond due time for the next latency change; a missing entry means
     * jitterLatency has not visited that fake yet.
     */
    private final Map<String, Long> nextPing = new HashMap<>();
    /**
     * Same scheme as nextPing, for the next AFK roll.
     */
    private final Map<String, Long> nextAfk = new HashMap<>();
    /**
     * Recent join, leave, removed, afk and back events for the web panel, newest first and capped
     * at 40 entries by log.
     */
    private final ArrayDeque<Map<String, Object>> activity = new ArrayDeque<>();

    /** Fake-Spieler über einen Reload hinweg übernehmen. */
    private List<FakePlayer> carryOver = List.of();
    /** Leave-Zeiten über einen Reload hinweg übernehmen. */
    private Map<String, Long> carryLeave = Map.of();

    /** Unveränderlicher Snapshot für andere Threads. Nur der Server-Thread schreibt. */
    private volatile List<FakePlayer> snapshot = List.of();
    /**
     * Built together with snapshot in updateSnapshot from the same copy, so both describe one
     * roster; lets the host resolve a fake by its UUID.
     */
    private volatile Map<UUID, FakePlayer> snapshotByUuid = Map.of();

    /** Einstellungen für die Server-Liste (getrennt von der Tab-Liste). */
    private volatile ListSettings listSettings = new ListSettings(false, 0, 0, false);

    /** Befehlsschutz-Einstellungen. */
    private volatile Protection protection = new Protection(false, Set.of(), "");

    /**
     * running is decided by reload from the pool and the two feature switches; populated becomes
     * true only at the end of populate and false in shutdown, so ticks skip the roster while a
     * skin fetch is still pending.
     */
    private boolean running, populated;
    /** Tab-Listen-Ergänzung aktiv (tab-list.enabled && Namenspool nicht leer). */
    private boolean tabEnabled, latencyJitter, scheduleEnabled;

    /** Ping-Anzeige über den Tab-Listen-Score. */
    private volatile boolean pingScore = true;

    // --- Update-Prüfung ---
    /** Version dieses Builds. */
    public static final String VERSION = "1.7.0";
    /**
     * The previous values are compared in loadConfig to decide whether a reload should bring the
     * next update check forward.
     */
    private boolean updatesCheck, updatesDownload;
    /**
     * Epoch milliseconds of the next update check; 0 until the first config load schedules one.
     */
    private long nextUpdateCheck;
    /** Letztes Prüfergebnis – für Admin-Hinweise und das Web-Panel. */
    private volatile UpdateChecker.Result update;
    /** Zuletzt gemeldete Fehlermeldung – derselbe Fehler wird nicht wiederholt geloggt. */
    private String lastUpdateError;

    /** Erhöht bei jedem Reload: veraltete Skin-Nachladevorgänge verwerfen sich selbst. */
    private int generation;

    // --- Live-Einstellungen (config.yml; per /count,/range &c. überschreibbar) ---
    private int minOnline, maxOnline, intervalMin, intervalMax;
    /**
     * Latency bounds are in the unit shown as ping; rejoin and interval bounds are seconds,
     * session bounds minutes.
     */
    private int latencyMin, latencyMax, rejoinMin, rejoinMax, sessionMin, sessionMax;
    /** Echte Spieler drücken das Ziel. 0 = aus. */
    private int realPerFake, hideAllAt;
    /** Zufällige AFK-Markierung. */
    private boolean afkEnabled;
    /**
     * Target share of AFK fakes in percent, clamped to 0..90 in loadConfig.
     */
    private int afkPercent;
    /**
     * Set as the fake's status while it is marked AFK; an empty status marks it as back.
     */
    private String afkSuffix = "";
    /** Wie viele Namen davon vom Generator angehängt wurden (für status). */
    private int generatedNames;
    /** Offenes Ausgleichs-Delta ({@code /fakepresence count}) – schrittweise auf 0 gefahren. */
    private int pendingDelta;
    /**
     * Counts ticks up to 5 to trigger the periodic team and tab-list resync.
     */
    private int resyncCounter;

    // --- Join/Leave-Nachrichten ---
    private String joinMsg = "", leaveMsg = "";

    // --- Ablauf / Zeitplan ---
    private long nextChangeAt;
    /**
     * Zone used to read the current hour for schedule slots; falls back to the server default on
     * an empty or unknown id.
     */
    private ZoneId zone = ZoneId.systemDefault();
    /**
     * Checked in list order by activeSlot, so when windows overlap the first one listed wins.
     */
    private final List<Slot> slots = new ArrayList<>();
    /**
     * Team ids already warned about as missing; cleared on every config load so a reload warns
     * again.
     */
    private final Set<String> warnedTeams = new HashSet<>();

    /** Einstellungen für die Server-Liste, unabhängig von der Tab-Liste. */
    public record ListSettings(boolean enabled, int extra, int maxPlayers, boolean showNames) {
    }

    /** Ein Zeitplan-Fenster (Stunden in der konfigurierten Zeitzone; Ende exklusiv, wrap über Mitternacht). */
    private record Slot(int from, int to, int min, int max, String label) {
        /**
         * With from <= to the window runs from from inclusive to to exclusive, e.g. 18-23 covers
         * hours 18 through 22; otherwise it wraps, e.g. 22-2 covers 22, 23, 0 and 1. A window with
         * from == to matches no hour.
         */
        boolean matches(int hour) {
            return from <= to ? hour >= from && hour < to : hour >= from || hour < to;
        }
    }

    /**
     * Command names are stored lowercase without a leading slash; the reply's <name> placeholder
     * is filled with the fake's name.
     */
    private record Protection(boolean enabled, Set<String> commands, String reply) {
    }

    /** Erlaubte Spielernamen: max. 16 Zeichen, nur A-Z, 0-9 und _. */
    static final Pattern VALID_NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");
    /**
     * Matches exactly the file names backupConfig produces, config- plus an eight-digit date and a
     * six-digit time; no other name, and so no path separator, is accepted.
     */
    private static final Pattern BACKUP_NAME = Pattern.compile("config-\\d{8}-\\d{6}\\.yml");
    /**
     * Schedule key such as "18-23", each hour one or two digits, spaces around the dash allowed.
     */
    private static final Pattern SLOT_KEY = Pattern.compile("\\s*(\\d{1,2})\\s*-\\s*(\\d{1,2})\\s*");
    /**
     * Schedule value: a single count such as "8" or a range such as "6-10".
     */
    private static final Pattern SLOT_VAL = Pattern.compile("\\s*(\\d+)\\s*(?:-\\s*(\\d+))?\\s*");

    /**
     * Only start builds instances; the skin store and the web panel share the host, and the panel
     * gets a back reference to read state and apply edits.
     */
    private FakePresence(Host host) {
        this.host = host;
        this.configFile = host.dataDir().resolve("config.yml");
        this.skins = new Skins(host);
        this.web = new WebPanel(host, this);
    }

    public Host host() { return host; }

    // ------------------------------------------------------------------
    // Lebenszyklus
    // ------------------------------------------------------------------

    public static void start(Host host) {
        // Stops any previous instance first, so at most one core keeps ticking, serving the panel
        // and holding skins.
        stop();
        try {
            // A failure here is only logged; reading the config then falls back to an empty
            // document.
            Files.createDirectories(host.dataDir());
        } catch (IOException e) {
            host.warn("Konfigurationsordner konnte nicht angelegt werden: " + e);
        }
        FakePresence fp = new FakePresence(host);
        // Published before reload, so get and the instance check in onUpdateResult already see
        // this core while it loads.
        instance = fp;
        fp.reload();
        host.info("FakePresence gestartet – " + fp.namePool.size() + " Namen im Pool.");
    }

    public static void stop() {
        // Cleared before shutting down, so an update result arriving later fails the instance
        // check and is dropped.
        FakePresence fp = instance;
        instance = null;
        if (fp != null) {
            fp.skins.close();
            fp.web.stop();
            // Takes the fakes out of their teams and the tab list before the reference is gone.
            fp.shutdown();
        }
    }

    /** Lädt die Config neu und übernimmt den aktuellen Bestand. */
    public void reload() {
        // Copied before shutdown because shutdown clears online and leaveAt; populate later
        // consumes and clears these copies.
        carryOver = new ArrayList<>(online.values());
        carryLeave = new HashMap<>(leaveAt);
        shutdown();
        // Writes the bundled default only when no config.yml exists, so user edits are never
        // overwritten here.
        writeDefaultConfig();
        try {
            cfg = MiniYaml.load(configFile);
        } catch (IOException e) {
            host.warn("config.yml konnte nicht gelesen werden: " + e);
            // An unreadable file yields an empty document, so every setting takes its default and,
            // without names, the core stays inactive.
            cfg = MiniYaml.parse(List.of());
        }
        loadConfig();
        // The web panel is reconfigured even when the core ends up inactive, so it stays usable
        // for fixing the config.
        web.configure(cfg);

        boolean wantStatus = cfg.getBoolean("server-list.enabled", true);
        // Needs at least one valid name and either the tab-list or the server-list feature.
        running = !namePool.isEmpty() && (tabEnabled || wantStatus);
        if (!running) return;

        // The callback captures this generation; if a later reload or shutdown bumps the counter
        // before the fetch completes, it does nothing.
        int gen = ++generation;
        List<String> mojangSources = cfg.getStringList("skins.sources");
        if (tabEnabled && cfg.getBoolean("skins.enabled", true) && !mojangSources.isEmpty()) {
            // Skins are fetched only when fakes show in the tab list, skins are on and sources are
            // configured; populate then runs from the fetch's completion callback instead of right
            // away.
            skins.fetchMissing(mojangSources, () -> {
                // Veralteter Aufruf (zwischenzeitlich neu geladen)? → verwerfen.
                if (gen == generation && running) populate();
            });
        } else {
            populate();
        }
    }

    private void shutdown() {
        // A skin callback still in flight now sees a different generation and skips populate.
        generation++; // noch laufende Skin-Nachladevorgänge verwerfen
        populated = false;
        // Online fakes leave their rank teams and the tab list; the snapshot is emptied before the
        // host call so readers no longer see them.
        if (!online.isEmpty()) {
            List<FakePlayer> gone = new ArrayList<>(online.values());
            for (FakePlayer f : gone) leaveTeam(f);
            online.clear();
            updateSnapshot();
            host.tabRemove(gone);
        }
        // The maps are cleared in any case, including per-fake timers left over from earlier runs.
        online.clear();
        leaveAt.clear();
        nextPing.clear();
        nextAfk.clear();
        updateSnapshot();
    }

    private void writeDefaultConfig() {
        if (Files.exists(configFile)) return;
        // The default is a classpath resource; if it is absent nothing is written.
        try (InputStream in = FakePresence.class.getResourceAsStream("/fakepresence-default-config.yml")) {
            if (in != null) Files.write(configFile, in.readAllBytes());
        } catch (IOException e) {
            host.warn("Standard-Config konnte nicht geschrieben werden: " + e);
        }
    }

    private void loadConfig() {
        // Rebuilds every setting from cfg; runs only from reload, before populate.
        namePool.clear();
        Set<String> seen = new HashSet<>();
        // Ungültige Namen werden beim Laden übersprungen, doppelte (ohne Groß/Klein) ignoriert.
        for (String raw : cfg.getStringList("names")) {
            String name = raw.trim();
            if (!VALID_NAME.matcher(name).matches()) {
                host.warn("Ungültiger Name in config.yml übersprungen: '" + raw +
                        "' (max. 16 Zeichen, nur A-Z, 0-9, _).");
                continue;
            }
            // Keeps the first spelling of each name, e.g. "Steve" followed by "steve" keeps only
            // "Steve".
            if (seen.add(name.toLowerCase(Locale.ROOT))) namePool.add(name);
        }
        // Optional generierte Namen anhängen.
        generatedNames = 0;
        if (cfg.getBoolean("name-generator.enabled", false)) {
            // The count is clamped to 0..500 and the set of lowercase names already taken is
            // passed along; the returned names are appended after the configured ones.
            List<String> g = NameGenerator.generate(
                    clamp(cfg.getInt("name-generator.count", 40), 0, 500),
                    cfg.getInt("name-generator.seed", 1), seen);
            namePool.addAll(g);
            generatedNames = g.size();
        }
        // Published as an immutable copy for suggest, which reads it without touching namePool.
        namePoolView = List.copyOf(namePool);
        ranks.load(cfg);
        warnedTeams.clear();
        // Runs after the ranks are loaded, so the team names of the new config are cleaned.
        cleanupTeams();

        // With an empty pool the tab list stays off even when the config enables it.
        tabEnabled = cfg.getBoolean("tab-list.enabled", true) && !namePool.isEmpty();
        int pool = namePool.size();
        // Bounds are clamped to the pool size, e.g. with 5 names a min-online of 3 and max-online
        // of 7 become 3..5; the maximum is never below the minimum.
        minOnline = clamp(cfg.getInt("tab-list.min-online", 3), 0, pool);
        maxOnline = clamp(cfg.getInt("tab-list.max-online", 7), minOnline, pool);
        // Intervals are at least 5 seconds and rejoin delays at least 1 second; a configured
        // maximum below its minimum is raised to it.
        intervalMin = Math.max(5, cfg.getInt("tab-list.change-interval-min-seconds", 90));
        intervalMax = Math.max(intervalMin, cfg.getInt("tab-list.change-interval-max-seconds", 400));
        rejoinMin = Math.max(1, cfg.getInt("tab-list.rejoin-after-min-seconds", 10));
        rejoinMax = Math.max(rejoinMin, cfg.getInt("tab-list.rejoin-after-max-seconds", 60));
        // A session maximum of 0 turns timed sessions off; every session check tests sessionMax >
        // 0.
        sessionMin = Math.max(0, cfg.getInt("tab-list.session-min-minutes", 0));
        sessionMax = Math.max(sessionMin, cfg.getInt("tab-list.session-max-minutes", 0));
        latencyMin = Math.max(0, cfg.getInt("tab-list.latency-min", 20));
        latencyMax = Math.max(latencyMin, cfg.getInt("tab-list.latency-max", 120));
        latencyJitter = cfg.getBoolean("tab-list.latency-jitter", true);
        pingScore = cfg.getBoolean("tab-list.ping-score", true);

        // The next check moves to 15 seconds from now when checks were just turned on, when none
        // has been scheduled yet, or when auto-download was just turned on; otherwise the running
        // six-hour rhythm is kept.
        boolean updWas = updatesCheck, updDlWas = updatesDownload;
        updatesCheck = cfg.getBoolean("updates.check", true);
        updatesDownload = cfg.getBoolean("updates.auto-download", false);
        // Erste Prüfung 15 s nach dem Start bzw. nach dem Einschalten; danach alle
        // 6 Stunden (tickSecond).
        if (updatesCheck && (!updWas || nextUpdateCheck == 0
                || (updatesDownload && !updDlWas)))
            nextUpdateCheck = System.currentTimeMillis() + 15_000;
        // Negative values become 0, which reduceForReal treats as off.
        realPerFake = Math.max(0, cfg.getInt("real-players.players-per-fake-removed", 0));
        hideAllAt = Math.max(0, cfg.getInt("real-players.hide-all-at", 0));
        afkEnabled = cfg.getBoolean("afk.enabled", false);
        afkPercent = clamp(cfg.getInt("afk.chance-percent", 20), 0, 90);
        afkSuffix = cfg.getString("afk.suffix", " <gray>[AFK]");
        joinMsg = cfg.getString("tab-list.join-message", "");
        leaveMsg = cfg.getString("tab-list.leave-message", "");

        // Zeitplan laden.
        slots.clear();
        scheduleEnabled = cfg.getBoolean("schedule.enabled", false);
        // Parsed with ZoneId.of; any exception, such as an unknown region, falls back to the
        // server's zone.
        String tz = cfg.getString("schedule.timezone", "").trim();
        try {
            zone = tz.isEmpty() ? ZoneId.systemDefault() : ZoneId.of(tz);
        } catch (Exception e) {
            host.warn("Unbekannte Zeitzone '" + tz + "' – benutze Serverzeit.");
            zone = ZoneId.systemDefault();
        }
        // Each key under schedule.times is one window; a malformed key or value is warned about
        // and skipped.
        for (String key : cfg.keys("schedule.times")) {
            Matcher k = SLOT_KEY.matcher(key);
            Matcher v = SLOT_VAL.matcher(cfg.getString("schedule.times." + key, ""));
            if (!k.matches() || !v.matches()) {
                host.warn("Zeitplan-Eintrag ungültig: '" + key + "' (Format: \"18-23\": \"6-10\")");
                continue;
            }
            // Hours wrap modulo 24 and an end of 24 means midnight, e.g. "18-24" becomes from 18
            // to 0, which the wrap rule in Slot reads as hours 18 through 23.
            int from = Integer.parseInt(k.group(1)) % 24;
            int toRaw = Integer.parseInt(k.group(2));
            int to = toRaw == 24 ? 0 : toRaw % 24;
            int a = Integer.parseInt(v.group(1));
            int b = v.group(2) == null ? a : Integer.parseInt(v.group(2));
            // Reversed bounds are swapped and both are clamped to the pool, e.g. "10-6" with 8
            // names gives min 6 and max 8.
            int lo = clamp(Math.min(a, b), 0, pool);
            int hi = clamp(Math.max(a, b), lo, pool);
            slots.add(new Slot(from, to, lo, hi, key.trim()));
        }

        // Befehlsschutz laden. Befehle kleingeschrieben und ohne führenden Schrägstrich.
        Set<String> cmds = new HashSet<>();
        for (String raw : cfg.getStringList("protection.commands")) {
            // An entry like " /MSG " becomes "msg", the same form guardCommand reduces a typed
            // command to.
            String c = raw.trim().toLowerCase(Locale.ROOT);
            if (c.startsWith("/")) c = c.substring(1);
            if (!c.isEmpty()) cmds.add(c);
        }
        protection = new Protection(cfg.getBoolean("protection.enabled", true),
                Set.copyOf(cmds), cfg.getString("protection.reply", "<gray><name> ist gerade AFK."));

        // Built even when the tab list is off; negative extra or max-players values become 0.
        listSettings = new ListSettings(
                cfg.getBoolean("server-list.enabled", true),
                Math.max(0, cfg.getInt("server-list.extra", 0)),
                Math.max(0, cfg.getInt("server-list.max-players", 0)),
                cfg.getBoolean("server-list.show-names", true));
    }

    /**
     * Übernimmt Fakes aus dem vorherigen Bestand samt Rang, Skin, Latenz und
     * AFK-Status sowie ihrer Leave-Zeit (bei aktiven Sitzungen) und füllt dann
     * zufällig bis zum Ziel auf. Namen, die nicht mehr im Pool sind oder von
     * echten Spielern belegt werden, entfallen.
     */
    private void populate() {
        // Lowercase pool names, used to drop carried fakes whose names left the config.
        Set<String> poolKeys = new HashSet<>();
        for (String n : namePool) poolKeys.add(key(n));
        for (FakePlayer old : carryOver) {
            if (!poolKeys.contains(key(old.name()))) continue;
            // A carried name is skipped when a real player now uses it or it was already re-added
            // earlier in this loop.
            if (host.isRealPlayerOnline(old.name()) || find(old.name()) != null) continue;
            // The rank is looked up again by id in the reloaded ranks; one that no longer exists
            // is replaced by a random rank.
            Ranks.Rank rank = old.rank() == null ? null : ranks.byId(old.rank().id());
            if (rank == null) rank = ranks.random();
            FakePlayer f = create(old.name(), rank);
            // Bisherigen Skin übernehmen, sofern Skins aktiv sind.
            Skins.Skin skin = cfg.getBoolean("skins.enabled", true)
                    ? (old.skin() != null ? old.skin() : f.skin()) : null;
            f = new FakePlayer(f.name(), f.uuid(),
                    clamp(old.latency(), latencyMin, latencyMax), skin,
                    rank, f.teamName(), f.ownTeam(), afkEnabled && old.afk() ? afkSuffix : "");
            // Added without announcement or per-player tab update; one bulk tab add follows after
            // the loop.
            add(f, false, false);
            Long until = carryLeave.get(key(old.name()));
            // With sessions on, add has just drawn a new leave time; the carried one replaces it
            // so the session ends when it would have before.
            if (until != null && sessionMax > 0) leaveAt.put(key(old.name()), until);
        }
        carryOver = List.of();
        carryLeave = Map.of();
        // The target is drawn once between the effective bounds, e.g. 3..7 might give 5; carried
        // fakes already count toward it, and the loop stops early once no free name is left.
        int target = rnd(effectiveMin(), effectiveMax());
        while (online.size() < target && addRandom(false, false)) {
            // verbleibende zufällige Ergänzung bis zum Ziel
        }
        // A null receiver sends all fakes to every player in one call.
        if (tabEnabled && !online.isEmpty()) host.tabAdd(null, new ArrayList<>(online.values()));
        // The first regular change comes one full interval after population.
        scheduleNext();
        populated = true;
    }

    /** Der für die lokale Stunde geltende Zeitplan-Slot (null = keiner greift → min/max). */
    private Slot activeSlot() {
        // Null when the schedule is off, has no slots, or no slot covers the current hour in the
        // configured zone.
        if (!scheduleEnabled || slots.isEmpty()) return null;
        int hour = ZonedDateTime.now(zone).getHour();
        for (Slot s : slots) if (s.matches(hour)) return s;
        return null;
    }

    private int effectiveMin() {
        Slot s = activeSlot();
        // While a slot applies its bounds replace min/max, and both then pass through the
        // real-player reduction.
        return reduceForReal(s != null ? s.min : minOnline);
    }

    private int effectiveMax() {
        Slot s = activeSlot();
        return reduceForReal(s != null ? s.max : maxOnline);
    }

    /** Zielwert-Effekt: echte Spieler ersetzen Fakes. */
    private int reduceForReal(int base) {
        // E.g. base 7, players-per-fake-removed 3 and 8 real players give 7 - 8/3 = 5; with
        // hide-all-at 10 and 12 real players the result is 0. Integer division means fewer real
        // players than realPerFake lower nothing.
        if (realPerFake <= 0 && hideAllAt <= 0) return base;
        int real = host.realPlayerCount();
        if (hideAllAt > 0 && real >= hideAllAt) return 0;
        int v = base;
        if (realPerFake > 0) v -= real / realPerFake; // darf unter min fallen
        return Math.max(0, v);
    }

    // ------------------------------------------------------------------
    // Sekunden-Tick (Server-Thread)
    // ------------------------------------------------------------------
    public void tickSecond() {
        // The update check is timed before the running check, so it also happens while the core is
        // inactive.
        long now = System.currentTimeMillis();
        if (updatesCheck && now >= nextUpdateCheck) { // egal ob aktiv
            nextUpdateCheck = now + 6L * 3_600_000L;  // alle 6 Stunden
            checkForUpdate();
        }
        if (!running || !populated) return;
        // Latency and AFK run every tick, each fake having its own due time, independent of
        // nextChangeAt.
        if (latencyJitter) jitterLatency(now);
        if (afkEnabled) updateAfk(now);
        // Every fifth tick all fakes are put into their rank teams again and the full tab list is
        // refreshed, restoring anything changed on the server in between.
        if (++resyncCounter >= 5) { // Teams und Tab-Liste regelmäßig neu abgleichen
            resyncCounter = 0;
            for (FakePlayer f : online.values()) joinTeam(f);
            if (tabEnabled && !online.isEmpty()) host.tabRefresh(new ArrayList<>(online.values()));
        }
        // Joins and leaves below happen at most once per nextChangeAt; each branch sets the next
        // time.
        if (now < nextChangeAt) return;

        // A delta set by count or range overrides the normal logic: one fake joins or leaves every
        // 3 to 10 seconds until it reaches 0, e.g. +2 takes two steps.
        if (pendingDelta > 0) {            // explizites Ziel, pro Schritt ein Fake
            if (addRandom(true, true)) pendingDelta--;
            else pendingDelta = 0;         // jeder Name belegt – nicht erzwingen
            nextChangeAt = now + rnd(3, 10) * 1000L;
            return;
        }
        if (pendingDelta < 0) {
            removeOne(true);
            pendingDelta++;
            nextChangeAt = now + rnd(3, 10) * 1000L;
            return;
        }

        // canAdd needs both room below the maximum and at least one free name.
        int min = effectiveMin(), max = effectiveMax(), count = online.size();
        boolean canAdd = count < max && !freeNames().isEmpty();
        FakePlayer overdue = expiredSession(now);
        // Branch order: an expired session first, then filling below min, trimming above max, then
        // the random walk.
        if (overdue != null) {
            remove(overdue, true);
            nextChangeAt = now + rnd(rejoinMin, rejoinMax) * 1000L;
        } else if (count < min && canAdd) {
            addRandom(true, true);
            nextChangeAt = now + rnd(rejoinMin, rejoinMax) * 1000L;
        } else if (count > max) {        // Bereich verkleinert / Zeitplan enger
            removeOne(true);
            nextChangeAt = now + rnd(rejoinMin, rejoinMax) * 1000L;
        } else if (count > 0 && (count >= max || (count > min && (!canAdd || ThreadLocalRandom.current().nextBoolean())))) {
            removeOne(true);
            nextChangeAt = now + rnd(rejoinMin, rejoinMax) * 1000L;
        } else if (canAdd) {
            // Joins wait a full interval, while the leaves above use the shorter rejoin delay, so
            // a departure is soon followed by the next decision.
            addRandom(true, true);
            scheduleNext();
        } else {
            scheduleNext(); // nichts zu tun – nächsten Zeitpunkt planen
        }
    }

    private void scheduleNext() {
        // Seconds are drawn inclusively, e.g. an interval of 90..400 waits between 90 and 400
        // seconds.
        nextChangeAt = System.currentTimeMillis() + rnd(intervalMin, intervalMax) * 1000L;
    }

    private FakePlayer expiredSession(long now) {
        // Returns the first fake in join order whose leave time has passed, so at most one session
        // ends per tick.
        if (sessionMax <= 0) return null;
        for (FakePlayer f : online.values()) {
            Long at = leaveAt.get(key(f.name()));
            if (at != null && at <= now) return f;
        }
        return null;
    }

    private void jitterLatency(long now) {
        boolean changed = false;
        // Iterates over a copy because online.put replaces records during the loop.
        for (FakePlayer old : new ArrayList<>(online.values())) {
            String k = key(old.name());
            Long due = nextPing.get(k);
            if (due != null && due > now) continue;
            // The next change for this fake is 60 to 180 seconds away; the first visit only sets
            // this time.
            nextPing.put(k, now + rnd(60, 180) * 1000L);
            if (due == null) continue; // erster Tick nur als Stichtag setzen
            // Moves the latency by up to about 20 percent either way, e.g. 100 becomes a value
            // from 80 to 120, then clamps it into latencyMin..latencyMax.
            int ping = old.latency() + (int) Math.round(old.latency()
                    * ThreadLocalRandom.current().nextDouble(-0.2, 0.2));
            ping = clamp(ping, latencyMin, latencyMax);
            if (ping != old.latency()) {
                online.put(k, old.withLatency(ping));
                changed = true;
            }
        }
        if (changed) updateSnapshot();
    }

    /**
     * Zufällige AFK-Markierungen. afk.chance-percent ist der angestrebte Anteil
     * AFK-Fakes: Pro Prüfung (je Fake alle 60–240 s) endet AFK mit fester Chance,
     * die Einschalt-Chance wird daraus passend zum Zielanteil berechnet.
     */
    private void updateAfk(long now) {
        boolean changed = false;
        // With a fixed off chance per check, turnOn = r * off / (1 - r) makes the long-run AFK
        // share equal r, because fakes going AFK, (1 - r) * turnOn, balance those returning, r *
        // off; for 20 percent that is 0.2 * 0.35 / 0.8 = 0.0875.
        double offChance = 0.35;
        double ratio = afkPercent / 100.0;
        double turnOn = ratio >= 1.0 ? 1.0 : Math.min(1.0, ratio * offChance / (1 - ratio));
        // A copy again, since online.put swaps records during the loop.
        for (FakePlayer old : new ArrayList<>(online.values())) {
            String k = key(old.name());
            Long due = nextAfk.get(k);
            if (due != null && due > now) continue;
            // The next roll for this fake is 60 to 240 seconds away; the first visit only
            // schedules.
            nextAfk.put(k, now + rnd(60, 240) * 1000L);
            if (due == null) continue;
            double roll = ThreadLocalRandom.current().nextDouble();
            // One roll per due fake: an AFK fake comes back below offChance, a non-AFK one goes
            // AFK below turnOn; both changes are logged for the activity feed.
            if (old.afk() && roll < offChance) { online.put(k, old.withStatus("")); log("back", old.name()); changed = true; }
            else if (!old.afk() && roll < turnOn) { online.put(k, old.withStatus(afkSuffix)); log("afk", old.name()); changed = true; }
        }
        if (changed) updateSnapshot();
    }

    // ------------------------------------------------------------------
    // Ereignis-Haken (Server-Thread)
    // ------------------------------------------------------------------
    public void onJoin(Object player, String name) {
        // Admins auf ein verfügbares Update hinweisen.
        UpdateChecker.Result ur = update;
        // Admins get the update notice on every join while an update is known.
        if (ur != null && ur.available() && host.isAdmin(player))
            host.send(player, MiniText.parse(updateMessage(ur)));

        FakePlayer clash = find(name);
        // A real player whose name matches a fake, ignoring case, replaces it silently: no leave
        // message, logged as "removed".
        if (clash != null) remove(clash, false); // der echte Spieler geht vor
        // The joining player then receives the whole current fake roster in the tab list.
        if (tabEnabled && !online.isEmpty()) host.tabAdd(player, new ArrayList<>(online.values()));
    }

    // ------------------------------------------------------------------
    // Befehlsschutz (liest nur den Snapshot)
    // ------------------------------------------------------------------

    /**
     * Liefert die Ersatzantwort, wenn ein geschützter Befehl mit einem Fake-Namen als
     * erstem Argument aufgerufen wird, sonst null. Führender Schrägstrich und
     * Namespace (minecraft:me == me) werden ignoriert.
     */
    public String guardCommand(String command) {
        // Read once, so the whole check uses one settings record even if a reload replaces it
        // meanwhile.
        Protection p = protection;
        if (!p.enabled() || command == null) return null;
        String[] a = command.trim().split("\\s+");
        // Only the first argument is checked, so a command without arguments never gets the reply.
        if (a.length < 2) return null;
        String name = a[0].toLowerCase(Locale.ROOT);
        if (name.startsWith("/")) name = name.substring(1);
        // Drops a namespace and slash, e.g. "/minecraft:msg Steve hi" is checked as "msg" with
        // target "Steve".
        int colon = name.indexOf(':');
        if (colon >= 0) name = name.substring(colon + 1);
        if (!p.commands().contains(name)) return null;
        // Compares against the snapshot ignoring case; the reply uses the fake's own spelling.
        for (FakePlayer f : snapshot) {
            if (f.name().equalsIgnoreCase(a[1])) return p.reply().replace("<name>", f.name());
        }
        return null;
    }

    // ------------------------------------------------------------------
    // Lese-Zugriffe (beliebiger Thread)
    // ------------------------------------------------------------------

    /** Aktuelle Fake-Spieler – beliebiger Thread, nie null. */
    public List<FakePlayer> online() { return snapshot; }

    /**
     * Backed by the immutable snapshot map; returns null for any UUID that is not a current fake.
     */
    public FakePlayer byUuid(UUID uuid) { return snapshotByUuid.get(uuid); }

    public ListSettings listSettings() { return listSettings; }

    public boolean pingScore() { return pingScore; }

    /** Fragt einen neueren Stand ab und lädt ihn nach, falls gewünscht. */
    private void checkForUpdate() {
        // A null loader id from the host disables checking.
        String loader = host.updateLoader();
        if (loader == null) return;
        String mc = host.minecraftVersion();
        // The flag and versions are read on the server thread before the asynchronous part starts.
        boolean download = updatesDownload;
        host.runAsync(() -> {
            UpdateChecker.Result r = UpdateChecker.check(VERSION, loader, mc,
                    host::updateTarget, download);
            // The result is handed back to the server thread, where onUpdateResult stores it.
            host.runSync(() -> onUpdateResult(r));
        });
    }

    /** Server-Thread. Gemeldet wird nur ein neuer Stand; Fehler nur bei Änderung geloggt. */
    private void onUpdateResult(UpdateChecker.Result r) {
        // Drops results that arrive after this core was stopped or replaced by a new start.
        if (instance != this) return; // Instanz inzwischen ersetzt oder gestoppt
        // An error is logged only when it differs from the last one; a success resets that memory,
        // so a later recurrence is logged again.
        if (r.error() != null && !r.error().equals(lastUpdateError))
            host.info("Update-Prüfung: " + r.error());
        lastUpdateError = r.error();
        UpdateChecker.Result was = update;
        // A failed check that found nothing keeps the previous result, so a passing error does not
        // hide a known update.
        if (r.error() != null && !r.available() && was != null) return; // Aussetzer: alten Stand behalten
        update = r;
        if (!r.available()) return;
        // Admins are notified for the first available result, or when the latest version or the
        // downloaded flag differs from what was stored.
        boolean fresh = was == null || !r.latest().equals(was.latest())
                || r.downloaded() != was.downloaded();
        if (!fresh) return;
        String msg = updateMessage(r);
        // The console gets the plain-text form without the bracketed prefix; admins get the
        // formatted text.
        host.info(MiniText.plain(msg).replace("[FakePresence] ", ""));
        host.notifyAdmins(MiniText.parse(msg));
    }

    private String updateMessage(UpdateChecker.Result r) {
        String m = "<gold>[FakePresence]</gold> <yellow>Update verfügbar: <white>"
                + r.latest() + "</white> <gray>(installiert: " + VERSION + ")</gray>";
        // Three endings: downloaded and installed by the host on restart, downloaded into a folder
        // for manual replacement, or not downloaded with links to the project pages.
        if (r.downloaded() && host.updateInstallsOnRestart())
            return m + "<green> – schon geladen, wird beim nächsten Neustart eingespielt.";
        if (r.downloaded())
            return m + "<green> – geladen nach <white>"
                    + host.updateTarget(r.file()).getParent()
                    + "</white>. Alte FakePresence-Jar in mods/ durch diese ersetzen und neu starten.";
        return m + "<gray> – " + r.pageUrl() + " · " + curseForgeUrl();
    }

    /** CurseForge-Seite passend zum Loader. */
    private String curseForgeUrl() {
        // Picks one of two page constants based on the host's loader id.
        return "paper".equals(host.updateLoader()) ? UpdateChecker.CF_PLUGIN : UpdateChecker.CF_MOD;
    }

    // ------------------------------------------------------------------
    // Web-Panel
    // ------------------------------------------------------------------
    public Map<String, Object> state() {
        // A fresh insertion-ordered map is built on each call for the web panel.
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("version", VERSION);
        UpdateChecker.Result ur = update; // einmal lesen
        Map<String, Object> up = new LinkedHashMap<>();
        // Reported as enabled only while checks are on and the host names a loader.
        up.put("enabled", updatesCheck && host.updateLoader() != null);
        up.put("available", ur != null && ur.available());
        up.put("latest", ur == null || ur.latest() == null ? "" : ur.latest());
        up.put("downloaded", ur != null && ur.downloaded());
        up.put("installsOnRestart", host.updateInstallsOnRestart());
        // Modrinth-Seite als Rückfall, solange kein Prüfergebnis eine liefert.
        up.put("modrinth", ur == null || ur.pageUrl() == null
                ? UpdateChecker.MODRINTH : ur.pageUrl());
        up.put("curseforge", curseForgeUrl());
        s.put("update", up);
        s.put("running", running);
        s.put("status", status());
        s.put("platform", host.platformName());
        s.put("online", online.values().stream().map(f -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", f.name());
            m.put("rank", f.rank() == null ? "" : f.rank().id());
            m.put("latency", f.latency());
            m.put("afk", f.afk());
            m.put("skin", f.skin() != null ? f.skin().source() : "");
            // Minutes until the session ends, rounded down and never below 0; -1 when the fake has
            // no leave time.
            Long at = leaveAt.get(key(f.name()));
            m.put("leavesInMinutes",
                    at == null ? -1 : Math.max(0, (at - System.currentTimeMillis()) / 60000L));
            return m;
        }).toList());
        s.put("freeNames", freeNames());
        s.put("ranks", ranks.all().stream().map(Ranks.Rank::id).toList());
        // The range reports the effective bounds after schedule and real-player reduction, plus
        // the active slot's label or an empty string.
        Slot slot = activeSlot();
        s.put("range", Map.of("min", effectiveMin(), "max", effectiveMax(),
                "schedule", slot == null ? "" : slot.label));
        s.put("skinsCached", skins.size());
        s.put("realPlayers", host.realPlayerCount());
        s.put("generatedNames", generatedNames);
        s.put("namePool", namePool.size());
        // A copy, so the caller does not share the deque that log keeps changing.
        s.put("activity", new ArrayList<>(activity));
        // Tab-Übersicht für die Vorschau im Web-UI.
        s.put("tab", online.values().stream().map(f -> {
            // Preview entries are sorted by their lowercase team name, the value teamName builds
            // for ordering in the tab list.
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", f.name());
            m.put("prefix", f.prefix());
            m.put("suffix", f.suffix());
            m.put("color", f.rank() == null ? "white" : f.rank().nameColor());
            m.put("sort", f.teamName());
            m.put("latency", f.latency());
            return m;
        }).sorted(Comparator.comparing(m -> String.valueOf(m.get("sort")).toLowerCase(Locale.ROOT))).toList());
        return s;
    }

    /** config.yml als editierbarer, vollständiger Baum (fehlende Schlüssel mit Standard). */
    public Map<String, Object> configTree() {
        // Fills in defaults for keys missing from the loaded tree so the panel can show every
        // setting.
        return ConfigWriter.withDefaults(cfg.tree());
    }

    /** Schreibt die GUI-Konfiguration (mit Backup) und lädt neu. */
    public void saveConfigTree(Map<String, Object> doc) throws IOException {
        // The old file is backed up first; a write failure propagates to the caller and skips the
        // reload.
        backupConfig();
        ConfigWriter.write(configFile, doc);
        reload();
    }

    /** Kopiert config.yml in {@code backups/} (nur die letzten 5) – best-effort. */
    private void backupConfig() {
        try {
            // Nothing to back up before the first config exists.
            if (!Files.exists(configFile)) return;
            Path dir = host.dataDir().resolve("backups");
            Files.createDirectories(dir);
            // This timestamp sorts lexically in time order, which the pruning below relies on; two
            // backups in the same second replace each other.
            String stamp = LocalDateTime.now()
                    .format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
            Files.copy(configFile, dir.resolve("config-" + stamp + ".yml"),
                    StandardCopyOption.REPLACE_EXISTING);
            try (Stream<Path> s = Files.list(dir)) {
                // Keeps the five newest files starting with "config-" and deletes the rest, e.g.
                // with 7 files the first 2 after sorting are removed.
                List<Path> old = s.filter(p -> p.getFileName().toString().startsWith("config-"))
                        .sorted().toList();
                for (int i = 0; i < old.size() - 5; i++) Files.deleteIfExists(old.get(i));
            }
        } catch (IOException e) {
            host.warn("Config-Backup fehlgeschlagen: " + e.getMessage());
        }
    }

    /** Vorhandene Backups, neueste zuerst. */
    public List<String> listBackups() {
        Path dir = host.dataDir().resolve("backups");
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            // Only names matching the backup pattern are listed, newest first by reverse lexical
            // order.
            return s.map(p -> p.getFileName().toString())
                    .filter(n -> BACKUP_NAME.matcher(n).matches())
                    .sorted(Comparator.reverseOrder()).toList();
        } catch (IOException e) { return List.of(); }
    }

    /** Stellt ein Backup als {@code config.yml} wieder her (vorher gesichert) und lädt neu. */
    public String restoreBackup(String name) {
        // The pattern check limits the name to one plain file in backups; null means success, any
        // string is a message for the user.
        if (name == null || !BACKUP_NAME.matcher(name).matches()) return "Ungültiger Backup-Name.";
        Path src = host.dataDir().resolve("backups").resolve(name);
        if (!Files.isRegularFile(src)) return "Backup nicht gefunden.";
        try {
            // The current config is saved first, so a restore can itself be undone from the list.
            // The chosen backup is read before that, since the new backup may prune or replace it.
            byte[] restored = Files.readAllBytes(src);
            backupConfig(); // aktuelle Config zuerst sichern
            // Writes the bytes read before the backup, then reloads to apply them.
            Files.write(configFile, restored);
            reload();
            return null;
        } catch (IOException e) {
            return "Wiederherstellen fehlgeschlagen: " + e.getMessage();
        }
    }

    /** Erzeugt einen frischen Login-Code für das Web-Panel. */
    public String createWebCode() { return web.createCode(); }

    /** Aktuelle Adresse des Web-Panels. */
    public String webAddress() { return web.address(); }

    // ------------------------------------------------------------------
    // Befehle (Server-Thread)
    // ------------------------------------------------------------------

    private static final List<String> SUBS = List.of("help", "list", "status", "ranks", "debug",
            "count", "range", "interval", "rejoin", "add", "remove", "reload", "web");

    /**
     * Splits on whitespace; null or blank input, like "help", yields the usage lines, and every
     * output line uses the same markup tags as the other messages.
     */
    public List<String> command(String input) {
        String[] a = (input == null || input.isBlank()) ? new String[0] : input.trim().split("\\s+");
        List<String> out = new ArrayList<>();
        if (a.length == 0 || a[0].equalsIgnoreCase("help")) {
            out.add("<gold>FakePresence <gray>– Befehle:");
            out.add("<gray>/fakepresence web <dark_gray>– Login-Code für das Web-Panel");
            out.add("<gray>/fakepresence list | status | ranks | debug");
            out.add("<gray>/fakepresence count <n> <dark_gray>– genau n Fakes");
            out.add("<gray>/fakepresence range <min> <max>");
            out.add("<gray>/fakepresence interval <min> <max> <dark_gray>– Sekunden zwischen Join/Leave");
            out.add("<gray>/fakepresence rejoin <min> <max> <dark_gray>– Sekunden bis Ersatz");
            out.add("<gray>/fakepresence add <Name> [Rang] | remove <Name> | reload");
            return out;
        }
        switch (a[0].toLowerCase(Locale.ROOT)) {
            case "web" -> {
                // A code is only issued while the panel's server is running.
                if (!web.isRunning()) {
                    out.add("<red>Web-Panel ist aus oder konnte nicht starten (web.enabled / Port prüfen).");
                    break;
                }
                String code = web.createCode();
                out.add("<gold>Web-Panel: <aqua>" + web.address());
                out.add("<gray>Login-Code: <yellow><bold>" + code + "</bold><gray> (10 Minuten gültig, einmalig)");
                out.add("<dark_gray>Danach bleibst du " + web.sessionDays() + " Tage angemeldet. Code nicht weitergeben.");
                // The HTTPS hint appears whenever the panel address is not an https URL.
                if (!web.address().startsWith("https://"))
                    out.add("<dark_gray>Tipp: Für Zugriff übers Internet HTTPS per Reverse-Proxy nutzen (siehe web.public-url).");
            }
            case "list" -> out.add("<green>Fake online (" + online.size() + "): <gray>"
                    + online.values().stream().map(FakePlayer::name).collect(Collectors.joining(", ")));
            case "status" -> out.add("<green>" + status());
            case "ranks" -> {
                if (ranks.all().isEmpty()) {
                    out.add("<gray>Keine Ränge konfiguriert.");
                    break;
                }
                for (Ranks.Rank r : ranks.all()) {
                    // The prefix is escaped so its tags show literally instead of being rendered.
                    out.add("<gray> - <gold>" + r.id() + "<gray> (w" + r.weight()
                            + ", team " + (r.usesTeam() ? r.team() : "-") + ", prefix '" + escape(r.prefix()) + "')");
                }
            }
            case "debug" -> {
                if (online.isEmpty()) {
                    out.add("<gray>Keine Fakes online.");
                    break;
                }
                for (FakePlayer f : online.values()) {
                    Long at = leaveAt.get(key(f.name()));
                    // Per fake: rank, plain-text display name, whether it has a skin, AFK, the
                    // team it sits in (its own sort team or the rank's team), ping, and minutes
                    // until its session ends when one is set.
                    out.add("<gray>" + f.name() + " -> rank=" + (f.rank() == null ? "-" : f.rank().id())
                            + " display='" + escape(MiniText.plain(f.prefix()) + f.name() + MiniText.plain(f.suffix())) + "'"
                            + " skin=" + (f.skin() != null) + (f.afk() ? " AFK" : "")
                            + " team=" + (f.ownTeam() || f.rank() == null ? f.teamName() : f.rank().team())
                            + " ping=" + f.latency()
                            + (at == null ? "" : " geht in " + Math.max(0, (at - System.currentTimeMillis()) / 60000) + " min"));
                }
            }
            case "count" -> {
                // A missing or non-numeric argument produces the usage line.
                Integer n = num(a, 1);
                if (n == null) {
                    out.add("<red>Nutzung: /fakepresence count <anzahl>");
                    break;
                }
                out.add("<green>" + setCount(n));
            }
            case "range", "interval", "rejoin" -> {
                Integer lo = num(a, 1), hi = num(a, 2);
                if (lo == null || hi == null) {
                    out.add("<red>Nutzung: /fakepresence " + a[0].toLowerCase(Locale.ROOT)
                            + (a[0].equalsIgnoreCase("range") ? " <min> <max>" : " <minSek> <maxSek>"));
                    break;
                }
                // Arguments may come in either order, e.g. "range 7 3" is applied as 3..7.
                int x = Math.min(lo, hi), y = Math.max(lo, hi);
                switch (a[0].toLowerCase(Locale.ROOT)) {
                    case "range" -> {
                        // Clamped as at load; the delta moves the roster into the new range, e.g.
                        // 9 online with max 7 gives -2 and 2 online with min 4 gives +2, and
                        // nextChangeAt 0 lets the next tick start at once.
                        minOnline = clamp(x, 0, namePool.size());
                        maxOnline = clamp(y, minOnline, namePool.size());
                        int cnt = online.size();
                        pendingDelta = cnt < minOnline ? minOnline - cnt : (cnt > maxOnline ? maxOnline - cnt : 0);
                        nextChangeAt = 0;
                    }
                    case "interval" -> {
                        intervalMin = Math.max(5, x);
                        intervalMax = Math.max(intervalMin, y);
                        scheduleNext();
                    }
                    default -> {
                        // The new rejoin delay applies from the next leave, whereas interval above
                        // reschedules the pending change right away.
                        rejoinMin = Math.max(1, x);
                        rejoinMax = Math.max(rejoinMin, y);
                    }
                }
                // Each variant writes the six tab-list values back to config.yml so they survive a
                // reload.
                saveRuntime();
                out.add("<green>" + status());
            }
            case "add" -> {
                if (a.length < 2) {
                    out.add("<red>Nutzung: /fakepresence add <Name> [Rang]");
                    break;
                }
                // The optional third token is a rank id; without it a random rank is used.
                String err = addByName(a[1], a.length >= 3 ? a[2] : null);
                out.add(err == null ? "<green>" + a[1] + " hinzugefügt." : "<red>" + err);
            }
            case "remove" -> {
                if (a.length < 2) {
                    out.add("<red>Nutzung: /fakepresence remove <Name>");
                    break;
                }
                out.add(removeByName(a[1]) ? "<green>" + a[1] + " entfernt." : "<red>" + a[1] + " ist nicht online.");
            }
            case "reload" -> {
                // Reload keeps the current fakes whose names are still valid.
                reload();
                out.add("<green>FakePresence neu geladen.");
            }
            default -> out.add("<red>Unbekannter Unterbefehl. <gray>/fakepresence help");
        }
        return out;
    }

    /** Tab-Vervollständigung für die Argumente nach "/fakepresence ". */
    public List<String> suggest(String input) {
        // The limit -1 keeps a trailing empty token, so "add " gives two tokens and suggests every
        // idle name; a single token is matched against the subcommands.
        String[] a = (input == null ? "" : input).split("\\s+", -1);
        if (a.length <= 1) return filter(SUBS, a.length == 0 ? "" : a[0]);
        String sub = a[0].toLowerCase(Locale.ROOT), cur = a[a.length - 1];
        if (a.length == 2 && sub.equals("remove"))
            return filter(snapshot.stream().map(FakePlayer::name).toList(), cur);
        if (a.length == 2 && sub.equals("add")) {
            // Idle here means not currently a fake; real players are not filtered out, unlike in
            // freeNames, and only the immutable views are read.
            List<String> freeIdle = new ArrayList<>(namePoolView);
            for (FakePlayer f : snapshot) freeIdle.removeIf(n -> n.equalsIgnoreCase(f.name()));
            return filter(freeIdle, cur);
        }
        if (a.length == 3 && sub.equals("add"))
            return filter(ranks.all().stream().map(Ranks.Rank::id).toList(), cur);
        return List.of();
    }

    private static List<String> filter(List<String> candidates, String cur) {
        // Prefix match ignoring case; an empty prefix returns every candidate.
        String c = cur.toLowerCase(Locale.ROOT);
        return candidates.stream().filter(s -> s.toLowerCase(Locale.ROOT).startsWith(c)).toList();
    }

    /** Setzt eine feste Fake-Anzahl (min = max) und speichert sie. */
    public String setCount(int n) {
        // Clamped to the pool, e.g. "count 50" with 12 names sets 12 and a negative count sets 0;
        // both bounds become n and tickSecond works off the difference one step at a time.
        n = clamp(n, 0, namePool.size());
        maxOnline = n;
        minOnline = n;
        pendingDelta = n - online.size();
        nextChangeAt = 0;
        saveRuntime();
        // An active schedule slot still sets the effective bounds, hence the warning.
        return "Ziel: " + n + " Fake-Spieler" + (activeSlot() != null ? " (Achtung: Zeitplan ist aktiv und hat Vorrang)" : "")
                + ". " + status();
    }

    private String status() {
        // One-line summary shared by the status and tuning commands and the web panel; optional
        // parts appear only when their feature is on.
        if (!running) return "inaktiv (keine gültigen Namen oder tab-list & server-list deaktiviert)";
        Slot s = activeSlot();
        return "online " + online.size() + " | range " + effectiveMin() + "-" + effectiveMax()
                + (s != null ? " (Zeitplan " + s.label + " Uhr)" : "")
                + " | interval " + intervalMin + "-" + intervalMax + "s | rejoin " + rejoinMin + "-" + rejoinMax + "s"
                + (sessionMax > 0 ? " | sitzung " + sessionMin + "-" + sessionMax + "min" : "")
                + (realPerFake > 0 || hideAllAt > 0 ? " | echte Spieler " + host.realPlayerCount() : "")
                + (afkEnabled ? " | afk " + online.values().stream().filter(FakePlayer::afk).count() : "")
                + (generatedNames > 0 ? " | namen " + namePool.size() + " (+" + generatedNames + " generiert)" : "")
                + (pendingDelta != 0 ? " | pending " + pendingDelta : "")
                + " | tab " + (tabEnabled ? "an" : "aus") + " | skins " + skins.size();
    }

    /** Persistiert zur Laufzeit geänderte Einstellungen in der Config und liest sie neu ein. */
    private void saveRuntime() {
        try {
            // Writes the six values one key at a time, then reparses the file so cfg matches disk;
            // other settings stay as loaded.
            MiniYaml.setInt(configFile, "tab-list", "min-online", minOnline);
            MiniYaml.setInt(configFile, "tab-list", "max-online", maxOnline);
            MiniYaml.setInt(configFile, "tab-list", "change-interval-min-seconds", intervalMin);
            MiniYaml.setInt(configFile, "tab-list", "change-interval-max-seconds", intervalMax);
            MiniYaml.setInt(configFile, "tab-list", "rejoin-after-min-seconds", rejoinMin);
            MiniYaml.setInt(configFile, "tab-list", "rejoin-after-max-seconds", rejoinMax);
            cfg = MiniYaml.load(configFile);
        } catch (IOException e) {
            host.warn("config.yml konnte nicht gespeichert werden: " + e);
        }
    }

    /** Null bei Erfolg, sonst eine Fehlermeldung. */
    public String addByName(String name, String rankId) {
        // Checks in order: running, valid name, not already a fake, not a real player's name,
        // known rank; a name outside the pool is accepted.
        if (!running) return "FakePresence ist inaktiv.";
        if (name == null || !VALID_NAME.matcher(name).matches())
            return "Ungültiger Name (max. 16 Zeichen, nur A-Z, 0-9, _).";
        if (find(name) != null) return name + " ist bereits online.";
        if (host.isRealPlayerOnline(name)) return "Ein echter Spieler mit dem Namen " + name + " ist online.";
        // A blank rank id means a random rank; an unknown id is rejected rather than replaced.
        Ranks.Rank rank = (rankId == null || rankId.isBlank()) ? ranks.random() : ranks.byId(rankId);
        if (rankId != null && !rankId.isBlank() && rank == null)
            return "Rang '" + rankId + "' unbekannt.";
        // Announced and sent to the tab list like a scheduled join, including a new session time.
        add(create(name, rank), true, true);
        return null;
    }

    public boolean removeByName(String name) {
        // Removal announces the leave like a scheduled one.
        FakePlayer f = name == null ? null : find(name);
        if (f == null) return false;
        remove(f, true);
        return true;
    }

    // ------------------------------------------------------------------
    // Reine Zustandsmechanik (Server-Thread)
    // ------------------------------------------------------------------
    private static String key(String name) { return name.toLowerCase(Locale.ROOT); }

    /**
     * Lookups ignore case through key, which every per-fake map in this class uses.
     */
    private FakePlayer find(String name) { return online.get(key(name)); }

    /** Namen aus dem Pool, die weder als Fake noch von einem echten Spieler belegt sind. */
    private List<String> freeNames() {
        // Asks the host about every pool name on each call, so the cost grows with the pool.
        List<String> free = new ArrayList<>();
        for (String n : namePool) {
            if (find(n) == null && !host.isRealPlayerOnline(n)) free.add(n);
        }
        return free;
    }

    /** Fügt einen zufälligen freien Namen als neuen Fake-Spieler hinzu. */
    private boolean addRandom(boolean announce, boolean tab) {
        List<String> free = freeNames();
        if (free.isEmpty()) return false;
        // Picks uniformly among free names and gives the new fake a random rank.
        add(create(free.get(ThreadLocalRandom.current().nextInt(free.size())), ranks.random()), announce, tab);
        return true;
    }

    private void removeOne(boolean announce) {
        if (online.isEmpty()) return;
        FakePlayer v = null;
        // With sessions on, the fake with the earliest leave time goes first; fakes without a time
        // count as Long.MAX_VALUE and never win, so if none has one a random fake is taken.
        if (sessionMax > 0) { // wer am frühesten gehen würde, geht zuerst
            long earliest = Long.MAX_VALUE;
            for (FakePlayer f : online.values()) {
                long at = leaveAt.getOrDefault(key(f.name()), Long.MAX_VALUE);
                if (at < earliest) { earliest = at; v = f; }
            }
        }
        if (v == null) { // sonst: zufälliger Fake
            List<FakePlayer> all = new ArrayList<>(online.values());
            v = all.get(ThreadLocalRandom.current().nextInt(all.size()));
        }
        remove(v, announce);
    }

    private FakePlayer create(String name, Ranks.Rank rank) {
        // A fake keeps its own sort team when its rank has no team or that team is missing on the
        // server; a fake without a rank is never marked ownTeam.
        boolean ownTeam = rank != null && (!rank.usesTeam() || !teamAvailable(rank));
        // The skin is drawn from the cache only while skins are enabled; the latency is drawn from
        // the configured range.
        Skins.Skin skin = cfg.getBoolean("skins.enabled", true) ? skins.random() : null;
        return new FakePlayer(name, uuidFor(name), rnd(latencyMin, latencyMax), skin,
                rank, teamName(name, rank), ownTeam, "");
    }

    /** Warnt je fehlendem Scoreboard-Team nur einmal. */
    private boolean teamAvailable(Ranks.Rank rank) {
        // An existing team is used; otherwise only the first miss per team is logged and the fake
        // falls back to its own team.
        if (host.teamExists(rank.team())) return true;
        if (warnedTeams.add(rank.team()))
            host.warn("Scoreboard-Team '" + rank.team() + "' für Rang '" + rank.id()
                    + "' existiert nicht – Prefix kommt aus der Config.");
        return false;
    }

    private void add(FakePlayer f, boolean announce, boolean tab) {
        String k = key(f.name());
        online.put(k, f);
        if (sessionMax > 0) {
            // Announced joins get a full session length, silent ones (initial fill and carried
            // fakes) a quarter of the minimum as lower bound, spreading the first departures; e.g.
            // sessions of 20..60 minutes give a start-up fake 5..60.
            long mins = announce ? rnd(sessionMin, sessionMax) : rnd(Math.max(1, sessionMin / 4), sessionMax);
            leaveAt.put(k, System.currentTimeMillis() + mins * 60_000L);
        }
        // The snapshot is refreshed before any host call, so host code reading it already sees the
        // new fake.
        updateSnapshot();
        joinTeam(f);
        // A null receiver sends the entry to all players.
        if (tab && tabEnabled) host.tabAdd(null, List.of(f)); // an alle
        if (announce && tabEnabled) broadcast(joinMsg, f.name());
        if (announce) log("join", f.name());
    }

    private void remove(FakePlayer f, boolean announce) {
        String k = key(f.name());
        // The per-fake timers go too, so a later fake with the same name starts fresh.
        online.remove(k);
        leaveAt.remove(k);
        nextPing.remove(k);
        nextAfk.remove(k);
        updateSnapshot();
        leaveTeam(f);
        if (tabEnabled) host.tabRemove(List.of(f));
        if (announce && tabEnabled) broadcast(leaveMsg, f.name());
        // Every removal is logged; unannounced ones show as "removed".
        log(announce ? "leave" : "removed", f.name());
    }

    private void joinTeam(FakePlayer f) {
        // Only fakes placed in a shared rank team are moved; fakes using their own sort team are
        // skipped here.
        if (!f.ownTeam() && f.rank() != null && f.rank().usesTeam()) host.teamJoin(f.rank().team(), f.name());
    }

    private void leaveTeam(FakePlayer f) {
        if (!f.ownTeam() && f.rank() != null && f.rank().usesTeam()) host.teamLeave(f.rank().team(), f.name());
    }

    /**
     * Entfernt Pool-Namen aus vorhandenen Rang-Teams, in denen sie von einem
     * früheren Lauf verblieben sein können. Echte Spieler mit diesen Namen bleiben.
     */
    private void cleanupTeams() {
        // Runs on every config load; pool names currently used by real players keep their team
        // membership.
        for (String teamName : ranks.teamNames()) {
            if (!host.teamExists(teamName)) continue;
            for (String n : namePool) if (!host.isRealPlayerOnline(n)) host.teamLeave(teamName, n);
        }
    }

    private void broadcast(String template, String name) {
        // A null or blank template disables the message; otherwise <name> is replaced before
        // parsing.
        if (template == null || template.isBlank()) return;
        host.broadcast(MiniText.parse(template.replace("<name>", name)));
    }

    private void log(String type, String name) {
        // Each entry holds epoch milliseconds, type and name; the deque keeps the newest 40.
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("time", System.currentTimeMillis());
        e.put("type", type);
        e.put("name", name);
        activity.addFirst(e);
        while (activity.size() > 40) activity.removeLast();
    }

    private void updateSnapshot() {
        // Both views are immutable copies assigned to volatile fields, so a reader of either field
        // never sees a half-built collection.
        List<FakePlayer> snap = List.copyOf(online.values());
        Map<UUID, FakePlayer> byUuid = new HashMap<>();
        for (FakePlayer f : snap) byUuid.put(f.uuid(), f);
        snapshot = snap;
        snapshotByUuid = Map.copyOf(byUuid);
    }

    /**
     * Team-Name zum Sortieren in der Tab-Liste: Rang-Sortierpräfix + Name. Über
     * 16 Zeichen wird gekürzt und ein Hash des Namens angehängt.
     */
    private static String teamName(String name, Ranks.Rank rank) {
        // Ranked names start with the rank's sort key, unranked ones with "zzzz", e.g. sort "a"
        // and "Steve" give "aSteve"; a longer result keeps 12 characters and adds four hex digits
        // from the low 16 bits of the lowercase name's hash, giving exactly 16.
        String team = (rank == null ? "zzzz" : rank.sort()) + name;
        if (team.length() <= 16) return team;
        return team.substring(0, 12) + String.format("%04x", name.toLowerCase(Locale.ROOT).hashCode() & 0xffff);
    }

    public static UUID uuidFor(String name) {
        // A name-based UUID from a fixed prefix plus the name, so the same spelling always gets
        // the same UUID, while a different case gives a different one.
        return UUID.nameUUIDFromBytes(("FakePresence:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Escapes opening angle brackets so the text is not read as markup tags.
     */
    private static String escape(String s) { return s.replace("<", "\\<"); }

    private static Integer num(String[] a, int idx) {
        // Null for a missing argument or one that is not a valid int.
        if (a.length <= idx) return null;
        try { return Integer.parseInt(a[idx]); } catch (NumberFormatException e) { return null; }
    }

    private static int rnd(int min, int max) {
        // Both ends inclusive, e.g. rnd(3, 10) is one of 3..10; when max <= min it returns min
        // without drawing.
        return max <= min ? min : ThreadLocalRandom.current().nextInt(min, max + 1);
    }

    /**
     * lo wins when lo > hi, e.g. clamp(5, 3, 2) gives 3.
     */
    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }
}
