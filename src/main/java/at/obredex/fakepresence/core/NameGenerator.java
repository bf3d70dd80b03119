/*
 * Builds up to count distinct player-like names from a Random seeded by the caller, so the same
 * seed and the same taken set give the same list. generate keeps drawing candidates from pattern,
 * which joins picks from the three pools. A candidate is kept only if it is 3 to 16 characters
 * long, matches FakePresence.VALID_NAME and is not yet used, compared in lower case. At most count
 * × 50 candidates are tried, so the result can be shorter than asked for.
 */
package at.obredex.fakepresence.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

/** Erzeugt deterministisch (per Seed) plausible Spielernamen, die noch nicht vergeben sind. */
final class NameGenerator {

    /**
     * Pools are picked uniformly by pick; FIRST and WORD are drawn for every candidate, PLACE only
     * by one pattern.
     */
    private static final String[] FIRST = {
        "Lukas", "Finn", "Leon", "Jonas", "Noah", "Elias", "Paul", "Ben", "Felix", "Luis",
        "Max", "Tim", "Jan", "Nico", "David", "Tobi", "Simon", "Fabi", "Moritz", "Julian",
        "Erik", "Lars", "Timo", "Kevin", "Marcel",
        "Mia", "Emma", "Hanna", "Lea", "Lena", "Sophie", "Marie", "Lina", "Anna", "Laura",
        "Sarah", "Nele", "Emily", "Clara", "Julia", "Lisa", "Jana", "Nina", "Zoe", "Ella",
        "Ida", "Maja",
        "Luca", "Alex", "Sam", "Jamie", "Robin", "Kim", "Chris", "Dani", "Mika", "Toni",
        "Charlie", "Jule", "Vicky"
    };

    private static final String[] WORD = {
        "Craft", "Gamer", "Pixel", "Block", "Miner", "Builds", "Plays", "HD", "MC", "Pro",
        "Wolf", "Fox", "Bear", "Storm", "Shadow", "Blaze", "Frost", "Nova", "Ninja",
        "Dragon", "Creeper", "Diamond", "Redstone", "Ender", "Cookie", "Muffin", "Panda",
        "Tiger", "Eagle", "Rocket", "Turbo", "Lucky", "Sunny", "Cool", "Epic"
    };

    private static final String[] PLACE = {
        "Bergfex", "Alpen", "Tiroler", "Steirer", "Wiener", "Pinzgauer", "Gipfel",
        "Almhirt", "Donau", "Kraxler"
    };

    private NameGenerator() {
    }

    static List<String> generate(int count, long seed, Set<String> taken) {
        Random rng = new Random(seed);
        // Taken names and names produced so far share one lower-cased set, so 'Lukas' also blocks
        // 'lukas'.
        Set<String> used = new HashSet<>();
        for (String name : taken) {
            used.add(name.toLowerCase(Locale.ROOT));
        }
        List<String> out = new ArrayList<>();
        int guard = 0;
        // For count 10 the loop stops after 500 tries even if fewer names were accepted; a count
        // of 0 or less returns an empty list.
        while (out.size() < count && guard++ < count * 50) {
            String name = pattern(rng);
            if (name.length() < 3 || name.length() > 16) {
                continue;
            }
            // used.add returns false for a duplicate, so one call both tests and records the name.
            if (FakePresence.VALID_NAME.matcher(name).matches() && used.add(name.toLowerCase(Locale.ROOT))) {
                out.add(name);
            }
        }
        return out;
    }

    private static String pattern(Random rng) {
        String first = pick(rng, FIRST);
        String word = pick(rng, WORD);
        // First and word are drawn before the switch, even for patterns that ignore word, so every
        // candidate advances the generator the same way up front. Ranges: case 0 adds a year from
        // 2005 to 2016, case 1 a number from 10 to 99, case 7 one from 100 to 999, and case 9 one
        // from 1 to 99; case 10 appends the initial, e.g. Lukas_L.
        return switch (rng.nextInt(12)) {
            case 0 -> first + "_" + (2005 + rng.nextInt(12)); // Lukas_2008
            case 1 -> first + (10 + rng.nextInt(90));
            case 2 -> "xX" + first + "Xx";
            case 3 -> first + word;                           // LukasCraft
            case 4 -> first + "_" + word;
            case 5 -> word + first;
            case 6 -> "The" + first;
            case 7 -> first.toLowerCase(Locale.ROOT) + "_" + (100 + rng.nextInt(900));
            case 8 -> pick(rng, PLACE) + "_" + first.charAt(0);
            case 9 -> word + "_" + (1 + rng.nextInt(99));     // Gamer_47
            case 10 -> first + "_" + first.substring(0, 1).toUpperCase(Locale.ROOT);
            default -> "Its" + first;
        };
    }

    private static String pick(Random rng, String[] pool) {
        return pool[rng.nextInt(pool.length)];
    }
}
