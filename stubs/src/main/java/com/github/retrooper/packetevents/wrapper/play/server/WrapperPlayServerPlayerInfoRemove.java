// Stand-in for PacketEvents' player info remove packet: the profile ids to drop from the tab list.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class WrapperPlayServerPlayerInfoRemove extends PacketWrapper<WrapperPlayServerPlayerInfoRemove> {
    private List<UUID> profileIds;

    public WrapperPlayServerPlayerInfoRemove(List<UUID> profileIds) {
        super(PacketType.Play.Server.PLAYER_INFO_REMOVE);
        this.profileIds = profileIds;
    }

    public WrapperPlayServerPlayerInfoRemove(PacketSendEvent event) {
        super(event);
        // Copies the ids from the earlier wrapper object, whereas PacketEvents decodes them from
        // the packet's bytes.
        this.profileIds = new ArrayList<>(((WrapperPlayServerPlayerInfoRemove) sent).profileIds);
    }

    public List<UUID> getProfileIds() {
        return profileIds;
    }

    public void setProfileIds(List<UUID> profileIds) {
        this.profileIds = profileIds;
    }
}
