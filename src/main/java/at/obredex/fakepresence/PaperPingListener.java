/*
 * Raises the player count on Paper's server-list ping and adds fake names to the hover list.
 * onPing adds fakes and extra to the count, raises max if set, and then writes names. It uses
 * Paper's listed-player API when present and falls back to the player sample otherwise. That API
 * is found by reflection once in the static block, so the class still loads where it does not
 * exist.
 */
package at.obredex.fakepresence;

import at.obredex.fakepresence.core.FakePlayer;
import at.obredex.fakepresence.core.FakePresence;

import com.destroystokyo.paper.event.server.PaperServerListPingEvent;
import com.destroystokyo.paper.profile.PlayerProfile;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Ergänzt den Server-List-Ping auf Paper um Fake-Spieler.
 *
 * Gibt es getListedPlayers/ListedPlayerInfo, werden die Namen dort eingetragen;
 * sonst wird auf die Spieler-Stichprobe (getPlayerSample) ausgewichen.
 */
final class PaperPingListener implements Listener {
    /**
     * Stays null when the lookup fails, which makes onPing use the player sample directly.
     */
    private static final MethodHandle GET_LISTED;
    private static final MethodHandle NEW_LISTED;

    static {
        MethodHandle getter = null;
        MethodHandle constructor = null;
        try {
            Class<?> listed = Class.forName("com.destroystokyo.paper.event.server.PaperServerListPingEvent$ListedPlayerInfo");
            var lookup = MethodHandles.publicLookup();
            getter = lookup.findVirtual(PaperServerListPingEvent.class, "getListedPlayers",
                    MethodType.methodType(List.class));
            // Failure here leaves GET_LISTED set but NEW_LISTED null; addListed then throws on its
            // first invoke and falls back to the sample.
            constructor = lookup.findConstructor(listed, MethodType.methodType(void.class, String.class, UUID.class));
        } catch (final Throwable ignored) {
        }
        GET_LISTED = getter;
        NEW_LISTED = constructor;
    }

    /**
     * HIGH runs after normal-priority listeners, and cancelled pings are skipped.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPing(PaperServerListPingEvent event) {
        FakePresence presence = FakePresence.get();
        if (presence == null) return;
        FakePresence.ListSettings settings = presence.listSettings();
        if (!settings.enabled()) return;
        List<FakePlayer> online = presence.online();

        // getNumPlayers already holds the real count, for example 4 + 3 fakes + 2 extra = 9.
        event.setNumPlayers(event.getNumPlayers() + online.size() + settings.extra());
        if (settings.maxPlayers() > 0) {
            // This reads the updated count, so the max never shows fewer slots than the total.
            event.setMaxPlayers(Math.max(settings.maxPlayers(), event.getNumPlayers()));
        }
        // Names are not added when the event hides players or when there are no fakes to name,
        // though the count above still applies.
        if (!settings.showNames() || event.shouldHidePlayers() || online.isEmpty()) return;
        if (GET_LISTED != null && addListed(event, online)) return;
        addSample(event, online);
    }

    @SuppressWarnings("unchecked")
    private static boolean addListed(PaperServerListPingEvent event, List<FakePlayer> online) {
        try {
            List<Object> listed = (List<Object>) GET_LISTED.invoke(event);
            for (FakePlayer fake : online) {
                if (listed.size() >= 12) break;
                listed.add(NEW_LISTED.invoke(fake.name(), fake.uuid()));
            }
            return true;
        } catch (final Throwable ignored) {
            return false;
        }
    }

    /**
     * Adds profiles to the event's mutable sample until it holds 12 entries, counting the real
     * players already in it.
     */
    private static void addSample(PaperServerListPingEvent event, List<FakePlayer> online) {
        List<PlayerProfile> sample = event.getPlayerSample();
        for (FakePlayer fake : online) {
            if (sample.size() >= 12) break;
            sample.add(Bukkit.createProfile(fake.uuid(), fake.name()));
        }
    }
}
