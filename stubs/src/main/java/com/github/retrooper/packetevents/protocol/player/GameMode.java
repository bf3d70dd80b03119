// Stand-in for PacketEvents' GameMode.
package com.github.retrooper.packetevents.protocol.player;

public enum GameMode {
    SURVIVAL
}
