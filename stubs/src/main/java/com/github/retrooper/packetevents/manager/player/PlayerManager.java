// Stand-in for PacketEvents' PlayerManager: the user behind each connected player.
package com.github.retrooper.packetevents.manager.player;

import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PlayerManager {
    private final Map<Object, User> users = new ConcurrentHashMap<>();

    /** Called by the host when a player connects (user) or leaves (null). */
    public void setUser(Object player, User user) {
        if (user == null) users.remove(player);
        else users.put(player, user);
    }

    public User getUser(Object player) {
        return users.get(player);
    }

    public void sendPacket(Object player, PacketWrapper<?> packet) {
        User user = users.get(player);
        if (user != null) user.sendPacket(packet);
    }
}
