package at.obredex.fakepresence;

import at.obredex.fakepresence.core.FakePresence;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerListPingEvent;

/**
 * Serverliste ohne PacketEvents: setzt die Höchstzahl direkt im Ping-Event,
 * mindestens auf die Zahl der echten Spieler.
 *
 * <p>Wird nur registriert, wenn weder Paper noch PacketEvents vorhanden ist.
 */
final class BukkitPingListener implements Listener {
    @EventHandler(priority = EventPriority.HIGH)
    public void onPing(ServerListPingEvent event) {
        FakePresence core = FakePresence.get();
        if (core == null) {
            return;
        }
        FakePresence.ListSettings list = core.listSettings();
        // A disabled list or a maximum of zero or less leaves the ping untouched.
        if (!list.enabled() || list.maxPlayers() <= 0) {
            return;
        }
        // The shown maximum never drops below the real count, e.g. 20 configured with 25 online
        // shows 25.
        event.setMaxPlayers(Math.max(list.maxPlayers(), event.getNumPlayers()));
    }
}
