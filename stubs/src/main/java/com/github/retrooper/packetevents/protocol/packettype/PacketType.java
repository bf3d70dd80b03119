// Stand-in for PacketEvents' PacketType: the packet types the plug-in and the host send.
package com.github.retrooper.packetevents.protocol.packettype;

public final class PacketType {
    private PacketType() {
    }

    public static final class Play {
        private Play() {
        }

        public enum Server implements PacketTypeCommon {
            PLAYER_INFO_UPDATE, PLAYER_INFO_REMOVE, TEAMS, UPDATE_SCORE, DISPLAY_SCOREBOARD, SCOREBOARD_OBJECTIVE
        }
    }

    public static final class Status {
        private Status() {
        }

        public enum Server implements PacketTypeCommon {
            RESPONSE
        }
    }
}
