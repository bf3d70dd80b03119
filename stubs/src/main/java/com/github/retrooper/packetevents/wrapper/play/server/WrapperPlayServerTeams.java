// Stand-in for PacketEvents' teams packet: creates a team with its look and entries, or removes it.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.Collection;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

public class WrapperPlayServerTeams extends PacketWrapper<WrapperPlayServerTeams> {
    /**
     * These are two of PacketEvents' five team modes, and the three enums below hold one constant
     * each.
     */
    public enum TeamMode { CREATE, REMOVE }

    public enum NameTagVisibility { ALWAYS }

    public enum CollisionRule { ALWAYS }

    public enum OptionData { NONE }

    public record ScoreBoardTeamInfo(Component displayName, Component prefix, Component suffix,
                                     NameTagVisibility tagVisibility, CollisionRule collisionRule,
                                     NamedTextColor color, OptionData optionData) {
    }

    private final String teamName;
    private final TeamMode teamMode;
    private final ScoreBoardTeamInfo teamInfo;
    private final Collection<String> players;

    /**
     * There is no constructor from an event here, unlike PacketEvents.
     */
    public WrapperPlayServerTeams(String teamName, TeamMode teamMode, ScoreBoardTeamInfo teamInfo,
                                  Collection<String> players) {
        super(PacketType.Play.Server.TEAMS);
        this.teamName = teamName;
        this.teamMode = teamMode;
        this.teamInfo = teamInfo;
        this.players = players;
    }

    public String getTeamName() {
        return teamName;
    }

    public TeamMode getTeamMode() {
        return teamMode;
    }

    public ScoreBoardTeamInfo getTeamInfo() {
        return teamInfo;
    }

    public Collection<String> getPlayers() {
        return players;
    }
}
