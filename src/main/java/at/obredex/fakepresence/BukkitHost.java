/*
 * Adapts the core's Host interface to Bukkit: logging and scheduling go through the plugin,
 * tab-list work goes to the optional TabListSender, and scoreboard teams come from the main
 * scoreboard. The first RuntimeException from the scoreboard side sets teamsDisabled, after which
 * every team call does nothing and teamExists reports false. Chat output uses Adventure components
 * on Paper and legacy section-code strings everywhere else.
 */
package at.obredex.fakepresence;

import at.obredex.fakepresence.core.FakePlayer;
import at.obredex.fakepresence.core.Host;
import at.obredex.fakepresence.core.MiniText;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Alles, was der Kern vom Server braucht, in der Bukkit-Sprache.
 *
 * <p>Paper-only-APIs stehen in {@link PaperBroadcast}, das {@code Bukkit.broadcast(Component)}
 * samt Adventure erst nutzt, wenn Paper läuft.
 */
final class BukkitHost implements Host {
    private final FakePresencePlugin plugin;
    /**
     * Null when PacketEvents is absent, and every tab method then returns without doing anything.
     */
    private final TabListSender tab;
    /**
     * Set on the first scoreboard failure and not reset in this class, so the warning in
     * disableTeams is logged only once.
     */
    private boolean teamsDisabled;

    BukkitHost(FakePresencePlugin plugin, TabListSender tab) {
        this.plugin = plugin;
        this.tab = tab;
    }

    @Override
    public Path dataDir() {
        return plugin.getDataFolder().toPath();
    }

    @Override
    public void info(String message) {
        plugin.getLogger().info(message);
    }

    @Override
    public void warn(String message) {
        plugin.getLogger().warning(message);
    }

    @Override
    public void runAsync(Runnable task) {
        plugin.tasks().async(task);
    }

    @Override
    public void runSync(Runnable task) {
        plugin.tasks().sync(task);
    }

    @Override
    public int realPlayerCount() {
        return Bukkit.getOnlinePlayers().size();
    }

    @Override
    public boolean isRealPlayerOnline(String name) {
        return Bukkit.getPlayerExact(name) != null;
    }

    @Override
    public void tabAdd(Object player, List<FakePlayer> all) {
        // An empty list is skipped as well, so nothing is sent to clients while there are no fake
        // players.
        if (tab == null || all.isEmpty()) {
            return;
        }
        // A Player argument means only that joining player gets the full list; any other value,
        // including null, pushes the list to every online player.
        if (player instanceof Player joining) {
            tab.add(joining, all);
        } else {
            for (Player online : Bukkit.getOnlinePlayers()) {
                tab.add(online, all);
            }
        }
    }

    @Override
    public void tabRefresh(List<FakePlayer> all) {
        if (tab == null || all.isEmpty()) {
            return;
        }
        for (Player online : Bukkit.getOnlinePlayers()) {
            tab.refresh(online, all);
        }
    }

    @Override
    public void tabRemove(List<FakePlayer> all) {
        if (tab == null || all.isEmpty()) {
            return;
        }
        for (Player online : Bukkit.getOnlinePlayers()) {
            tab.remove(online, all);
        }
    }

    @Override
    public boolean teamExists(String team) {
        // Returns false both when teams are disabled and when no team with that name exists.
        Scoreboard board = board();
        return board != null && board.getTeam(team) != null;
    }

    @Override
    public void teamJoin(String team, String entry) {
        try {
            Scoreboard board = board();
            Team t = board == null ? null : board.getTeam(team);
            // The hasEntry check keeps a repeated join from adding the entry twice; teamLeave
            // mirrors it and removes only an entry that is present.
            if (t != null && !t.hasEntry(entry)) {
                t.addEntry(entry);
            }
        } catch (RuntimeException e) {
            disableTeams(e);
        }
    }

    @Override
    public void teamLeave(String team, String entry) {
        try {
            Scoreboard board = board();
            Team t = board == null ? null : board.getTeam(team);
            if (t != null && t.hasEntry(entry)) {
                t.removeEntry(entry);
            }
        } catch (RuntimeException e) {
            disableTeams(e);
        }
    }

    @Override
    public void broadcast(List<MiniText.Segment> segments) {
        // Paper gets real components; the legacy path below still keeps RGB through the section-x
        // hex codes built in BukkitText.
        if (Platform.PAPER) {
            PaperBroadcast.send(segments);
            return;
        }
        String legacy = BukkitText.legacy(segments);
        // Iterates over a copy of the online players rather than the live collection while
        // sending.
        for (Player player : new ArrayList<>(Bukkit.getOnlinePlayers())) {
            player.sendMessage(legacy);
        }
        // The console gets the same line, so broadcasts also appear in the server log.
        Bukkit.getConsoleSender().sendMessage(legacy);
    }

    @Override
    public String platformName() {
        // Keeps the part before the first dash, e.g. "1.20.4-R0.1-SNAPSHOT" becomes "1.20.4".
        String version = Bukkit.getBukkitVersion().split("-")[0];
        return Platform.describe() + " " + version;
    }

    @Override
    public String updateLoader() {
        return "paper";
    }

    @Override
    public String minecraftVersion() {
        return Bukkit.getBukkitVersion().split("-")[0];
    }

    @Override
    public Path updateTarget(String fileName) {
        // The path is built from the running jar's name rather than from fileName, because
        // Bukkit's update folder replaces a plugin on restart by matching the file name.
        return Bukkit.getUpdateFolderFile().toPath().resolve(plugin.jarFile().getName());
    }

    @Override
    public boolean updateInstallsOnRestart() {
        return true;
    }

    @Override
    public boolean isAdmin(Object sender) {
        // Only players can count as admins; the console and any other sender always get false.
        return sender instanceof Player player && player.hasPermission("fakepresence.admin");
    }

    @Override
    public void send(Object sender, List<MiniText.Segment> segments) {
        // Senders that are not players receive nothing.
        if (sender instanceof Player player) {
            if (Platform.PAPER) {
                PaperBroadcast.to(player, segments);
            } else {
                player.sendMessage(BukkitText.legacy(segments));
            }
        }
    }

    @Override
    public void notifyAdmins(List<MiniText.Segment> segments) {
        for (Player player : new ArrayList<>(Bukkit.getOnlinePlayers())) {
            if (isAdmin(player)) {
                send(player, segments);
            }
        }
    }

    private Scoreboard board() {
        // Returns null while teams are disabled or while no scoreboard manager exists, and every
        // caller treats null as "no team".
        if (teamsDisabled) {
            return null;
        }
        try {
            return Bukkit.getScoreboardManager() == null
                ? null : Bukkit.getScoreboardManager().getMainScoreboard();
        } catch (RuntimeException e) {
            disableTeams(e);
            return null;
        }
    }

    private void disableTeams(RuntimeException e) {
        if (teamsDisabled) {
            return;
        }
        teamsDisabled = true;
        plugin.getLogger().warning("Scoreboard-Teams nicht verfügbar ("
            + e.getClass().getSimpleName() + ") – Prefixe kommen aus der Config.");
    }

    /** Paper-only: echte Komponenten mit RGB. Wird nur auf Paper genutzt. */
    private static final class PaperBroadcast {
        /**
         * Kept in a nested class so the Adventure calls are reached only behind the Platform.PAPER
         * checks in broadcast and send.
         */
        static void send(List<MiniText.Segment> segments) {
            Bukkit.broadcast(AdventureText.of(segments));
        }

        static void to(Player player, List<MiniText.Segment> segments) {
            player.sendMessage(AdventureText.of(segments));
        }
    }
}
