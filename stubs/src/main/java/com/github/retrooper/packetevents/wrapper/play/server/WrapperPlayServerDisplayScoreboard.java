// Stand-in for PacketEvents' display scoreboard packet: which objective a slot shows (0 = list).
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerDisplayScoreboard extends PacketWrapper<WrapperPlayServerDisplayScoreboard> {
    /**
     * Final here, whereas PacketEvents' wrapper has setters for position and score name.
     */
    private final int position;
    private final String scoreName;

    public WrapperPlayServerDisplayScoreboard(int position, String scoreName) {
        super(PacketType.Play.Server.DISPLAY_SCOREBOARD);
        this.position = position;
        this.scoreName = scoreName;
    }

    public WrapperPlayServerDisplayScoreboard(PacketSendEvent event) {
        super(event);
        WrapperPlayServerDisplayScoreboard packet = (WrapperPlayServerDisplayScoreboard) sent;
        this.position = packet.position;
        this.scoreName = packet.scoreName;
    }

    public int getPosition() {
        return position;
    }

    public String getScoreName() {
        return scoreName;
    }
}
