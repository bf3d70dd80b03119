// Stand-in for Paper's PaperServerListPingEvent: the ping's counts, its listed players and the
// older player sample.
package com.destroystokyo.paper.event.server;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.event.Cancellable;
import org.bukkit.event.server.ServerListPingEvent;

public class PaperServerListPingEvent extends ServerListPingEvent implements Cancellable {
    /** One name in the ping's player list. */
    public record ListedPlayerInfo(String name, UUID id) {
    }

    private final List<ListedPlayerInfo> listed = new ArrayList<>();
    private final List<PlayerProfile> sample = new ArrayList<>();
    private boolean cancelled;

    public PaperServerListPingEvent(int numPlayers, int maxPlayers) {
        super(numPlayers, maxPlayers);
    }

    public void setNumPlayers(int numPlayers) {
        this.numPlayers = numPlayers;
    }

    /**
     * This stub always gives false, unlike Paper, where setHidePlayers can turn it on.
     */
    public boolean shouldHidePlayers() {
        return false;
    }

    public List<ListedPlayerInfo> getListedPlayers() {
        return listed;
    }

    public List<PlayerProfile> getPlayerSample() {
        return sample;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
