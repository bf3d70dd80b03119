/*
 * Rebuilds the active config from the bundled commented template, so comments, order and blank
 * lines survive a save. render walks the template lines with a stack of mapping indents and keys
 * to know each line's dotted path. It swaps scalar values for model values, replaces whole blocks
 * at the GENERATED paths, and appends model top-level keys the template lacks. write feeds it the
 * template and a data map; withDefaults lays loaded data over the template's parsed values, and
 * copy keeps the result from sharing maps or lists.
 */
package at.obredex.fakepresence.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Baut die aktive config.yml aus der kommentierten Vorlage: jede Zeile bleibt genau so (Kommentare,
 * Reihenfolge, Leerzeilen), geändert werden nur die wertbehafteten Zeilen. Pfade aus {@link #GENERATED}
 * werden als ganzer Block aus den Daten eingesetzt.
 */
public final class ConfigWriter {

    /** Pfade, deren Inhalt als ganzer Block aus den Daten geschrieben wird. */
    private static final Set<String> GENERATED = Set.of("names", "skins.sources", "protection.commands", "schedule.times", "ranks");
    /**
     * Keys made only of these characters are written bare; key() quotes all others, and also any
     * key starting with a digit.
     */
    private static final Pattern PLAIN = Pattern.compile("[A-Za-z0-9_.\\-]+");

    private ConfigWriter() {}

    /** Die kommentierte Standardvorlage als Zeilen (das Skelett der Config). */
    public static List<String> template() throws IOException {
        // The template is read fully as UTF-8 and split into lines, so both \n and \r\n endings
        // work; a missing resource becomes an IOException instead of a null return.
        try (InputStream in = ConfigWriter.class.getResourceAsStream("/fakepresence-default-config.yml")) {
            if (in == null) throw new IOException("Vorlage fehlt im Jar");
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().toList();
        }
    }

    /** Schreibt die Config-Datei (Vorlage + Werte) an den Ziel-Pfad. */
    public static void write(Path path, Map<String, Object> data) throws IOException {
        // The template is reloaded and rendered on every call, and the file is overwritten as a
        // whole.
        Files.write(path, render(template(), data), StandardCharsets.UTF_8);
    }

    /** Kern: wendet die Modellwerte auf die Vorlagenzeilen an. */
    static List<String> render(List<String> template, Map<String, Object> data) {
        List<String> out = new ArrayList<>();
        // indents and keys grow and shrink together: entry n holds the indent and key of the n-th
        // open mapping header, so joining keys gives the parent path of the current line.
        List<Integer> indents = new ArrayList<>();   // Mappings-Stapel
        List<String> keys = new ArrayList<>();
        Set<String> topKeys = new HashSet<>();       // top-level Schlüssel, die die Vorlage besitzt
        int skipping = -1;                           // Einrückung eines ersetzten Blocks; tiefere Zeilen entfallen

        for (String line : template) {
            String trimmed = line.trim();
            int indent = indentOf(line);

            if (skipping >= 0) {
                // While skipping, every non-empty line indented deeper than the replaced key is
                // dropped, comments and list items included; the first blank line or line at or
                // above that indent ends the skip and is then handled normally.
                if (!trimmed.isEmpty() && indent > skipping) continue;
                skipping = -1;
            }
            // Blank lines, comments and list items pass through unchanged and never touch the key
            // stack.
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("- ")) {
                out.add(line);
                continue;
            }
            int colon = keyColon(trimmed);
            if (colon < 0) { out.add(line); continue; }   // kein Mapping-Eintrag (Flow-Liste, `---`, …)

            // Open headers at the same or a deeper indent are closed first. Example: after "a:" at
            // indent 0 and "  b: 1" at indent 2 (path a.b), a line "c: 2" at indent 0 pops a and
            // gets the path c.
            while (!indents.isEmpty() && indent <= indents.get(indents.size() - 1)) {
                indents.remove(indents.size() - 1);
                keys.remove(keys.size() - 1);
            }
            String key = unquote(trimmed.substring(0, colon));
            String afterKey = trimmed.substring(colon + 1).trim();
            String full = keys.isEmpty() ? key : String.join(".", keys) + "." + key;
            // Only top-level keys are recorded; they decide which model entries still need
            // appending at the end.
            if (keys.isEmpty()) topKeys.add(key);
            String prefix = line.substring(0, indent);

            // A generated path is replaced only when the model has a value for it; otherwise the
            // template's own block is kept line by line.
            if (GENERATED.contains(full) && get(data, full) != null) {
                // Schlüsselzeile bleibt, der Block aus den Daten ersetzt den Vorlageninhalt.
                Object value = get(data, full);
                // The key is kept exactly as written in the template, but any comment after the
                // colon is dropped; the new block goes two spaces deeper than the key.
                out.add(prefix + trimmed.substring(0, colon + 1));
                emit(out, value, indent + 2);
                skipping = indent;
            } else if (afterKey.isEmpty() || afterKey.startsWith("#")) {
                // Mapping-Kopf: Kinder folgen tiefer eingerückt.
                out.add(line);
                indents.add(indent);
                keys.add(key);
            } else {
                // Skalar-Zeile: Wert im Modell gesetzt → durch den Modellwert ersetzen, sonst unverändert lassen.
                Object value = get(data, full);
                // A missing value, or a model map or list at a scalar template position, leaves
                // the template line as it is.
                if (value == null || value instanceof Map || value instanceof List) out.add(line);
                else out.add(prefix + trimmed.substring(0, colon + 1) + " " + scalar(value));
            }
        }

        // Top-level Einträge ohne Vorlagenzeile am Ende anhängen.
        for (Map.Entry<String, Object> leftover : data.entrySet()) {
            // Model entries are visited in the map's own order; each top-level key the template
            // lacks is set off by a blank line and written as a scalar or a nested block.
            if (topKeys.contains(leftover.getKey())) continue;
            out.add("");
            if (leftover.getValue() instanceof Map<?, ?> || leftover.getValue() instanceof List<?>) {
                out.add(key(leftover.getKey()) + ":");
                emit(out, leftover.getValue(), 2);
            } else {
                out.add(key(leftover.getKey()) + ": " + scalar(leftover.getValue()));
            }
        }
        return out;
    }

    /** Gibt einen generierten Wert (Map/Liste) als eingerückten YAML-Block aus. */
    private static void emit(List<String> out, Object node, int indent) {
        String pad = " ".repeat(indent);
        if (node instanceof List<?> list) {
            // List items are written through scalar, so a map or list inside a list becomes one
            // quoted string of its String.valueOf form.
            for (Object item : list) out.add(pad + "- " + scalar(item));
        } else if (node instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> e : map.entrySet()) {
                Object value = e.getValue();
                if (value instanceof Map<?, ?> || value instanceof List<?>) {
                    // Map keys are stringified and quoted if needed; nested maps and lists recurse
                    // two spaces deeper.
                    out.add(pad + key(String.valueOf(e.getKey())) + ":");
                    emit(out, value, indent + 2);
                } else {
                    out.add(pad + key(String.valueOf(e.getKey())) + ": " + scalar(value));
                }
            }
        }
    }

    /** Mapping-Schlüssel, wenn nötig in Anführungszeichen. */
    private static String key(String key) {
        // Example: names stays bare, while "my key" and "1st" are quoted.
        return PLAIN.matcher(key).matches() && !key.matches("[0-9].*") ? key : "\"" + esc(key) + "\"";
    }

    private static String scalar(Object o) {
        // null is written as an empty quoted string, and a Double as its truncated long value,
        // e.g. 2.7 as 2; any other value that is not a Boolean, Integer or Long is quoted and
        // escaped.
        if (o == null) return "\"\"";
        if (o instanceof Boolean || o instanceof Integer || o instanceof Long) return String.valueOf(o);
        if (o instanceof Double d) return String.valueOf(d.longValue());
        return "\"" + esc(String.valueOf(o)) + "\"";
    }

    private static String esc(String s) {
        // Backslashes are doubled before quotes are escaped, so the added escapes are not doubled
        // again; newlines become spaces so a value stays on one line.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ");
    }

    /** Werte-Zugriff über Punktpfad im verschachtelten Map-Modell. */
    private static Object get(Map<String, Object> data, String path) {
        Object cur = data;
        // Each dotted segment descends one map; if a step lands on a non-map, the lookup yields
        // null. Example: skins.sources with skins set to a string gives null.
        for (String part : path.split("\\.")) {
            if (!(cur instanceof Map<?, ?> m)) return null;
            cur = m.get(part);
        }
        return cur;
    }

    /** Sucht einen Mapping-Doppelpunkt außerhalb von Anführungszeichen (YAML-Regel: ':' gefolgt von Leerzeichen/Ende). */
    private static int keyColon(String trimmed) {
        boolean quoted = false;
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            // Double quotes toggle a quoted state so a colon inside a quoted key is passed over; a
            // colon counts only when followed by a space or at the end, so text like 12:30 is not
            // taken as a key.
            if (c == '"') quoted = !quoted;
            else if (c == ':' && !quoted && (i + 1 == trimmed.length() || trimmed.charAt(i + 1) == ' ')) return i;
        }
        return -1;
    }

    private static String unquote(String key) {
        String k = key.trim();
        // Only one pair of surrounding double quotes is removed; escapes inside stay as written.
        return k.length() >= 2 && k.startsWith("\"") && k.endsWith("\"") ? k.substring(1, k.length() - 1) : k;
    }

    private static int indentOf(String line) {
        int i = 0;
        while (i < line.length() && line.charAt(i) == ' ') i++;
        return i;
    }

    /** Legt die geladenen Werte über die Standardwerte der Vorlage. */
    public static Map<String, Object> withDefaults(Map<String, Object> data) {
        try {
            // Both the template tree and the data are deep-copied first, because merge writes into
            // the defaults map and inserts override values directly; the copies keep the caller's
            // maps and the parsed tree from being changed or shared.
            Map<String, Object> merged = (Map<String, Object>) copy(MiniYaml.parse(template()).tree());
            merge(merged, (Map<String, Object>) copy(data), "");
            return merged;
        } catch (IOException e) { return (Map<String, Object>) copy(data); }
    }

    private static void merge(Map<String, Object> defaults, Map<String, Object> overrides, String path) {
        for (Map.Entry<String, Object> e : overrides.entrySet()) {
            String full = path.isEmpty() ? e.getKey() : path + "." + e.getKey();
            Object d = defaults.get(e.getKey());
            // Only map-on-map entries recurse. GENERATED paths are replaced whole, so a loaded
            // ranks map supplies all ranks instead of adding to the template's; any other
            // override, null included, replaces the default.
            if (d instanceof Map<?, ?> && e.getValue() instanceof Map<?, ?> && !GENERATED.contains(full)) {
                merge((Map<String, Object>) d, (Map<String, Object>) e.getValue(), full);
            } else {
                defaults.put(e.getKey(), e.getValue());
            }
        }
    }

    public static Object copy(Object o) {
        if (o instanceof Map<?, ?> m) {
            Map<String, Object> c = new LinkedHashMap<>();
            // Keys become strings and a LinkedHashMap keeps the source order; values other than
            // maps and lists are returned as the same object.
            m.forEach((k, v) -> c.put(String.valueOf(k), copy(v)));
            return c;
        }
        if (o instanceof List<?> l) {
            List<Object> c = new ArrayList<>();
            l.forEach(v -> c.add(copy(v)));
            return c;
        }
        return o;
    }
}
