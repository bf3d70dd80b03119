// Stand-in for PacketEvents' ServerVersion: the versions the plug-in and the host name.
package com.github.retrooper.packetevents.manager.server;

public enum ServerVersion {
    V_1_20_3(765), V_1_21_4(769);

    private final int protocolVersion;

    ServerVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public boolean isNewerThanOrEquals(ServerVersion other) {
        return protocolVersion >= other.protocolVersion;
    }
}
