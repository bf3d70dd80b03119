/*
 * Turns MiniText segments into one legacy string with section-sign codes, for servers that show
 * plain Bukkit text. Each segment starts from a reset, then gets its colour, then its formats,
 * then its text.
 */
package at.obredex.fakepresence;

import at.obredex.fakepresence.core.MiniText;

import java.util.List;

/**
 * Zwischenstand → Text, den Bukkit anzeigt: {@code §}-Codes.
 *
 * <p>Mit dem {@code §x}-Hex-Code bleiben auch RGB-Farben erhalten.
 */
final class BukkitText {
    private static final char SECTION = '\u00A7';

    private BukkitText() {}

    static String legacy(List<MiniText.Segment> segments) {
        StringBuilder out = new StringBuilder();
        for (MiniText.Segment segment : segments) {
            // erst zurücksetzen, sonst erben die Teile das Format ihrer Vorgänger
            out.append(SECTION).append('r');
            if (segment.rgb() != null) {
                // Zero-padded to six hex digits, e.g. rgb 0x00FF88 gives "00ff88", written as an x
                // code followed by the digits 0, 0, f, f, 8, 8, each behind its own section sign.
                String hex = String.format("%06x", segment.rgb());
                out.append(SECTION).append('x');
                for (char c : hex.toCharArray()) {
                    out.append(SECTION).append(c);
                }
            }
            // Formats come after the colour, because in legacy codes a colour code clears any
            // formats set before it.
            if (segment.bold()) {
                out.append(SECTION).append('l');
            }
            if (segment.italic()) {
                out.append(SECTION).append('o');
            }
            if (segment.underlined()) {
                out.append(SECTION).append('n');
            }
            if (segment.strikethrough()) {
                out.append(SECTION).append('m');
            }
            if (segment.obfuscated()) {
                out.append(SECTION).append('k');
            }
            out.append(segment.text());
        }
        return out.toString();
    }

    /** Bequemer Weg für kurze MiniMessage-Texte. */
    static String legacy(String mini) {
        return legacy(MiniText.parse(mini));
    }
}
