// Stand-in for PacketEvents' TextureProperty.
package com.github.retrooper.packetevents.protocol.player;

public record TextureProperty(String name, String value, String signature) {
}
