// Stand-in for PacketEvents' PacketSendEvent: one outgoing packet on its way to a user. A wrapper
// built from the event reads a copy of the packet; that copy goes out only when the event is
// marked for re-encoding, as PacketEvents re-encodes the last wrapper used.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.ArrayList;
import java.util.List;

public final class PacketSendEvent {
    private final User user;
    private final PacketWrapper<?> packet;
    private final List<Runnable> tasksAfterSend = new ArrayList<>();
    private PacketWrapper<?> lastUsedWrapper;
    private boolean cancelled;
    private boolean reEncode;

    public PacketSendEvent(User user, PacketWrapper<?> packet) {
        this.user = user;
        this.packet = packet;
    }

    public PacketTypeCommon getPacketType() {
        return packet.getPacketType();
    }

    public User getUser() {
        return user;
    }

    public List<Runnable> getTasksAfterSend() {
        return tasksAfterSend;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void markForReEncode(boolean reEncode) {
        this.reEncode = reEncode;
    }

    public void setLastUsedWrapper(PacketWrapper<?> wrapper) {
        this.lastUsedWrapper = wrapper;
    }

    /** The packet as the listeners so far left it; wrappers built from this event copy it. */
    public PacketWrapper<?> getPacket() {
        return lastUsedWrapper != null ? lastUsedWrapper : packet;
    }

    /** What reaches the client once all listeners ran. */
    public PacketWrapper<?> getOutgoing() {
        return reEncode && lastUsedWrapper != null ? lastUsedWrapper : packet;
    }
}
