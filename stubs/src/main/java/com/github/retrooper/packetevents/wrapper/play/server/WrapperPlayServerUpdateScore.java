// Stand-in for PacketEvents' update score packet: one entry's score in an objective.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.Optional;

import net.kyori.adventure.text.Component;

/**
 * There is no constructor from an event here, unlike PacketEvents.
 */
public class WrapperPlayServerUpdateScore extends PacketWrapper<WrapperPlayServerUpdateScore> {
    public enum Action { CREATE_OR_UPDATE_ITEM, REMOVE_ITEM }

    private final String entityName;
    private final Action action;
    private final String objectiveName;
    private final int value;

    /** The layout from 1.20.3 on, with display name and number format (both optional). */
    public WrapperPlayServerUpdateScore(String entityName, Action action, String objectiveName, int value,
                                        Component entityDisplayName, Object numberFormat) {
        // The display name and number format are dropped here, so no getter can return them.
        super(PacketType.Play.Server.UPDATE_SCORE);
        this.entityName = entityName;
        this.action = action;
        this.objectiveName = objectiveName;
        this.value = value;
    }

    public WrapperPlayServerUpdateScore(String entityName, Action action, String objectiveName,
                                        Optional<Integer> value) {
        this(entityName, action, objectiveName, value.orElse(0), null, null);
    }

    public String getEntityName() {
        return entityName;
    }

    public Action getAction() {
        return action;
    }

    public String getObjectiveName() {
        return objectiveName;
    }

    public int getValue() {
        return value;
    }
}
