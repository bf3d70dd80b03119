// Stand-in for PacketEvents' API object: its event, server and player managers.
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.event.EventManager;
import com.github.retrooper.packetevents.manager.player.PlayerManager;
import com.github.retrooper.packetevents.manager.server.ServerManager;
import com.github.retrooper.packetevents.manager.server.ServerVersion;

public final class PacketEventsAPI {
    private final EventManager eventManager = new EventManager();
    private final PlayerManager playerManager = new PlayerManager();
    private final ServerManager serverManager;

    /**
     * The server version is fixed by this constructor, whereas PacketEvents' server manager reads
     * it from the running server.
     */
    public PacketEventsAPI(ServerVersion version) {
        this.serverManager = new ServerManager(version);
    }

    public EventManager getEventManager() {
        return eventManager;
    }

    public PlayerManager getPlayerManager() {
        return playerManager;
    }

    public ServerManager getServerManager() {
        return serverManager;
    }
}
