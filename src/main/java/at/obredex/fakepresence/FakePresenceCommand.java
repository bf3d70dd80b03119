/*
 * Forwards each /fakepresence call and tab completion to the core, and turns the core's text
 * replies into legacy chat lines. Commands are run on the main thread through a scheduled task;
 * completions are answered directly on the calling thread.
 */
package at.obredex.fakepresence;

import at.obredex.fakepresence.core.FakePresence;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;

/**
 * Ein Befehl für alles: {@code /fakepresence} – die eigentliche Arbeit macht der
 * renderer-freie {@code FakePresence.command} im Kern.
 */
final class FakePresenceCommand implements TabExecutor {
    private final FakePresencePlugin plugin;

    FakePresenceCommand(FakePresencePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // The core receives a single line, e.g. the args [add, Bob] become "add Bob".
        String line = String.join(" ", args);
        // der Kern wird auf dem Hauptthread bedient
        plugin.tasks().sync(() -> {
            FakePresence core = FakePresence.get();
            if (core == null) {
                // The core is itself started through a scheduled task, so a very early command can
                // find it still missing.
                sender.sendMessage("§cFakePresence läuft noch nicht.");
                return;
            }
            for (String reply : core.command(line)) {
                sender.sendMessage(BukkitText.legacy(reply));
            }
        });
        // Returning true tells Bukkit the command was handled, so Bukkit never prints the usage
        // text.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label,
                                      String[] args) {
        FakePresence core = FakePresence.get();
        // An empty list rather than null is returned while the core is not running.
        return core == null ? List.of() : core.suggest(String.join(" ", args));
    }
}
