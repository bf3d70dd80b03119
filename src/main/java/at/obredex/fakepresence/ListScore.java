/*
 * Shows each fake player's latency as a score in whichever objective a viewer currently has in the
 * tab-list slot. Two per-viewer maps, filled from the objective and display events the caller
 * passes in, hold that slot's objective and which objectives render as hearts. onDisplay records
 * the slot and triggers a full send, send writes one UpdateScore packet per fake player, and
 * forget drops a viewer's state; scores go out only when the slot holds an objective not marked as
 * hearts.
 */
package at.obredex.fakepresence;

import at.obredex.fakepresence.core.FakePlayer;
import at.obredex.fakepresence.core.FakePresence;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.manager.server.ServerVersion;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerScoreboardObjective;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateScore;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Ping-Zahlen der Fake-Spieler in der Tab-Liste, als Scores im Objective,
 * das der Spieler gerade im Listen-Slot angezeigt bekommt.
 *
 * <p>Zeigt dieses Objective Herzen, werden keine Zahlen geschickt.
 */
final class ListScore {
    /** Slot der Tab-Listen-Anzeige. */
    static final int SLOT_LIST = 0;

    private final FakePresencePlugin plugin;
    /** Objective im Listen-Slot pro Spieler. */
    private final Map<UUID, String> listObjective = new ConcurrentHashMap<>();
    /** Objectives mit Herzen-Darstellung pro Spieler. */
    private final Map<UUID, Set<String>> hearts = new ConcurrentHashMap<>();
    /**
     * True for 1.20.3 and newer, where UpdateScore also carries a display name and a number
     * format; if the version lookup throws, the newer packet layout is assumed.
     */
    private final boolean modern;

    ListScore(FakePresencePlugin plugin) {
        this.plugin = plugin;
        boolean m;
        try {
            m = PacketEvents.getAPI().getServerManager().getVersion()
                .isNewerThanOrEquals(ServerVersion.V_1_20_3);
        } catch (Throwable t) {
            m = true;
        }
        modern = m;
    }

    /** Merkt sich das Objective im Listen-Slot und schickt die Zahlen, wenn es keine Herzen zeigt. */
    void onDisplay(User user, String objective, Runnable sendAll) {
        UUID uuid = user.getUUID();
        // Without a UUID the viewer cannot be keyed in either map, so the event is ignored.
        if (uuid == null) {
            return;
        }
        // A null or empty objective means the slot was cleared, and later sends stop for this
        // viewer until a new objective is shown.
        if (objective == null || objective.isEmpty()) {
            listObjective.remove(uuid);
            return;
        }
        listObjective.put(uuid, objective);
        if (isHearts(uuid, objective)) {
            // Herzen: keine Ping-Zahlen
            return;
        }
        // Scores belong to one objective, so a newly shown objective needs every fake player's
        // score sent again.
        sendAll.run();
    }

    /** Merkt sich, welche Objectives als Herzen dargestellt werden. */
    void onObjective(User user, String objective,
                     WrapperPlayServerScoreboardObjective.ObjectiveMode mode,
                     WrapperPlayServerScoreboardObjective.RenderType render) {
        UUID uuid = user.getUUID();
        if (uuid == null || objective == null) {
            return;
        }
        if (mode == WrapperPlayServerScoreboardObjective.ObjectiveMode.REMOVE) {
            // Listen-Slot nur leeren, wenn er genau dieses Objective zeigte
            listObjective.remove(uuid, objective);
            // The objective also loses its hearts mark, so a later objective reusing the name
            // starts unmarked.
            Set<String> hearts = this.hearts.get(uuid);
            if (hearts != null) {
                hearts.remove(objective);
            }
            return;
        }
        // For any mode other than REMOVE, HEARTS marks the objective, any other render type
        // unmarks it, and a null render leaves the mark unchanged.
        Set<String> hearts = this.hearts.computeIfAbsent(uuid, u -> ConcurrentHashMap.newKeySet());
        if (render == WrapperPlayServerScoreboardObjective.RenderType.HEARTS) {
            hearts.add(objective);
        } else if (render != null) {
            hearts.remove(objective);
        }
    }

    /** Schickt die Ping-Zahlen aller Fake-Spieler. */
    void sendAll(User user) {
        FakePresence core = FakePresence.get();
        if (core == null) {
            return;
        }
        send(user, core.online());
    }

    /** Schickt die Ping-Zahlen der angegebenen Fake-Spieler an einen Bukkit-Spieler. */
    void send(Player player, Collection<FakePlayer> players) {
        User user = PacketEvents.getAPI().getPlayerManager().getUser(player);
        if (user != null) {
            send(user, players);
        }
    }

    /**
     * Drops all remembered slot and hearts state for one viewer; the next display event builds it
     * up again.
     */
    void forget(UUID uuid) {
        listObjective.remove(uuid);
        hearts.remove(uuid);
    }

    private void send(User user, Collection<FakePlayer> players) {
        FakePresence core = FakePresence.get();
        // Nothing is sent while ping scores are off in the core, for an empty list, for a viewer
        // without a known slot objective, or when that objective shows hearts.
        if (core == null || !core.pingScore() || players.isEmpty()) {
            return;
        }
        UUID uuid = user.getUUID();
        String objective = uuid == null ? null : listObjective.get(uuid);
        if (objective == null || isHearts(uuid, objective)) {
            return;
        }
        // Each fake player's latency becomes the score under its name, e.g. a fake with latency 42
        // shows 42 next to its entry.
        for (FakePlayer fake : players) {
            // ab 1.20.3 hat das Paket zusätzlich Anzeigename und Zahlenformat
            PacketWrapper<?> packet = modern
                ? new WrapperPlayServerUpdateScore(fake.name(),
                    WrapperPlayServerUpdateScore.Action.CREATE_OR_UPDATE_ITEM,
                    objective, fake.latency(), null, null)
                : new WrapperPlayServerUpdateScore(fake.name(),
                    WrapperPlayServerUpdateScore.Action.CREATE_OR_UPDATE_ITEM,
                    objective, Optional.of(fake.latency()));
            try {
                user.sendPacket(packet);
            } catch (Throwable t) {
                plugin.getLogger().fine("Ping-Zahl an " + user.getName()
                    + " fehlgeschlagen: " + t);
                // The first failing packet ends the loop for this user, so a broken connection
                // leads to one fine-level log line rather than one per fake player.
                return;
            }
        }
    }

    private boolean isHearts(UUID uuid, String objective) {
        // Unknown viewers have no set and therefore never count as showing hearts.
        Set<String> hearts = this.hearts.get(uuid);
        return hearts != null && hearts.contains(objective);
    }
}
