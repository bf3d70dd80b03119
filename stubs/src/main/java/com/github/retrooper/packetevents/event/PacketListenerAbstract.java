// Stand-in for PacketEvents' PacketListenerAbstract.
package com.github.retrooper.packetevents.event;

public abstract class PacketListenerAbstract extends PacketListenerCommon {
    /**
     * PacketEvents makes this constructor public and adds a no-argument one that uses NORMAL.
     */
    protected PacketListenerAbstract(PacketListenerPriority priority) {
        super(priority);
    }
}
