// Stand-in for PacketEvents' player info update packet: entries to add to or change in the tab
// list, with the actions that say which fields count.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.player.UserProfile;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.kyori.adventure.text.Component;

public class WrapperPlayServerPlayerInfoUpdate extends PacketWrapper<WrapperPlayServerPlayerInfoUpdate> {
    public enum Action {
        ADD_PLAYER, UPDATE_GAME_MODE, UPDATE_LISTED, UPDATE_LATENCY, UPDATE_DISPLAY_NAME, UPDATE_HAT
    }

    private final EnumSet<Action> actions;
    private final List<PlayerInfo> entries = new ArrayList<>();

    public WrapperPlayServerPlayerInfoUpdate(EnumSet<Action> actions, List<PlayerInfo> entries) {
        super(PacketType.Play.Server.PLAYER_INFO_UPDATE);
        this.actions = actions;
        this.entries.addAll(entries);
    }

    public WrapperPlayServerPlayerInfoUpdate(PacketSendEvent event) {
        super(event);
        WrapperPlayServerPlayerInfoUpdate packet = (WrapperPlayServerPlayerInfoUpdate) sent;
        this.actions = EnumSet.copyOf(packet.actions);
        for (PlayerInfo info : packet.entries) {
            // Entries are new objects, but they share the profile, display name and chat session
            // objects with the sent packet. Changing a profile here therefore alters the packet
            // even without re-encoding, whereas PacketEvents decodes fresh objects.
            entries.add(new PlayerInfo(info.gameProfile, info.listed, info.latency, info.gameMode,
                    info.displayName, info.chatSession, info.listOrder, info.showHat));
        }
    }

    public EnumSet<Action> getActions() {
        return actions;
    }

    public List<PlayerInfo> getEntries() {
        return entries;
    }

    /**
     * Only listed and display name can change here; PacketEvents' PlayerInfo also has setters for
     * its other fields.
     */
    public static class PlayerInfo {
        private final UserProfile gameProfile;
        private final int latency;
        private final GameMode gameMode;
        private final Object chatSession;
        private final int listOrder;
        private final boolean showHat;
        private boolean listed;
        private Component displayName;

        public PlayerInfo(UserProfile gameProfile, boolean listed, int latency, GameMode gameMode,
                          Component displayName, Object chatSession) {
            this(gameProfile, listed, latency, gameMode, displayName, chatSession, 0, false);
        }

        public PlayerInfo(UserProfile gameProfile, boolean listed, int latency, GameMode gameMode,
                          Component displayName, Object chatSession, int listOrder, boolean showHat) {
            this.gameProfile = gameProfile;
            this.listed = listed;
            this.latency = latency;
            this.gameMode = gameMode;
            this.displayName = displayName;
            this.chatSession = chatSession;
            this.listOrder = listOrder;
            this.showHat = showHat;
        }

        public UserProfile getGameProfile() {
            return gameProfile;
        }

        public boolean isListed() {
            return listed;
        }

        public void setListed(boolean listed) {
            this.listed = listed;
        }

        public int getLatency() {
            return latency;
        }

        public Component getDisplayName() {
            return displayName;
        }

        public void setDisplayName(Component displayName) {
            this.displayName = displayName;
        }
    }
}
