// Stand-in for a player's game client, as far as the tab list goes: applies the packets it gets
// and keeps what its tab list shows (entries with display name, latency, listed flag and skin;
// teams with prefix and suffix; scores of the objective in the list slot).
package examplehost;

import com.github.retrooper.packetevents.protocol.player.TextureProperty;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDisplayScoreboard;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoRemove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerScoreboardObjective;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerTeams;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateScore;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import static com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate.Action;

final class Client implements Consumer<PacketWrapper<?>> {
    private static final class Entry {
        String name;
        String skin;
        Component displayName;
        int latency;
        boolean listed;
    }

    private record TeamLook(Component prefix, Component suffix, Set<String> members) {
    }

    private final Map<UUID, Entry> entries = new LinkedHashMap<>();
    private final Map<String, TeamLook> teams = new HashMap<>();
    private final Map<String, Map<String, Integer>> scores = new HashMap<>();
    private final Set<String> hearts = new HashSet<>();
    private String listObjective;

    @Override
    public synchronized void accept(PacketWrapper<?> packet) {
        if (packet instanceof WrapperPlayServerPlayerInfoUpdate update) {
            for (WrapperPlayServerPlayerInfoUpdate.PlayerInfo info : update.getEntries()) {
                UUID id = info.getGameProfile().getUUID();
                if (update.getActions().contains(Action.ADD_PLAYER)) {
                    Entry added = new Entry();
                    added.name = info.getGameProfile().getName();
                    added.skin = skinOwner(info.getGameProfile().getTextureProperties());
                    entries.put(id, added);
                }
                Entry entry = entries.get(id);
                if (entry == null) continue;
                if (update.getActions().contains(Action.UPDATE_LISTED)) entry.listed = info.isListed();
                if (update.getActions().contains(Action.UPDATE_LATENCY)) entry.latency = info.getLatency();
                if (update.getActions().contains(Action.UPDATE_DISPLAY_NAME)) entry.displayName = info.getDisplayName();
            }
        } else if (packet instanceof WrapperPlayServerPlayerInfoRemove remove) {
            remove.getProfileIds().forEach(entries::remove);
        } else if (packet instanceof WrapperPlayServerTeams team) {
            // Every mode but REMOVE replaces the whole team with the packet's info and players,
            // whereas the game client adds or removes only the listed members for the add- and
            // remove-entities modes and keeps its members on an info update.
            if (team.getTeamMode() == WrapperPlayServerTeams.TeamMode.REMOVE) teams.remove(team.getTeamName());
            else teams.put(team.getTeamName(), new TeamLook(team.getTeamInfo().prefix(), team.getTeamInfo().suffix(),
                    new HashSet<>(team.getPlayers())));
        } else if (packet instanceof WrapperPlayServerUpdateScore score) {
            Map<String, Integer> objective = scores.computeIfAbsent(score.getObjectiveName(), o -> new HashMap<>());
            if (score.getAction() == WrapperPlayServerUpdateScore.Action.REMOVE_ITEM) objective.remove(score.getEntityName());
            else objective.put(score.getEntityName(), score.getValue());
        } else if (packet instanceof WrapperPlayServerScoreboardObjective objective) {
            if (objective.getMode() == WrapperPlayServerScoreboardObjective.ObjectiveMode.REMOVE) {
                scores.remove(objective.getName());
                hearts.remove(objective.getName());
                if (objective.getName().equals(listObjective)) listObjective = null;
            } else if (objective.getRenderType() == WrapperPlayServerScoreboardObjective.RenderType.HEARTS) {
                hearts.add(objective.getName());
            }
        } else if (packet instanceof WrapperPlayServerDisplayScoreboard display && display.getPosition() == 0) {
            listObjective = display.getScoreName();
        }
    }

    /** The listed entries as the tab list shows them, sorted by team name, then name. */
    synchronized List<String> tabList(Function<String, String> serverTeam) {
        MiniMessage mini = MiniMessage.miniMessage();
        List<String> lines = new ArrayList<>();
        // The real client also places spectators after everyone else before comparing team names,
        // and this copy does not; here only the team name, then the case-insensitive name, decide
        // the order.
        List<Entry> listed = entries.values().stream().filter(e -> e.listed)
                .sorted(Comparator.comparing((Entry e) -> teamOf(e.name, serverTeam))
                        .thenComparing(e -> e.name, String.CASE_INSENSITIVE_ORDER)).toList();
        for (Entry e : listed) {
            String team = teamOf(e.name, serverTeam);
            TeamLook look = teams.get(team);
            String shown = e.displayName != null ? mini.serialize(e.displayName)
                    : look == null ? e.name : mini.serialize(look.prefix()) + e.name + mini.serialize(look.suffix());
            Integer score = listObjective == null ? null : scores.getOrDefault(listObjective, Map.of()).get(e.name);
            lines.add(shown + " | " + e.latency + " ms" + (team.isEmpty() ? "" : " | team " + team)
                    + (score == null ? "" : (hearts.contains(listObjective) ? " | hearts " : " | score ") + score)
                    + (e.skin == null ? "" : " | skin " + e.skin));
        }
        return lines;
    }

    /** The team the client was sent for this name, else the server's own scoreboard team. */
    private String teamOf(String name, Function<String, String> serverTeam) {
        for (Map.Entry<String, TeamLook> team : teams.entrySet()) {
            if (team.getValue().members().contains(name)) return team.getKey();
        }
        // A real client knows only the teams it was sent; this fallback reads the server's main
        // scoreboard directly.
        String team = serverTeam.apply(name);
        return team == null ? "" : team;
    }

    /** The profile name inside a signed textures value, as the client reads it to load the skin. */
    private static String skinOwner(List<TextureProperty> properties) {
        for (TextureProperty property : properties) {
            if (!"textures".equals(property.name())) continue;
            String json = new String(Base64.getDecoder().decode(property.value()), StandardCharsets.UTF_8);
            return JsonParser.parseString(json).getAsJsonObject().get("profileName").getAsString();
        }
        return null;
    }
}
