// Stand-in for the Bukkit API's TabExecutor.
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {
}
