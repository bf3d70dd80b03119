// Stand-in for the Bukkit API's Server: what the example host provides behind Bukkit's statics.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.io.File;
import java.util.Collection;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * Only a small part of Bukkit's Server is declared here.
 */
public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    boolean isPrimaryThread();

    GlobalRegionScheduler getGlobalRegionScheduler();

    AsyncScheduler getAsyncScheduler();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayerExact(String name);

    ScoreboardManager getScoreboardManager();

    CommandSender getConsoleSender();

    int broadcast(Component message);

    String getBukkitVersion();

    File getUpdateFolderFile();
}
