// Stand-in for the Bukkit API's OfflinePlayer (as PlaceholderAPI hands it on).
package org.bukkit;

public interface OfflinePlayer {
}
