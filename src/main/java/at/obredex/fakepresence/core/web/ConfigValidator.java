/*
 * Checks a nested config map in a fixed order and stops at the first problem, returning a German
 * message, or null when nothing is wrong. The names list is required. Other sections are checked
 * when present, and when absent they pass. get resolves dotted paths such as tab-list.min-online
 * through nested maps, and range turns each numeric bound into a message in one shared format.
 */
package at.obredex.fakepresence.core.web;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Validates a config map and reports the first problem found.
 */
final class ConfigValidator {

    /**
     * The same character rule applies to fake player names and skin source names: 1 to 16 letters,
     * digits or underscores.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");
    private static final Pattern RANK_ID = Pattern.compile("[A-Za-z0-9_\\-]{1,32}");
    /**
     * Matches an hour span such as 18-23, with optional spaces. Each side may have two digits, so
     * values up to 99 pass here, and the over-24 test further down rejects them.
     */
    private static final Pattern HOURS = Pattern.compile("\\s*\\d{1,2}\\s*-\\s*\\d{1,2}\\s*");
    /**
     * Matches a single count such as 8 or a span such as 6-10, with up to three digits per side.
     */
    private static final Pattern COUNT = Pattern.compile("\\s*\\d{1,3}\\s*(-\\s*\\d{1,3}\\s*)?");

    private ConfigValidator() {}

    /** @return null when valid, otherwise a human-readable complaint */
    static String validate(Map<String, Object> config) {
        // A missing names key, or one that is not a list, fails at once. An empty list passes.
        if (!(config.get("names") instanceof List<?> list)) {
            return "Namensliste fehlt.";
        }
        if (list.size() > 1000) {
            return "Höchstens 1000 Namen.";
        }
        for (Object name : list) {
            // String.valueOf lets non-string entries be checked too. A number 42 passes as the
            // name 42, and a null entry fails as the text null.
            if (!NAME.matcher(String.valueOf(name)).matches()) {
                return "Ungültiger Name: '" + name + "' (max. 16 Zeichen, nur A-Z, 0-9, _).";
            }
        }
        // Skin sources are optional. A value of a type other than a list is ignored rather than
        // rejected.
        if (get(config, "skins.sources") instanceof List<?> skins) {
            if (skins.size() > 200) {
                return "Höchstens 200 Skin-Namen.";
            }
            for (Object skin : skins) {
                if (!NAME.matcher(String.valueOf(skin)).matches()) {
                    return "Ungültiger Skin-Name: '" + skin + "'.";
                }
            }
        }
        // Protected commands may carry a leading slash.
        if (get(config, "protection.commands") instanceof List<?> cmds) {
            for (Object cmd : cmds) {
                // Accepts forms such as /spawn or essentials:home, with 1 to 32 characters after
                // the optional slash.
                if (!String.valueOf(cmd).matches("/?[A-Za-z0-9_:-]{1,32}")) {
                    return "Ungültiger Befehl im Schutz: '" + cmd + "'.";
                }
            }
        }
        // Timezone ids are alphanumeric plus "/", "_", "-" and "+".
        Object timezone = get(config, "schedule.timezone");
        // The length range starts at zero, so an empty timezone string passes.
        if (timezone != null && !String.valueOf(timezone).matches("[A-Za-z0-9_/+-]{0,40}")) {
            return "Zeitzone ungültig.";
        }
        // Each range call returns null when the key is absent or in range, so this chain returns
        // the first complaint in the order listed.
        String problem;
        if ((problem = range(config, "tab-list.min-online", 0, 1000)) != null) {
            return problem;
        }
        if ((problem = range(config, "tab-list.max-online", 0, 1000)) != null) {
            return problem;
        }
        if ((problem = range(config, "tab-list.change-interval-min-seconds", 5, 86_400)) != null) {
            return problem;
        }
        if ((problem = range(config, "tab-list.change-interval-max-seconds", 5, 86_400)) != null) {
            return problem;
        }
        if ((problem = range(config, "tab-list.rejoin-after-min-seconds", 1, 86_400)) != null) {
            return problem;
        }
        if ((problem = range(config, "tab-list.rejoin-after-max-seconds", 1, 86_400)) != null) {
            return problem;
        }
        if ((problem = range(config, "tab-list.session-min-minutes", 0, 100_000)) != null) {
            return problem;
        }
        if ((problem = range(config, "tab-list.session-max-minutes", 0, 100_000)) != null) {
            return problem;
        }
        if ((problem = range(config, "tab-list.latency-min", 0, 10_000)) != null) {
            return problem;
        }
        if ((problem = range(config, "tab-list.latency-max", 0, 10_000)) != null) {
            return problem;
        }
        if ((problem = range(config, "server-list.extra", 0, 100_000)) != null) {
            return problem;
        }
        if ((problem = range(config, "server-list.max-players", 0, 1_000_000)) != null) {
            return problem;
        }
        if ((problem = range(config, "web.port", 1, 65_535)) != null) {
            return problem;
        }
        if ((problem = range(config, "real-players.players-per-fake-removed", 0, 1000)) != null) {
            return problem;
        }
        if ((problem = range(config, "real-players.hide-all-at", 0, 100_000)) != null) {
            return problem;
        }
        if ((problem = range(config, "afk.chance-percent", 0, 90)) != null) {
            return problem;
        }
        if ((problem = range(config, "name-generator.count", 0, 500)) != null) {
            return problem;
        }
        // Bounds of ±2,000,000,000 fit range's int parameters. Any seed beyond them fails.
        if ((problem = range(config, "name-generator.seed", -2_000_000_000, 2_000_000_000)) != null) {
            return problem;
        }
        if ((problem = range(config, "web.session-days", 1, 365)) != null) {
            return problem;
        }
        // Each entry maps an hour span to a player count, for example 18-23 to 6-10. Key and value
        // are both checked as text.
        if (get(config, "schedule.times") instanceof Map<?, ?> times) {
            for (Map.Entry<?, ?> entry : times.entrySet()) {
                if (!HOURS.matcher(String.valueOf(entry.getKey())).matches()) {
                    return "Zeitplan: Uhrzeit '" + entry.getKey() + "' ungültig (z.B. 18-23).";
                }
                if (!COUNT.matcher(String.valueOf(entry.getValue())).matches()) {
                    return "Zeitplan: Anzahl '" + entry.getValue() + "' ungültig (z.B. 6-10).";
                }
                // Hours run from 0 to 24; reject anything above.
                for (String part : String.valueOf(entry.getKey()).split("-")) {
                    // parseInt cannot fail here, because HOURS already limited each side to one or
                    // two digits. For example, 25-26 passes the pattern but fails this test.
                    if (Integer.parseInt(part.trim()) > 24) {
                        return "Zeitplan: Stunden gehen von 0 bis 24.";
                    }
                }
            }
        }
        // Rank ids are the map keys. Each value must itself be a map, with optional weight and
        // sort entries.
        if (config.get("ranks") instanceof Map<?, ?> ranks) {
            for (Map.Entry<?, ?> entry : ranks.entrySet()) {
                if (!RANK_ID.matcher(String.valueOf(entry.getKey())).matches()) {
                    return "Rang-ID '" + entry.getKey() + "' ungültig (nur A-Z, 0-9, _ und -).";
                }
                if (!(entry.getValue() instanceof Map<?, ?> rank)) {
                    return "Rang '" + entry.getKey() + "' ist ungültig.";
                }
                Object weight = rank.get("weight");
                // A missing weight is allowed. A weight of any type other than a number is
                // rejected.
                if (weight != null && !(weight instanceof Number)) {
                    return "Rang '" + entry.getKey() + "': Gewicht muss eine Zahl sein.";
                }
                Object sort = rank.get("sort");
                // The length is measured on the text form, so a numeric sort of 1234567890123,
                // which has 13 digits, fails.
                if (sort != null && String.valueOf(sort).length() > 12) {
                    return "Rang '" + entry.getKey() + "': Sortierschlüssel max. 12 Zeichen.";
                }
            }
        }
        return null;
    }

    /** Range check for one optional numeric key (null when absent or in range). */
    private static String range(Map<String, Object> config, String path, int min, int max) {
        Object value = get(config, path);
        // An absent key passes.
        if (value == null) {
            return null;
        }
        if (!(value instanceof Number number)) {
            return path + " muss eine Zahl sein.";
        }
        // Bounds are inclusive and compared as doubles. So 5.5 passes for the 5 to 86400 interval,
        // while web.port 0 gives "web.port muss zwischen 1 und 65535 liegen."
        return number.doubleValue() < min || number.doubleValue() > max
                ? path + " muss zwischen " + min + " und " + max + " liegen." : null;
    }

    /**
     * Walks one map level per dot-separated key. If any intermediate value is not a map, the path
     * counts as absent and null is returned.
     */
    private static Object get(Map<String, Object> map, String path) {
        Object current = map;
        for (String key : path.split("\\.")) {
            if (!(current instanceof Map<?, ?> section)) {
                return null;
            }
            current = section.get(key);
        }
        return current;
    }
}
