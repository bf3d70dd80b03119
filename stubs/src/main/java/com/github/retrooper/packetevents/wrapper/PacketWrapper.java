// Stand-in for PacketEvents' PacketWrapper: a packet of one type. Built from an event, it becomes
// the event's last used wrapper.
package com.github.retrooper.packetevents.wrapper;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;

public abstract class PacketWrapper<T extends PacketWrapper<T>> {
    private final PacketTypeCommon packetType;
    /** The packet this wrapper was read from, when built from an event. */
    protected final PacketWrapper<?> sent;

    protected PacketWrapper(PacketTypeCommon packetType) {
        this.packetType = packetType;
        this.sent = null;
    }

    protected PacketWrapper(PacketSendEvent event) {
        this.packetType = event.getPacketType();
        this.sent = event.getPacket();
        event.setLastUsedWrapper(this);
    }

    public PacketTypeCommon getPacketType() {
        return packetType;
    }
}
