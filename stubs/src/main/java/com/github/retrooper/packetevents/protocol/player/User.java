// Stand-in for PacketEvents' User: a connection. Each packet sent to it passes the registered
// listeners, then reaches the client unless cancelled; tasks after send run last.
package com.github.retrooper.packetevents.protocol.player;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.UUID;
import java.util.function.Consumer;

public final class User {
    private final UUID uuid;
    private final String name;
    private final Consumer<PacketWrapper<?>> client;

    public User(UUID uuid, String name, Consumer<PacketWrapper<?>> client) {
        this.uuid = uuid;
        this.name = name;
        this.client = client;
    }

    /** Null while the connection is in the status state (a server-list ping). */
    public UUID getUUID() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public void sendPacket(PacketWrapper<?> packet) {
        PacketSendEvent event = new PacketSendEvent(this, packet);
        PacketEvents.getAPI().getEventManager().callEvent(event);
        if (event.isCancelled()) return;
        client.accept(event.getOutgoing());
        event.getTasksAfterSend().forEach(Runnable::run);
    }
}
