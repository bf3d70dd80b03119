// Stand-in for PacketEvents' PacketListenerCommon.
package com.github.retrooper.packetevents.event;

public abstract class PacketListenerCommon {
    private final PacketListenerPriority priority;

    protected PacketListenerCommon(PacketListenerPriority priority) {
        this.priority = priority;
    }

    public PacketListenerPriority getPriority() {
        return priority;
    }

    /**
     * No onPacketReceive hook exists here, unlike PacketEvents.
     */
    public void onPacketSend(PacketSendEvent event) {
    }
}
