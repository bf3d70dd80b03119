/*
 * Builds tab-list packets for fake players and sends them to one viewer at a time. add sends a
 * player-info update that adds the fakes and sets their skin, listed flag, latency, game mode and
 * display name. It then creates a one-member team for each fake that has ownTeam and passes the
 * fakes to ListScore. refresh resends only display name, listed flag and latency, and remove
 * deletes the entries and those teams. Support for UPDATE_HAT is checked once in the constructor
 * and then decides both the action set and the PlayerInfo constructor.
 */
package at.obredex.fakepresence;

import at.obredex.fakepresence.core.FakePlayer;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.player.TextureProperty;
import com.github.retrooper.packetevents.protocol.player.UserProfile;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoRemove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerTeams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;

/**
 * Sendet TAB-Einträge, Teams und Listenpunkte für Fake-Spieler direkt über
 * PacketEvents. UPDATE_HAT wird nur genutzt, wenn PacketEvents die Aktion kennt
 * und der Server mindestens Protokoll 1.21.4 spricht.
 */
final class TabListSender {
    private static final int PROTOCOL_1_21_4 = 769;

    private final FakePresencePlugin plugin;
    private final boolean hatSupported;
    private final ListScore listScore;

    TabListSender(FakePresencePlugin plugin, ListScore listScore) {
        this.plugin = plugin;
        this.listScore = listScore;
        this.hatSupported = detectHat();
    }

    private static boolean detectHat() {
        try {
            // valueOf throws if this PacketEvents build has no UPDATE_HAT constant, which makes
            // detectHat return false.
            WrapperPlayServerPlayerInfoUpdate.Action.valueOf("UPDATE_HAT");
            return PacketEvents.getAPI().getServerManager().getVersion().getProtocolVersion()
                    >= PROTOCOL_1_21_4;
        } catch (final Throwable ignored) {
            return false;
        }
    }

    void add(Player viewer, Collection<FakePlayer> fakes) {
        // An empty collection sends nothing, not even the team or list-score packets.
        if (fakes.isEmpty()) return;
        List<WrapperPlayServerPlayerInfoUpdate.PlayerInfo> entries = new ArrayList<>(fakes.size());
        for (FakePlayer fake : fakes) {
            UserProfile profile = new UserProfile(fake.uuid(), fake.name());
            // A fake without a skin is sent with a profile that has no textures.
            if (fake.skin() != null) {
                profile.setTextureProperties(List.of(new TextureProperty(
                        "textures", fake.skin().value(), fake.skin().signature())));
            }
            entries.add(info(profile, fake));
        }

        EnumSet<WrapperPlayServerPlayerInfoUpdate.Action> actions = EnumSet.of(
                WrapperPlayServerPlayerInfoUpdate.Action.ADD_PLAYER,
                WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_LISTED,
                WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_LATENCY,
                WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_GAME_MODE,
                WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_DISPLAY_NAME);
        // The action is looked up by name, so the class still works with PacketEvents builds that
        // lack the constant.
        if (hatSupported) actions.add(WrapperPlayServerPlayerInfoUpdate.Action.valueOf("UPDATE_HAT"));
        send(viewer, new WrapperPlayServerPlayerInfoUpdate(actions, entries));

        for (FakePlayer fake : fakes) {
            if (!fake.ownTeam()) continue;
            // Each team is named after the fake's teamName, takes its prefix and suffix through
            // AdventureText.mini, and is sent with the fake's name as its only member.
            var info = new WrapperPlayServerTeams.ScoreBoardTeamInfo(
                    Component.text(fake.teamName()), AdventureText.mini(fake.prefix()),
                    AdventureText.mini(fake.suffix()),
                    WrapperPlayServerTeams.NameTagVisibility.ALWAYS,
                    WrapperPlayServerTeams.CollisionRule.ALWAYS,
                    NamedTextColor.WHITE,
                    WrapperPlayServerTeams.OptionData.NONE);
            send(viewer, new WrapperPlayServerTeams(fake.teamName(),
                    WrapperPlayServerTeams.TeamMode.CREATE, info, List.of(fake.name())));
        }
        listScore.send(viewer, fakes);
    }

    void refresh(Player viewer, Collection<FakePlayer> fakes) {
        if (fakes.isEmpty()) return;
        List<WrapperPlayServerPlayerInfoUpdate.PlayerInfo> entries = new ArrayList<>(fakes.size());
        // The skin is not attached here, since none of the refresh actions carry profile textures.
        for (FakePlayer fake : fakes) entries.add(info(new UserProfile(fake.uuid(), fake.name()), fake));
        send(viewer, new WrapperPlayServerPlayerInfoUpdate(EnumSet.of(
                WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_DISPLAY_NAME,
                WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_LISTED,
                WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_LATENCY), entries));
        listScore.send(viewer, fakes);
    }

    void remove(Player viewer, Collection<FakePlayer> fakes) {
        if (fakes.isEmpty()) return;
        List<UUID> uuids = new ArrayList<>(fakes.size());
        for (FakePlayer fake : fakes) uuids.add(fake.uuid());
        send(viewer, new WrapperPlayServerPlayerInfoRemove(uuids));
        for (FakePlayer fake : fakes) {
            if (fake.ownTeam()) {
                // REMOVE needs no team info or members, so it is sent with null info and an empty
                // list.
                send(viewer, new WrapperPlayServerTeams(fake.teamName(),
                        WrapperPlayServerTeams.TeamMode.REMOVE, (WrapperPlayServerTeams.ScoreBoardTeamInfo) null,
                        List.of()));
            }
        }
    }

    /**
     * With hat support it first tries the longer PlayerInfo constructor. If this PacketEvents
     * build lacks that constructor, NoSuchMethodError falls through to the six-argument form with
     * the same listed flag, latency, survival game mode and display name.
     */
    private WrapperPlayServerPlayerInfoUpdate.PlayerInfo info(UserProfile profile, FakePlayer fake) {
        if (hatSupported) {
            try {
                return new WrapperPlayServerPlayerInfoUpdate.PlayerInfo(profile, true, fake.latency(),
                        GameMode.SURVIVAL, AdventureText.displayName(fake), null, 0, true);
            } catch (final NoSuchMethodError ignored) {
            }
        }
        return new WrapperPlayServerPlayerInfoUpdate.PlayerInfo(profile, true, fake.latency(),
                GameMode.SURVIVAL, AdventureText.displayName(fake), null);
    }

    /**
     * Each packet is sent on its own, and a failure only logs a warning naming the viewer, so the
     * loops above go on with the next packet.
     */
    private void send(Player viewer, PacketWrapper<?> packet) {
        try {
            PacketEvents.getAPI().getPlayerManager().sendPacket(viewer, packet);
        } catch (final Throwable e) {
            plugin.getLogger().warning("Tab-Paket an " + viewer.getName() + " fehlgeschlagen: " + e);
        }
    }
}
