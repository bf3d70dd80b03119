/*
 * Keeps the rank definitions read from the config's ranks section and hands out one at random,
 * weighted by each rank's weight. load must run before random or byId return anything, and each
 * call replaces the previous list and its weight total.
 */
package at.obredex.fakepresence.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public final class Ranks {

    /**
     * Fields hold config text as read; an empty team means the rank uses none.
     */
    public record Rank(String id, String prefix, String suffix, String sort,
                       int weight, String team, String nameColor) {

        /** Ob für den Rang ein Team gesetzt ist. */
        public boolean usesTeam() {
            return team != null && !team.isEmpty();
        }
    }

    private final List<Rank> ranks = new ArrayList<>();
    /**
     * Sum of all clamped weights, kept in step with ranks by load; random draws below it.
     */
    private int totalWeight;

    void load(MiniYaml config) {
        ranks.clear();
        totalWeight = 0;
        for (String id : config.keys("ranks")) {
            String base = "ranks." + id + ".";
            // Negative weights are clamped to 0, so such a rank is never drawn at random, but byId
            // still finds it.
            int weight = Math.max(0, config.getInt(base + "weight", 1));
            ranks.add(new Rank(id,
                config.getString(base + "prefix", ""),
                config.getString(base + "suffix", ""),
                config.getString(base + "sort", "zzzz"),
                weight,
                config.getString(base + "team", ""),
                config.getString(base + "name-color", "gray")));
            totalWeight += weight;
        }
    }

    public Rank random() {
        if (ranks.isEmpty() || totalWeight <= 0) {
            return null;
        }
        // With weights 3 and 1, rolls 0 to 2 end in the first rank and roll 3 in the second.
        int roll = ThreadLocalRandom.current().nextInt(totalWeight);
        for (Rank rank : ranks) {
            roll -= rank.weight();
            if (roll < 0) {
                return rank;
            }
        }
        return ranks.get(ranks.size() - 1);
    }

    public Rank byId(String id) {
        for (Rank rank : ranks) {
            // Case-insensitive; the first match in config order wins.
            if (rank.id().equalsIgnoreCase(id)) {
                return rank;
            }
        }
        return null;
    }

    public List<Rank> all() {
        // An unmodifiable snapshot, so callers cannot change the list.
        return List.copyOf(ranks);
    }

    List<String> teamNames() {
        List<String> names = new ArrayList<>();
        for (Rank rank : ranks) {
            // Distinct team names in order of first use; ranks without a team are left out.
            if (rank.usesTeam() && !names.contains(rank.team())) {
                names.add(rank.team());
            }
        }
        return names;
    }
}
