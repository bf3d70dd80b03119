package at.obredex.fakepresence;

import at.obredex.fakepresence.core.FakePresence;
import at.obredex.fakepresence.core.MiniText;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Reicht Join, Befehle und Quit echter Spieler an den Kern und an ListScore weiter. */
final class PlayerListener implements Listener {
    private final FakePresencePlugin plugin;

    PlayerListener(FakePresencePlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The core is served on the server thread, as for commands.
        plugin.tasks().sync(() -> {
            FakePresence core = FakePresence.get();
            if (core != null) {
                core.onJoin(player, player.getName());
            }
        });
    }

    /** Geschützte Befehle mit einem Fake-Namen laufen nicht; der Spieler bekommt die Ersatzantwort. */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        // guardCommand reads only the snapshot, so it is safe on any thread.
        FakePresence core = FakePresence.get();
        String reply = core == null ? null : core.guardCommand(event.getMessage());
        if (reply != null) {
            event.setCancelled(true);
            core.host().send(event.getPlayer(), MiniText.parse(reply));
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        ListScore listScore = plugin.listScore();
        if (listScore != null) {
            listScore.forget(event.getPlayer().getUniqueId());
        }
    }
}
