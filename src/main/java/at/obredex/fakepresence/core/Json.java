/*
 * Converts between JSON text and plain Java values, using a recursive-descent reader and a
 * recursive writer. parse builds one instance per call that holds the text and a cursor. value
 * looks at the next character and hands off to object, array, string, a literal check or number.
 * Each of these moves pos past what it consumed and calls value again for nested values. write
 * walks maps, iterables and scalars into a StringBuilder, and string escapes text so the output
 * can sit inside an HTML page.
 */
package at.obredex.fakepresence.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Kleiner JSON-Leser und -Schreiber ohne Abhängigkeiten: Objekte werden zu
 * {@link LinkedHashMap}, Arrays zu {@link ArrayList}, dazu String, Boolean, Zahl und null.
 */
public final class Json {

    /**
     * The whole input; it never changes after construction.
     */
    private final String text;
    /**
     * Index of the next unread character. Every reader method leaves it just past what it
     * consumed, so its caller carries on from there.
     */
    private int pos;

    /**
     * Only parse creates instances, so each parse gets its own cursor starting at 0.
     */
    private Json(String text) {
        this.text = text;
    }

    /** Liest einen JSON-Text; ganze Zahlen werden Integer (Long, wenn größer), andere Double. */
    public static Object parse(String text) {
        Json json = new Json(text);
        Object value = json.value();
        json.skipSpace();
        // After the top-level value only whitespace may remain. For "1 2" the cursor stops at the
        // 2, and the parse fails here.
        if (json.pos < text.length()) throw json.error("Zeichen nach dem Ende");
        return value;
    }

    /** Schreibt Maps, Listen, Strings, Zahlen, Booleans und null als JSON. */
    public static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    /**
     * The order of the checks matters. Map is tested before Iterable, and Integer and Long before
     * the general Number branch, so whole numbers keep their exact digits instead of going through
     * double. Any other object falls to the last branch and is written as its String.valueOf text
     * in quotes.
     */
    private static void write(StringBuilder out, Object value) {
        if (value instanceof Map<?, ?> map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : map.entrySet()) {
                // A comma goes before every entry except the first.
                if (!first) out.append(',');
                first = false;
                // Keys are always written as strings, so a key 5 comes out as "5".
                string(out, String.valueOf(e.getKey()));
                out.append(':');
                write(out, e.getValue());
            }
            out.append('}');
        } else if (value instanceof Iterable<?> list) {
            out.append('[');
            boolean first = true;
            for (Object item : list) {
                if (!first) out.append(',');
                first = false;
                write(out, item);
            }
            out.append(']');
        } else if (value instanceof Boolean || value instanceof Integer || value instanceof Long) {
            out.append(value);
        } else if (value instanceof Number n) {
            // NaN and infinity have no JSON form and are written as null.
            double d = n.doubleValue();
            // Other numbers are written through Double.toString: 2.5f gives 2.5, and 3.0 gives
            // 3.0, which parse reads back as a Double because of the dot.
            out.append(Double.isFinite(d) ? String.valueOf(d) : "null");
        } else if (value == null) {
            out.append("null");
        } else {
            string(out, String.valueOf(value));
        }
    }

    private static void string(StringBuilder out, String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> {
                    // Other control characters and '<' are escaped, so the text is safe inside HTML.
                    if (c < 0x20 || c == '<') out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
            }
        }
        out.append('"');
    }

    private Object value() {
        skipSpace();
        if (pos >= text.length()) throw error("unerwartetes Ende");
        char c = text.charAt(pos);
        if (c == '{') return object();
        if (c == '[') return array();
        if (c == '"') return string();
        // Literals are matched by prefix. Anything else, including a leading '-' or digit, falls
        // through to number, which rejects an empty match.
        if (text.startsWith("true", pos)) { pos += 4; return Boolean.TRUE; }
        if (text.startsWith("false", pos)) { pos += 5; return Boolean.FALSE; }
        if (text.startsWith("null", pos)) { pos += 4; return null; }
        return number();
    }

    private Map<String, Object> object() {
        Map<String, Object> map = new LinkedHashMap<>();
        // Steps over the opening brace, which value has already seen.
        pos++;
        skipSpace();
        if (peek() == '}') { pos++; return map; }
        while (true) {
            skipSpace();
            // Keys must be quoted strings.
            if (peek() != '"') throw error("Schlüssel erwartet");
            String key = string();
            skipSpace();
            expect(':');
            // put replaces an earlier value, so with a duplicate key the last value wins, while
            // the LinkedHashMap keeps that key at its first position.
            map.put(key, value());
            skipSpace();
            // After each member, either a comma continues the loop or the closing brace must
            // follow. At the end of input peek gives '\0', so a cut-off text fails in expect.
            if (peek() == ',') { pos++; continue; }
            expect('}');
            return map;
        }
    }

    private List<Object> array() {
        List<Object> list = new ArrayList<>();
        pos++;
        skipSpace();
        if (peek() == ']') { pos++; return list; }
        while (true) {
            // Each element goes through value, so nested arrays and objects are handled by
            // recursion.
            list.add(value());
            skipSpace();
            if (peek() == ',') { pos++; continue; }
            expect(']');
            return list;
        }
    }

    /**
     * Starts with pos on the opening quote and returns with pos just past the closing quote.
     */
    private String string() {
        StringBuilder out = new StringBuilder();
        pos++;
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == '"') return out.toString();
            if (c != '\\') { out.append(c); continue; }
            // A backslash as the last character leaves the loop and fails as an open string.
            if (pos >= text.length()) break;
            char e = text.charAt(pos++);
            switch (e) {
                case 'n' -> out.append('\n');
                case 'r' -> out.append('\r');
                case 't' -> out.append('\t');
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'u' -> {
                    if (pos + 4 > text.length()) throw error("kurzes \\u");
                    // Four hex digits become one UTF-16 char, so a surrogate pair arrives as two
                    // escapes and is rebuilt by appending both halves. A NumberFormatException
                    // from bad digits is itself an IllegalArgumentException, so callers see the
                    // same exception type.
                    out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    pos += 4;
                }
                // Any other escaped character stands for itself, which covers \", \\ and \/.
                default -> out.append(e);
            }
        }
        throw error("offener String");
    }

    private Object number() {
        int start = pos;
        while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) pos++;
        String n = text.substring(start, pos);
        if (n.isEmpty()) throw error("Wert erwartet");
        try {
            // A dot or an exponent makes the result a Double: "2e3" gives 2000.0.
            if (n.contains(".") || n.contains("e") || n.contains("E")) return Double.parseDouble(n);
            long l = Long.parseLong(n);
            // A whole number becomes an Integer when it survives a round trip through int. 42
            // stays Integer, while 3000000000 does not fit in int and stays Long. Digits beyond
            // the long range throw and are reported as an invalid number.
            return l == (int) l ? (Object) (int) l : (Object) l;
        } catch (NumberFormatException e) {
            throw error("Zahl ungültig: " + n);
        }
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private char peek() {
        // At the end of input this returns '\0', which matches none of the characters the callers
        // look for, so a check such as expect fails there.
        return pos < text.length() ? text.charAt(pos) : '\0';
    }

    private void expect(char c) {
        if (peek() != c) throw error("'" + c + "' erwartet");
        pos++;
    }

    /**
     * The exception is returned rather than thrown, so callers write throw error(...) and their
     * branch ends visibly. The message carries the cursor position.
     */
    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException("JSON: " + what + " bei Position " + pos);
    }
}
