/*
 * Checks the config reader and writer against small inline inputs: MiniYaml parsing of nested
 * maps, lists and scalars, in-place edits with setInt, template rendering with
 * ConfigWriter.render, and default merging with withDefaults. The last test parses render's output
 * back with MiniYaml, so reader and writer are checked against each other.
 */
package at.obredex.fakepresence.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** MiniYaml and ConfigWriter: reading config.yml and writing it back. */
class ConfigFilesTest {
    @Test
    void miniYamlReadsMapsListsAndScalars() {
        // Nesting comes from two-space indents; "a:" holds every key down to "big", and "top" is
        // back at column zero.
        MiniYaml yaml = MiniYaml.parse(List.of(
                "# comment", "a:", "  b: 5 # trailing", "  c: \"42\"", "  d: 'it''s'", "  e: TRUE", "  list:",
                "    - x", "    - \"y # kept\"", "  flow: [1, two, , 3]", "  time: 12:30", "  big: 3000000000",
                "top: a#b"));
        assertEquals(List.of("b", "c", "d", "e", "list", "flow", "time", "big"), yaml.keys("a"));
        assertEquals(5, yaml.getInt("a.b", 0));
        assertEquals(42, yaml.getInt("a.c", 0));
        // A quoted "42" still reads as the int 42, but getBoolean gives the default for it; the
        // next checks show TRUE in capitals does count as true.
        assertFalse(yaml.getBoolean("a.c", false));
        assertEquals("it's", yaml.getString("a.d", null));
        assertTrue(yaml.getBoolean("a.e", false));
        assertEquals(List.of("x", "y # kept"), yaml.getStringList("a.list"));
        // The empty item between the commas of the flow list is dropped rather than kept as an
        // empty string.
        assertEquals(List.of("1", "two", "3"), yaml.getStringList("a.flow"));
        assertEquals("12:30", yaml.getString("a.time", null));
        // 3000000000 is above the int maximum of 2147483647, so getInt gives the default -1
        // instead of a wrapped number.
        assertEquals(-1, yaml.getInt("a.big", -1));
        // A '#' with no space before it stays in the value, unlike " # trailing" on a.b, which is
        // cut off as a comment.
        assertEquals("a#b", yaml.getString("top", null));
        // "a" is a section rather than a scalar, so getString falls back to "def".
        assertEquals("def", yaml.getString("a", "def"));
    }

    @Test
    void setIntKeepsCommentsAndAddsMissingKeys(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("config.yml");
        Files.writeString(file, "# head\ntab-list:\n  min-online: 3 # lowest\n  max-online: 7\nother:\n  min-online: 1\n");
        // The value is replaced in place and the trailing "# lowest" comment is kept.
        MiniYaml.setInt(file, "tab-list", "min-online", 5);
        // A key missing from an existing section is inserted right under the section header, so
        // rejoin comes before min-online.
        MiniYaml.setInt(file, "other", "rejoin", 9);
        // A section missing from the file is appended at the end, together with its key.
        MiniYaml.setInt(file, "web", "port", 80);
        assertEquals(List.of("# head", "tab-list:", "  min-online: 5 # lowest", "  max-online: 7", "other:",
                "  rejoin: 9", "  min-online: 1", "web:", "  port: 80"), Files.readAllLines(file));
    }

    @Test
    void renderKeepsTheTemplateAndReplacesGeneratedBlocks() {
        // The template mixes comments, blank lines, a list, a scalar section and a nested ranks
        // section.
        List<String> template = List.of("# head", "names:", "  - \"A\"", "  - \"B\"", "", "tab-list: # section",
                "  # note", "  min-online: 3", "  max-online: 7", "ranks:", "  vip:", "    weight: 1", "", "web:",
                "  port: 8095");
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("names", List.of("C"));
        data.put("tab-list", Map.of("min-online", 5));
        data.put("ranks", Map.of("gold", Map.of("prefix", "<gold>\"x\"")));
        data.put("1st", List.of(2.9));
        // The names list and the ranks section are replaced whole, so vip disappears. tab-list
        // keeps its comments and only min-online changes. The quotes inside the prefix are
        // escaped. The key "1st" is missing from the template, so it is appended after a blank
        // line and written quoted. The double 2.9 comes out as 2.
        assertEquals(List.of("# head", "names:", "  - \"C\"", "", "tab-list: # section", "  # note",
                "  min-online: 5", "  max-online: 7", "ranks:", "  gold:", "    prefix: \"<gold>\\\"x\\\"\"", "", "web:",
                "  port: 8095", "", "\"1st\":", "  - 2"), ConfigWriter.render(template, data));
    }

    @Test
    void withDefaultsFillsMissingKeysButReplacesGeneratedPaths() {
        // Given values win over defaults, as with min-online 1. The given ranks section replaces
        // the default ranks completely instead of being merged into them.
        Map<String, Object> merged = ConfigWriter.withDefaults(Map.of("tab-list", Map.of("min-online", 1),
                "ranks", Map.of("x", Map.of("weight", 2))));
        // With an empty template, render still yields lines that MiniYaml parses back.
        MiniYaml yaml = MiniYaml.parse(ConfigWriter.render(List.of(), merged));
        assertEquals(1, yaml.getInt("tab-list.min-online", 0));
        // max-online 7 and web.port 8095 are not in the input, so they come from the defaults.
        assertEquals(7, yaml.getInt("tab-list.max-online", 0));
        assertEquals(List.of("x"), yaml.keys("ranks"));
        assertEquals(8095, yaml.getInt("web.port", 0));
    }
}
