// Stand-in for PacketEvents' EventManager: registered listeners, called by priority for each
// outgoing packet.
package com.github.retrooper.packetevents.event;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventManager {
    private final List<PacketListenerCommon> listeners = new CopyOnWriteArrayList<>();

    public synchronized PacketListenerCommon registerListener(PacketListenerCommon listener) {
        listeners.add(listener);
        listeners.sort(Comparator.comparing(PacketListenerCommon::getPriority));
        return listener;
    }

    public void unregisterListener(PacketListenerCommon listener) {
        listeners.remove(listener);
    }

    /**
     * Only send events are dispatched here, while PacketEvents' callEvent takes any packet event,
     * received ones too.
     */
    public void callEvent(PacketSendEvent event) {
        for (PacketListenerCommon listener : listeners) {
            listener.onPacketSend(event);
        }
    }
}
