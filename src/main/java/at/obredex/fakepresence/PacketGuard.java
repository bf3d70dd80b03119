/*
 * Rewrites outgoing packets so that fake players look like real ones to each client. onPacketSend
 * sorts packets by type: tab-list additions get the fakes' display name and listed flag, removals
 * lose any fake UUIDs, and list-slot scoreboard packets are passed to the shared ListScore. Status
 * responses get extra players only when rewriteStatus was set at construction. Fakes are looked up
 * through FakePresence.get() on every packet, so nothing is changed while it returns null.
 * register and unregister may be called repeatedly, since the stored handle guards against double
 * registration.
 */
package at.obredex.fakepresence;

import at.obredex.fakepresence.core.FakePlayer;
import at.obredex.fakepresence.core.FakePresence;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerCommon;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDisplayScoreboard;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoRemove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerScoreboardObjective;
import com.github.retrooper.packetevents.wrapper.status.server.WrapperStatusServerResponse;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Passt ausgehende Pakete für Fake-Spieler an:
 * - PLAYER_INFO_UPDATE: Anzeigename und Listed-Flag von Fake-Spielern werden gesetzt.
 * - PLAYER_INFO_REMOVE: Fake-Spieler werden aus Entfernungspaketen herausgefiltert.
 * - Scoreboard: Anzeige und Änderungen des Listen-Objectives werden an ListScore gemeldet.
 * - Status: Spielerzahl und Stichprobe werden um Fake-Spieler ergänzt.
 */
final class PacketGuard extends PacketListenerAbstract {
    private final FakePresencePlugin plugin;
    private final boolean rewriteStatus;
    private final ListScore listScore;
    private PacketListenerCommon registered;

    PacketGuard(FakePresencePlugin plugin, boolean rewriteStatus, ListScore listScore) {
        // HIGHEST makes PacketEvents run this listener after listeners of lower priority, so its
        // edits land on top of theirs.
        super(PacketListenerPriority.HIGHEST);
        this.plugin = plugin;
        this.rewriteStatus = rewriteStatus;
        this.listScore = listScore;
    }

    void register() {
        // registerListener returns the handle that unregisterListener needs, so it is kept until
        // unregister clears it.
        if (registered == null) registered = PacketEvents.getAPI().getEventManager().registerListener(this);
    }

    void unregister() {
        if (registered != null) {
            PacketEvents.getAPI().getEventManager().unregisterListener(registered);
            registered = null;
        }
    }

    @Override
    public void onPacketSend(PacketSendEvent event) {
        try {
            if (event.getPacketType() == PacketType.Play.Server.PLAYER_INFO_UPDATE) onInfoUpdate(event);
            else if (event.getPacketType() == PacketType.Play.Server.PLAYER_INFO_REMOVE) onInfoRemove(event);
            else if (event.getPacketType() == PacketType.Play.Server.DISPLAY_SCOREBOARD) {
                // The wrapper reads its fields from the event's buffer, so it must be built inside
                // the matching packet-type branch.
                WrapperPlayServerDisplayScoreboard packet = new WrapperPlayServerDisplayScoreboard(event);
                // Only the list slot is reported to ListScore. Other positions pass through
                // untouched.
                if (packet.getPosition() == ListScore.SLOT_LIST) {
                    User user = event.getUser();
                    // The callback ListScore receives does not send anything at once; it queues
                    // sendAll to run after this packet has gone out, so the client already has the
                    // list slot set when the scores arrive.
                    listScore.onDisplay(user, packet.getScoreName(),
                            () -> event.getTasksAfterSend().add(() -> listScore.sendAll(user)));
                }
            } else if (event.getPacketType() == PacketType.Play.Server.SCOREBOARD_OBJECTIVE) {
                WrapperPlayServerScoreboardObjective packet = new WrapperPlayServerScoreboardObjective(event);
                // Every objective create, update or remove is reported with its mode and render
                // type; the packet itself is left unchanged.
                listScore.onObjective(event.getUser(), packet.getName(), packet.getMode(), packet.getRenderType());
            } else if (rewriteStatus && event.getPacketType() == PacketType.Status.Server.RESPONSE) {
                onStatus(event);
            }
        } catch (final RuntimeException e) {
            // A packet that fails to parse or rewrite is sent as it was, and the error is logged
            // only at FINE level.
            plugin.getLogger().fine("PacketGuard: " + e);
        }
    }

    /**
     * Overwrites entries only for UUIDs that FakePresence knows, and only for fields the packet
     * already carries: the display name if UPDATE_DISPLAY_NAME is among the actions, and listed if
     * UPDATE_LISTED is. Entries of real players are kept unchanged.
     */
    private void onInfoUpdate(PacketSendEvent event) {
        WrapperPlayServerPlayerInfoUpdate packet = new WrapperPlayServerPlayerInfoUpdate(event);
        boolean dirty = false;
        boolean hasDisplayName = packet.getActions().contains(WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_DISPLAY_NAME);
        boolean hasListed = packet.getActions().contains(WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_LISTED);
        for (WrapperPlayServerPlayerInfoUpdate.PlayerInfo info : packet.getEntries()) {
            // Entries without a game profile have no UUID to look up and are skipped.
            if (info == null || info.getGameProfile() == null) continue;
            FakePlayer fake = byUuid(info.getGameProfile().getUUID());
            if (fake == null) continue;
            if (hasDisplayName) {
                info.setDisplayName(AdventureText.displayName(fake));
                dirty = true;
            }
            // Only a false flag is flipped, so dirty stays false for fakes that are already
            // listed.
            if (hasListed && !info.isListed()) {
                info.setListed(true);
                dirty = true;
            }
        }
        // The packet is re-encoded only when an entry changed; otherwise the original bytes are
        // sent.
        if (dirty) event.markForReEncode(true);
    }

    /**
     * Removes fake UUIDs from removal packets so that clients keep showing the fakes. For example,
     * [real A, fake B] becomes [A] and is re-encoded, while [fake B] alone is cancelled, because
     * an empty removal serves no purpose. A packet with no fakes returns before anything is
     * written.
     */
    private void onInfoRemove(PacketSendEvent event) {
        WrapperPlayServerPlayerInfoRemove packet = new WrapperPlayServerPlayerInfoRemove(event);
        List<UUID> kept = new ArrayList<>();
        boolean fakeRemoved = false;
        for (UUID uuid : packet.getProfileIds()) {
            if (byUuid(uuid) != null) fakeRemoved = true;
            else kept.add(uuid);
        }
        if (!fakeRemoved) return;
        if (kept.isEmpty()) event.setCancelled(true);
        else {
            packet.setProfileIds(kept);
            event.markForReEncode(true);
        }
    }

    /**
     * Adds the fakes to a status reply already built by the server, and only when the list
     * settings are enabled. For example, with 5 real players, 3 fakes, extra 2 and maxPlayers 8,
     * online becomes 10 and max becomes max(8, 10) = 10. A reply without a players object is left
     * alone.
     */
    private void onStatus(PacketSendEvent event) {
        FakePresence presence = FakePresence.get();
        if (presence == null) return;
        FakePresence.ListSettings settings = presence.listSettings();
        if (!settings.enabled()) return;
        List<FakePlayer> online = presence.online();
        WrapperStatusServerResponse packet = new WrapperStatusServerResponse(event);
        JsonObject root = packet.getComponent();
        if (root == null) return;
        JsonObject players = root.has("players") && root.get("players").isJsonObject()
                ? root.getAsJsonObject("players") : null;
        if (players == null) return;
        // A reply without an online field counts from 0, so the total is then just fakes plus
        // extra.
        int count = (players.has("online") ? players.get("online").getAsInt() : 0)
                + online.size() + settings.extra();
        players.addProperty("online", count);
        // When maxPlayers is above 0, max is set so that it is never below the new online count;
        // at 0 or below, the server's max is kept.
        if (settings.maxPlayers() > 0) players.addProperty("max", Math.max(settings.maxPlayers(), count));
        if (settings.showNames() && !online.isEmpty()) {
            JsonArray sample = players.has("sample") && players.get("sample").isJsonArray()
                    ? players.getAsJsonArray("sample") : new JsonArray();
            for (FakePlayer fake : online) {
                // The cap of 12 counts entries that were already in the sample, so fakes beyond
                // that are not named, although they stay in the count.
                if (sample.size() >= 12) break;
                // Names are matched case-insensitively, so a fake with the same name as a listed
                // player is not added twice.
                if (!contains(sample, fake.name())) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("name", fake.name());
                    entry.addProperty("id", fake.uuid().toString());
                    sample.add(entry);
                }
            }
            // This is needed when the sample array was newly created; for an existing array it
            // writes back the same object.
            players.add("sample", sample);
        }
        packet.setComponent(root);
        event.markForReEncode(true);
    }

    /**
     * Returns null both when FakePresence is not available and when the UUID belongs to no fake.
     */
    private static FakePlayer byUuid(UUID uuid) {
        FakePresence presence = FakePresence.get();
        return presence == null ? null : presence.byUuid(uuid);
    }

    /**
     * Entries that are not objects, or that have no name field, never match.
     */
    private static boolean contains(JsonArray sample, String name) {
        for (JsonElement element : sample) {
            if (element.isJsonObject() && element.getAsJsonObject().has("name")
                    && name.equalsIgnoreCase(element.getAsJsonObject().get("name").getAsString())) return true;
        }
        return false;
    }
}
