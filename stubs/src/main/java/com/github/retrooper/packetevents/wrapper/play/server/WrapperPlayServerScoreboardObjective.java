// Stand-in for PacketEvents' scoreboard objective packet: creates, changes or removes an
// objective, shown as numbers or hearts.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import net.kyori.adventure.text.Component;

public class WrapperPlayServerScoreboardObjective extends PacketWrapper<WrapperPlayServerScoreboardObjective> {
    public enum ObjectiveMode { CREATE, REMOVE, UPDATE }

    public enum RenderType { INTEGER, HEARTS }

    /**
     * All final here, whereas PacketEvents' wrapper has setters for these fields.
     */
    private final String name;
    private final ObjectiveMode mode;
    /**
     * Kept but never returned here, unlike PacketEvents, which has getDisplayName.
     */
    private final Component displayName;
    private final RenderType renderType;

    public WrapperPlayServerScoreboardObjective(String name, ObjectiveMode mode, Component displayName,
                                                RenderType renderType) {
        super(PacketType.Play.Server.SCOREBOARD_OBJECTIVE);
        this.name = name;
        this.mode = mode;
        this.displayName = displayName;
        this.renderType = renderType;
    }

    public WrapperPlayServerScoreboardObjective(PacketSendEvent event) {
        super(event);
        WrapperPlayServerScoreboardObjective packet = (WrapperPlayServerScoreboardObjective) sent;
        this.name = packet.name;
        this.mode = packet.mode;
        this.displayName = packet.displayName;
        this.renderType = packet.renderType;
    }

    public String getName() {
        return name;
    }

    public ObjectiveMode getMode() {
        return mode;
    }

    public RenderType getRenderType() {
        return renderType;
    }
}
