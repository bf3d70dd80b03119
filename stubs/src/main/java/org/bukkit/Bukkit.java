// Stand-in for the Bukkit API's static entry point: hands each call on to the server that the
// example host sets, as Bukkit does. Only what the plug-in calls.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.io.File;
import java.util.Collection;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static void setServer(Server server) {
        // This replaces any earlier server, whereas Bukkit's setServer throws
        // UnsupportedOperationException once a server is set.
        Bukkit.server = server;
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static boolean isPrimaryThread() {
        return server.isPrimaryThread();
    }

    public static GlobalRegionScheduler getGlobalRegionScheduler() {
        return server.getGlobalRegionScheduler();
    }

    public static AsyncScheduler getAsyncScheduler() {
        return server.getAsyncScheduler();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }

    public static ScoreboardManager getScoreboardManager() {
        return server.getScoreboardManager();
    }

    public static CommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    /** Paper: sends the message to every player and the console. */
    public static int broadcast(Component message) {
        return server.broadcast(message);
    }

    public static String getBukkitVersion() {
        return server.getBukkitVersion();
    }

    public static File getUpdateFolderFile() {
        return server.getUpdateFolderFile();
    }

    public static PlayerProfile createProfile(UUID id, String name) {
        return new PlayerProfile(id, name);
    }
}
