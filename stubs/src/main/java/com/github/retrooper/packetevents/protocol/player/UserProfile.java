// Stand-in for PacketEvents' UserProfile: a game profile with its texture properties.
package com.github.retrooper.packetevents.protocol.player;

import java.util.List;
import java.util.UUID;

public final class UserProfile {
    private final UUID uuid;
    private final String name;
    /**
     * Empty and immutable until set, so adding to it throws here; PacketEvents starts with a
     * mutable list.
     */
    private List<TextureProperty> textureProperties = List.of();

    public UserProfile(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public List<TextureProperty> getTextureProperties() {
        return textureProperties;
    }

    public void setTextureProperties(List<TextureProperty> textureProperties) {
        this.textureProperties = textureProperties;
    }
}
