/*
 * Turns MiniMessage-style markup into a flat list of styled text segments. parse scans the input
 * once, keeping a stack of styles where apply derives each opening tag's style from the current
 * top, and cuts the text into pieces at each recognised tag. A second pass spreads gradient or
 * rainbow colours over the code points of each run of pieces, and merge then joins neighbours with
 * identical style. color resolves names and #RRGGBB values, also for tag arguments; plain keeps
 * only the text.
 */
package at.obredex.fakepresence.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/** Kleiner Parser für MiniMessage-ähnliche Tags: {@code <tag>…</tag>}, Verlauf, Hex, Rainbow. */
public final class MiniText {

    /**
     * A run of text with one style; rgb null means no explicit colour.
     */
    public record Segment(String text, Integer rgb,
                          boolean bold, boolean italic, boolean underlined, boolean strikethrough, boolean obfuscated) {
    }

    private static final Map<String, Integer> COLORS = Map.ofEntries(
            Map.entry("black", 0x000000), Map.entry("dark_blue", 0x0000AA), Map.entry("dark_green", 0x00AA00),
            Map.entry("dark_aqua", 0x00AAAA), Map.entry("dark_red", 0xAA0000), Map.entry("dark_purple", 0xAA00AA),
            Map.entry("gold", 0xFFAA00), Map.entry("gray", 0xAAAAAA), Map.entry("grey", 0xAAAAAA),
            Map.entry("dark_gray", 0x555555), Map.entry("dark_grey", 0x555555), Map.entry("blue", 0x5555FF),
            Map.entry("green", 0x55FF55), Map.entry("aqua", 0x55FFFF), Map.entry("red", 0xFF5555),
            Map.entry("light_purple", 0xFF55FF), Map.entry("yellow", 0xFFFF55), Map.entry("white", 0xFFFFFF));

    /**
     * Style on the parse stack; gradient, when set, holds at least two colour stops.
     */
    private record State(Integer rgb, int[] gradient, boolean rainbow,
                         boolean bold, boolean italic, boolean underlined, boolean strikethrough, boolean obfuscated) {
        /**
         * Base style at the bottom of the stack, also returned by apply as the non-null result for
         * closing and reset tags.
         */
        static final State EMPTY = new State(null, null, false, false, false, false, false, false);
    }

    private MiniText() {
    }

    /** Farb-Name oder {@code #RRGGBB} als 0xRRGGBB, sonst {@code null}. */
    public static Integer color(String value) {
        if (value == null) return null;
        // Names match case-insensitively after trimming, so " Gold " resolves like gold; anything
        // not starting with # must be a COLORS name.
        String v = value.trim().toLowerCase(Locale.ROOT);
        if (v.startsWith("#")) return hex(v);
        return COLORS.get(v);
    }

    /** Parst MiniText in Segmente mit je einem Stil. */
    public static List<Segment> parse(String input) {
        List<Segment> result = new ArrayList<>();
        if (input == null || input.isEmpty()) return result;

        Deque<State> stack = new ArrayDeque<>();
        stack.push(State.EMPTY);
        List<String> texts = new ArrayList<>();
        List<State> states = new ArrayList<>();
        StringBuilder buf = new StringBuilder();
        int i = 0;
        while (i < input.length()) {
            char c = input.charAt(i);
            // A backslash before < yields a literal < and skips both characters, so the following
            // text is never read as a tag.
            if (c == '\\' && i + 1 < input.length() && input.charAt(i + 1) == '<') {
                buf.append('<');
                i += 2;
                continue;
            }
            boolean tag = false;
            if (c == '<') {
                // The tag ends at the next >; if apply rejects the name, only the < is added as
                // text and scanning continues with the next character, so the tag appears
                // verbatim.
                int close = input.indexOf('>', i);
                if (close > i) {
                    String name = input.substring(i + 1, close).trim().toLowerCase(Locale.ROOT);
                    State next = apply(name, stack);
                    if (next != null) {
                        // Text collected so far is flushed with the style in effect before this
                        // tag changes it.
                        if (buf.length() > 0) {
                            texts.add(buf.toString());
                            states.add(stack.peek());
                            buf.setLength(0);
                        }
                        if (name.startsWith("/")) {
                            // A closing tag pops exactly one level whatever its name, and the base
                            // style is never popped, so a surplus closing tag has no effect.
                            if (stack.size() > 1) stack.pop();
                        } else if (name.equals("reset")) {
                            stack.clear();
                            stack.push(State.EMPTY);
                        } else {
                            stack.push(next);
                        }
                        i = close + 1;
                        tag = true;
                    }
                }
            }
            if (!tag) {
                buf.append(c);
                i++;
            }
        }
        if (buf.length() > 0) {
            texts.add(buf.toString());
            states.add(stack.peek());
        }
        // Aufeinanderfolgende Stücke mit demselben Gradient/Rainbow zusammenfassen und die Farben pro Codepoint verteilen.
        int idx = 0;
        // Pieces form one run while they share the same gradient array instance and rainbow flag;
        // a formatting tag nested in a gradient copies that array reference, so
        // <gradient>ab<bold>cd</bold> colours all four code points as one sweep.
        while (idx < texts.size()) {
            State st = states.get(idx);
            if (st.gradient() == null && !st.rainbow()) {
                result.add(seg(texts.get(idx), st.rgb(), st));
                idx++;
                continue;
            }
            int end = idx;
            int total = 0;
            while (end < texts.size()
                    && states.get(end).gradient() == st.gradient()
                    && states.get(end).rainbow() == st.rainbow()) {
                // total counts code points, not chars, so a surrogate pair takes a single colour
                // step.
                total += texts.get(end).codePointCount(0, texts.get(end).length());
                end++;
            }
            int pos = 0;
            for (int j = idx; j < end; j++) {
                State pieceState = states.get(j);
                for (int cp : texts.get(j).codePoints().toArray()) {
                    // Each code point gets its colour from its position in the whole run but keeps
                    // its own piece's formatting flags.
                    int color = st.rainbow() ? rainbow(pos, total) : gradient(st.gradient(), pos, total);
                    result.add(seg(new String(Character.toChars(cp)), color, pieceState));
                    pos++;
                }
            }
            idx = end;
        }
        // Neighbouring per-code-point segments whose rounded colours and flags match are joined
        // again here.
        return merge(result);
    }

    /** Klartext ohne Tags. */
    public static String plain(String input) {
        StringBuilder b = new StringBuilder();
        // Recognised tags vanish; rejected tags remain as literal text, just as parse produced
        // them.
        for (Segment s : parse(input)) b.append(s.text());
        return b.toString();
    }

    private static Segment seg(String text, Integer rgb, State s) {
        return new Segment(text, rgb, s.bold(), s.italic(), s.underlined(), s.strikethrough(), s.obfuscated());
    }

    private static List<Segment> merge(List<Segment> in) {
        List<Segment> out = new ArrayList<>();
        for (Segment s : in) {
            if (!out.isEmpty()) {
                Segment last = out.get(out.size() - 1);
                // Only directly adjacent segments with the same colour (null matching null) and
                // all five flags equal are joined.
                if (Objects.equals(last.rgb(), s.rgb()) && last.bold() == s.bold()
                        && last.italic() == s.italic() && last.underlined() == s.underlined()
                        && last.strikethrough() == s.strikethrough() && last.obfuscated() == s.obfuscated()) {
                    out.set(out.size() - 1, new Segment(last.text() + s.text(), last.rgb(),
                            last.bold(), last.italic(), last.underlined(), last.strikethrough(), last.obfuscated()));
                    continue;
                }
            }
            out.add(s);
        }
        return out;
    }

    private static State apply(String name, Deque<State> stack) {
        if (name.isEmpty()) return null;
        State top = stack.peek();
        // Closing and reset tags only need a non-null result; parse performs their stack change
        // itself.
        if (name.startsWith("/") || name.equals("reset")) return State.EMPTY;
        Integer col = color(name);
        // A bare colour name or #RRGGBB tag sets a solid colour and clears any gradient or rainbow
        // while keeping the formatting flags.
        if (col != null) return new State(col, null, false, top.bold(), top.italic(), top.underlined(), top.strikethrough(), top.obfuscated());
        return switch (name) {
            case "bold", "b" -> new State(top.rgb(), top.gradient(), top.rainbow(), true, top.italic(), top.underlined(), top.strikethrough(), top.obfuscated());
            case "italic", "i", "em" -> new State(top.rgb(), top.gradient(), top.rainbow(), top.bold(), true, top.underlined(), top.strikethrough(), top.obfuscated());
            case "underlined", "u" -> new State(top.rgb(), top.gradient(), top.rainbow(), top.bold(), top.italic(), true, top.strikethrough(), top.obfuscated());
            case "strikethrough", "st" -> new State(top.rgb(), top.gradient(), top.rainbow(), top.bold(), top.italic(), top.underlined(), true, top.obfuscated());
            case "obfuscated", "obf" -> new State(top.rgb(), top.gradient(), top.rainbow(), top.bold(), top.italic(), top.underlined(), top.strikethrough(), true);
            default -> {
                if (name.startsWith("color:") || name.startsWith("colour:") || name.startsWith("c:")) {
                    // The value after the first colon is resolved, so <c:#00ff00> works; an
                    // unknown value makes the whole tag literal text.
                    Integer c = color(name.substring(name.indexOf(':') + 1));
                    yield c == null ? null : new State(c, null, false, top.bold(), top.italic(), top.underlined(), top.strikethrough(), top.obfuscated());
                }
                if (name.equals("gradient") || name.startsWith("gradient:") || name.startsWith("transition:")) {
                    List<Integer> stops = new ArrayList<>();
                    // Arguments that are not colours are skipped; with no valid stop it falls back
                    // to white to black, and a single stop is doubled into a solid colour, because
                    // gradient() reads two neighbouring stops.
                    String[] parts = name.split(":");
                    for (int p = 1; p < parts.length; p++) {
                        Integer c = color(parts[p]);
                        if (c != null) stops.add(c);
                    }
                    if (stops.isEmpty()) stops = List.of(0xFFFFFF, 0x000000);
                    if (stops.size() == 1) stops = List.of(stops.get(0), stops.get(0));
                    yield new State(null, stops.stream().mapToInt(Integer::intValue).toArray(), false,
                            top.bold(), top.italic(), top.underlined(), top.strikethrough(), top.obfuscated());
                }
                if (name.equals("rainbow") || name.startsWith("rainbow:")) {
                    // Arguments after rainbow: are accepted but not read.
                    yield new State(null, null, true, top.bold(), top.italic(), top.underlined(), top.strikethrough(), top.obfuscated());
                }
                yield null;
            }
        };
    }

    private static Integer hex(String value) {
        // Only the full #RRGGBB form is accepted; #fff or invalid hex digits give null.
        if (value.length() != 7) return null;
        try {
            return Integer.parseInt(value.substring(1), 16);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int gradient(int[] stops, int pos, int total) {
        // A run of one code point takes the first stop, which also avoids dividing by zero.
        if (total <= 1) return stops[0];
        // t maps pos onto the stop range, and idx is clamped so the last position uses the final
        // pair with local 1. Example with white to black and total 5: pos 2 gives t 0.5, so each
        // channel is 255 - 255 * 0.5 = 127.5, rounded to 128.
        float t = (float) pos / (total - 1) * (stops.length - 1);
        int idx = Math.min((int) t, stops.length - 2);
        float local = t - idx;
        int a = stops[idx], b = stops[idx + 1];
        int r = Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * local);
        int g = Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * local);
        int bl = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * local);
        return (r << 16) | (g << 8) | bl;
    }

    private static int rainbow(int pos, int total) {
        // hue = pos / total stays below 1 because pos < total, so h stays below 6 and each sector
        // blends two neighbouring hues by the fraction f. Example: pos 1 of 4 gives h 1.5, sector
        // 1, f 0.5, so t rounds to 128: red 128 with full green.
        float hue = total <= 0 ? 0 : (float) pos / Math.max(1, total);
        float h = hue * 6f;
        int sector = (int) h % 6;
        float f = h - (int) h;
        int p = 0, q = Math.round(255 * f), t = Math.round(255 * (1 - f));
        return switch (sector) {
            case 0 -> 0xFF0000 | (q << 8);
            case 1 -> (t << 16) | 0x00FF00;
            case 2 -> 0x00FF00 | p | q; // R=0, G=255, B=q
            case 3 -> (p << 16) | (t << 8) | 0xFF;
            case 4 -> (q << 16) | 0x0000FF | (p << 8);
            default -> 0xFF0000 | (p << 16) | t;
        };
    }
}
