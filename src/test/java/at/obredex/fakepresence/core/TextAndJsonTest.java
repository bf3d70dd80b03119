/*
 * Tests MiniText's tag parsing into styled segments and its gradient colouring, and checks that
 * Json writes documents that parse back to equal maps and lists while rejecting malformed input
 * with IllegalArgumentException.
 */
package at.obredex.fakepresence.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import at.obredex.fakepresence.core.MiniText.Segment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** MiniText and Json. */
class TextAndJsonTest {
    @Test
    void miniTextAppliesTagsUntilTheyClose() {
        // Gold stays on across <b>, and </b> ends only bold. D keeps the underline (third flag)
        // under the new hex colour. <reset> clears colour and flags for E. The Java string
        // "\\<red>" puts a backslash before the tag, so it stays literal, and the unknown <nope>
        // is kept as text.
        assertEquals(List.of(new Segment("A", 0xFFAA00, false, false, false, false, false),
                new Segment("B", 0xFFAA00, true, false, false, false, false),
                new Segment("C", 0xFFAA00, false, false, false, false, false),
                new Segment("D", 0x123456, false, false, true, false, false),
                new Segment("E <red> <nope>", null, false, false, false, false, false)),
                MiniText.parse("<gold>A<b>B</b>C<u><#123456>D<reset>E \\<red> <nope>"));
        // plain drops every tag, gradient included, and keeps only the characters.
        assertEquals("[VIP] Max", MiniText.plain("<gradient:red:blue>[VIP]</gradient> <bold>Max"));
    }

    @Test
    void miniTextSpreadsGradientsOverCharacters() {
        List<Integer> colors = MiniText.parse("<gradient:#000000:#ffffff>ab<i>c</i></gradient>").stream()
                .map(Segment::rgb).toList();
        // Black to white over three characters gives 0x000000, the midpoint 0x808080 (128 per
        // channel) and 0xFFFFFF. Each character is its own segment, and the <i> tag does not break
        // the gradient.
        assertEquals(List.of(0x000000, 0x808080, 0xFFFFFF), colors);
    }

    @Test
    void jsonReadsBackWhatItWrites() {
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("int", 7);
        doc.put("long", 5_000_000_000L);
        doc.put("double", -2.5e-3);
        doc.put("text", "a\"b\\c\n\t<é>");
        doc.put("list", new ArrayList<>(List.of(true, false, Map.of())));
        doc.put("null", null);
        String text = Json.write(doc);
        // '<' is written escaped, so the raw character never shows up in the output.
        assertFalse(text.contains("<"));
        // The round trip keeps the null entry, the long beyond int range, the escaped text and the
        // empty nested map.
        assertEquals(doc, Json.parse(text));
        // A small number parses back as Integer, not Long or Double.
        assertEquals(Integer.class, ((Map<?, ?>) Json.parse(" { \"a\" : 1 } ")).get("a").getClass());
        // Each of these must throw: a trailing comma, text after the value, an unclosed string, an
        // unquoted key and a leading zero.
        for (String bad : List.of("{\"a\":1,}", "[1] x", "\"open", "{a:1}", "[01x]")) {
            assertThrows(IllegalArgumentException.class, () -> Json.parse(bad), bad);
        }
    }
}
