// Stand-in for PacketEvents' ServerManager.
package com.github.retrooper.packetevents.manager.server;

public final class ServerManager {
    private final ServerVersion version;

    public ServerManager(ServerVersion version) {
        this.version = version;
    }

    /**
     * Returns the version the caller passed in, whereas PacketEvents detects the running server's
     * version.
     */
    public ServerVersion getVersion() {
        return version;
    }
}
