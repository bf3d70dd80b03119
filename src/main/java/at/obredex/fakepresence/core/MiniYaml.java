/*
 * Turns a small YAML subset into a tree of LinkedHashMaps, ArrayLists and String, Integer or
 * Boolean leaves, then answers dotted-path lookups against it with caller-supplied defaults. parse
 * reads the lines once and keeps two parallel stacks, one of indent levels and one of the maps
 * they opened. A key with an empty value therefore becomes the parent of deeper lines until a line
 * at its indent or shallower arrives. Dash items are not placed by indent but appended to
 * whichever key was read last. stripComment and findColon share the same quote tracking. setInt
 * edits the file text directly and never touches a loaded tree, so callers must load again to see
 * the new value.
 */
package at.obredex.fakepresence.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Minimaler YAML-Parser für das Schema dieses Plugins: verschachtelte Maps, einfache Listen
 * mit Bindestrich oder in eckigen Klammern und skalare Blattwerte (String, int, boolean).
 * Anker und Multiline-Values werden nicht unterstützt.
 */
public final class MiniYaml {

    /**
     * Parsed tree in file order; tree() hands out this same map, so changes made through it show
     * up in later get calls.
     */
    private final Map<String, Object> root;

    private MiniYaml(Map<String, Object> root) {
        this.root = root;
    }

    /**
     * Reads the whole file as UTF-8 before parsing; an unreadable file ends in IOException rather
     * than an empty tree.
     */
    public static MiniYaml load(Path file) throws IOException {
        return parse(Files.readAllLines(file, StandardCharsets.UTF_8));
    }

    /**
     * Trace: 'ranks:' at indent 0 opens a map and pushes 0; '  vip:' at 2 nests under it; '
     * weight: 3' stores Integer 3 in vip; a following '  tags:' pops indent 2 (2 <= 2) but not 0,
     * so tags lands beside vip.
     */
    public static MiniYaml parse(List<String> lines) {
        Map<String, Object> root = new LinkedHashMap<>();
        List<Integer> indents = new ArrayList<>();
        List<Map<String, Object>> stack = new ArrayList<>();
        // The -1 sentinel sits below any real indent, so the pop loop can never remove root.
        indents.add(-1);
        stack.add(root);

        // Last key read and the map holding it; dash items are appended there, and items that come
        // before the first key are dropped.
        String currentKey = null;
        Map<String, Object> currentMap = null;

        for (String raw : lines) {
            String line = stripComment(raw);
            if (line.isBlank()) {
                continue;
            }
            // Only leading spaces count as indentation.
            int indent = 0;
            while (indent < line.length() && line.charAt(indent) == ' ') {
                indent++;
            }
            String trimmed = line.trim();

            // A bare '-' adds an empty String, since scalar('') fails integer parsing and returns
            // the text.
            if (trimmed.startsWith("- ") || trimmed.equals("-")) {
                if (currentKey != null && currentMap != null) {
                    // An existing list is reused so successive items append; any other value, such
                    // as the empty map that 'tags:' created, is replaced by a new list.
                    @SuppressWarnings("unchecked")
                    List<Object> list = currentMap.get(currentKey) instanceof List<?>
                        ? (List<Object>) currentMap.get(currentKey)
                        : new ArrayList<Object>();
                    currentMap.put(currentKey, list);
                    list.add(scalar(trimmed.length() > 1 ? trimmed.substring(2).trim() : ""));
                }
                continue;
            }

            // Lines with no key colon, such as 'a:b', are skipped without error.
            int colon = findColon(trimmed);
            if (colon < 0) {
                continue;
            }
            String key = unquote(trimmed.substring(0, colon).trim());
            String value = trimmed.substring(colon + 1).trim();

            // Closes every open map whose indent is at least the current one, so siblings and
            // shallower keys find their true parent.
            while (indents.size() > 1 && indent <= indents.get(indents.size() - 1)) {
                indents.remove(indents.size() - 1);
                stack.remove(stack.size() - 1);
            }
            Map<String, Object> parent = stack.get(stack.size() - 1);

            // An empty value opens a nested map and pushes its indent, making it the parent for
            // deeper lines.
            if (value.isEmpty()) {
                Map<String, Object> child = new LinkedHashMap<>();
                parent.put(key, child);
                indents.add(indent);
                stack.add(child);
            } else if (value.equals("[]")) {
                parent.put(key, new ArrayList<Object>());
            } else if (value.startsWith("[") && value.endsWith("]")) {
                List<Object> list = new ArrayList<>();
                for (String part : value.substring(1, value.length() - 1).split(",")) {
                    if (!part.isBlank()) {
                        list.add(scalar(part.trim()));
                    }
                }
                parent.put(key, list);
            } else {
                parent.put(key, scalar(value));
            }
            // Recorded for every key, including ones that opened a map, so a dash list may follow
            // any key.
            currentKey = key;
            currentMap = parent;
        }
        return new MiniYaml(root);
    }

    private static int findColon(String text) {
        boolean single = false;
        boolean dbl = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'' && !dbl) {
                single = !single;
            } else if (c == '"' && !single) {
                dbl = !dbl;
            } else if (c == ':' && !single && !dbl && (i + 1 == text.length() || text.charAt(i + 1) == ' ')) {
                return i;
            }
        }
        return -1;
    }

    /** Schneidet einen Kommentar am Zeilenende ab (#, sofern er an 1. Position oder nach Leerzeichen steht). */
    private static String stripComment(String line) {
        // Quotes are tracked so a '#' inside them survives: in 'title: "a #1"' the value is kept
        // whole.
        boolean single = false;
        boolean dbl = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\'' && !dbl) {
                single = !single;
            } else if (c == '"' && !single) {
                dbl = !dbl;
            } else if (c == '#' && !single && !dbl && (i == 0 || line.charAt(i - 1) == ' ')) {
                return line.substring(0, i);
            }
        }
        return line;
    }

    /**
     * Order matters: quoted text always stays a String ('"42"' yields the text 42, not the
     * number), then true or false in any case becomes Boolean, then Integer. Values beyond int
     * range, such as 3000000000, fall through as raw text.
     */
    private static Object scalar(String text) {
        if (text.length() >= 2 && ((text.startsWith("\"") && text.endsWith("\""))
            || (text.startsWith("'") && text.endsWith("'")))) {
            return unquote(text);
        }
        if (text.equalsIgnoreCase("true")) {
            return Boolean.TRUE;
        }
        if (text.equalsIgnoreCase("false")) {
            return Boolean.FALSE;
        }
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException ignored) {
            return text;
        }
    }

    /**
     * Strips one pair of matching outer quotes. Inside double quotes, backslash-quote and double
     * backslash are undone; inside single quotes, a doubled apostrophe becomes one. Unmatched
     * quotes leave the text as it is.
     */
    private static String unquote(String text) {
        if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
            return text.substring(1, text.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
        }
        if (text.length() >= 2 && text.startsWith("'") && text.endsWith("'")) {
            return text.substring(1, text.length() - 1).replace("''", "'");
        }
        return text;
    }

    public Map<String, Object> tree() {
        return root;
    }

    @SuppressWarnings("unchecked")
    public Object get(String path) {
        Object node = root;
        for (String part : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) {
                return null;
            }
            node = ((Map<String, Object>) map).get(part);
        }
        return node;
    }

    /**
     * Maps and lists give the default; Integer and Boolean leaves come back as text, e.g. 3
     * becomes '3'.
     */
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof Map || value instanceof List ? def : String.valueOf(value);
    }

    /**
     * Also parses text values, so a quoted '5' yields 5; Booleans, maps, lists and unparsable text
     * give the default.
     */
    public int getInt(String path, int def) {
        Object value = get(path);
        if (value instanceof Integer number) {
            return number;
        }
        if (value instanceof String text) {
            try {
                return Integer.parseInt(text.trim());
            } catch (NumberFormatException ignored) {
                return def;
            }
        }
        return def;
    }

    /**
     * Only a parsed Boolean counts; text such as 'yes' or a quoted 'true' gives the default.
     */
    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        return value instanceof Boolean b ? b : def;
    }

    /**
     * Never null: a missing path or a single scalar gives an empty list, and items are turned into
     * text with nulls left out.
     */
    public List<String> getStringList(String path) {
        Object value = get(path);
        List<String> out = new ArrayList<>();
        if (value instanceof List<?> list) {
            for (Object item : list) {
                if (item != null) {
                    out.add(String.valueOf(item));
                }
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    public List<String> keys(String path) {
        // An empty path means the top-level keys; order follows the file because the maps are
        // LinkedHashMaps.
        Object value = path.isEmpty() ? root : get(path);
        List<String> out = new ArrayList<>();
        if (value instanceof Map<?, ?> map) {
            for (Object key : ((Map<String, Object>) map).keySet()) {
                out.add(String.valueOf(key));
            }
        }
        return out;
    }

    /**
     * Setzt einen Zahlenwert in einer Top-Level-Sektion textuell. Nur der Wert-Token wird
     * ersetzt — ein Kommentar am Zeilenende bleibt erhalten. Fehlt der Schlüssel, wird die Zeile
     * direkt unter der Sektion eingefügt (fehlt auch die Sektion, wird sie angehängt).
     */
    public static void setInt(Path file, String section, String key, int value) throws IOException {
        // The section must be a bare "section:" line at indent 0. The key search ends at the next
        // line indented no deeper than the section. Keys match by prefix "key:" after trimming,
        // and only at the indent of the section's first entry, so nested subsections are skipped.
        List<String> lines = new ArrayList<>(Files.readAllLines(file, StandardCharsets.UTF_8));
        // Index of the section header, -1 until found; sectionIndent stays 0 because only indent-0
        // headers match.
        int sectionLine = -1;
        int sectionIndent = 0;
        int keyIndent = -1;
        for (int i = 0; i < lines.size(); i++) {
            // Comments are stripped before matching, so a commented-out key line reads as blank
            // and is never rewritten.
            String line = stripComment(lines.get(i));
            if (line.isBlank()) {
                continue;
            }
            int indent = indentOf(line);
            if (sectionLine < 0) {
                if (indent == 0 && line.trim().equals(section + ":")) {
                    sectionLine = i;
                    sectionIndent = indent;
                }
                continue;
            }
            // The first line indented no deeper than the section ends it.
            if (indent <= sectionIndent) {
                break;
            }
            if (keyIndent < 0) {
                keyIndent = indent;
            }
            if (indent == keyIndent && line.trim().startsWith(key + ":")) {
                String raw = lines.get(i);
                // Reached only at keyIndent; the value starts right after the first 'key:' in the
                // raw line.
                int valueStart = raw.indexOf(key + ":") + key.length() + 1;
                String rest = raw.substring(valueStart);
                // Everything from ' #' on is kept and the rest is replaced: '  weight: 3 # often'
                // set to 5 becomes '  weight: 5 # often'.
                int comment = rest.indexOf(" #");
                String tail = comment >= 0 ? rest.substring(comment) : "";
                lines.set(i, raw.substring(0, valueStart) + " " + value + tail);
                Files.write(file, lines, StandardCharsets.UTF_8);
                return;
            }
        }
        // When the section is absent, the header is appended at the end of the file and the new
        // key follows it.
        if (sectionLine < 0) {
            lines.add(section + ":");
            sectionLine = lines.size() - 1;
        }
        // Inserted right below the header with a fixed two-space indent, then the whole file is
        // written back once.
        lines.add(sectionLine + 1, "  " + key + ": " + value);
        Files.write(file, lines, StandardCharsets.UTF_8);
    }

    /**
     * Counts leading spaces the same way parse does, so both agree on levels.
     */
    private static int indentOf(String line) {
        int i = 0;
        while (i < line.length() && line.charAt(i) == ' ') {
            i++;
        }
        return i;
    }
}
