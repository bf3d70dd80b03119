/*
 * Converts parsed MiniText segments into one Adventure component, and builds tab-list display
 * names from a fake player's prefix, name colour and suffix. Text is parsed once by MiniText and
 * then turned into styled pieces here, so RGB colours and decorations reach the client as real
 * component styles.
 */
package at.obredex.fakepresence;

import at.obredex.fakepresence.core.FakePlayer;
import at.obredex.fakepresence.core.MiniText;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

/**
 * Wandelt unseren renderer-freien {@link MiniText}-Zwischenstand in
 * Adventure-Komponenten um – mit echtem RGB und Decorations.
 */
final class AdventureText {
    private AdventureText() {}

    /**
     * Each segment becomes its own text child of an empty root, so one piece's style never carries
     * over to the next; a null rgb leaves the piece uncoloured instead of forcing a default
     * colour.
     */
    static Component of(List<MiniText.Segment> segments) {
        Component result = Component.empty();
        for (MiniText.Segment segment : segments) {
            TextComponent piece = Component.text(segment.text());
            if (segment.rgb() != null) {
                piece = piece.color(TextColor.color(segment.rgb()));
            }
            if (segment.bold()) {
                piece = piece.decorate(TextDecoration.BOLD);
            }
            if (segment.italic()) {
                piece = piece.decorate(TextDecoration.ITALIC);
            }
            if (segment.underlined()) {
                piece = piece.decorate(TextDecoration.UNDERLINED);
            }
            if (segment.strikethrough()) {
                piece = piece.decorate(TextDecoration.STRIKETHROUGH);
            }
            if (segment.obfuscated()) {
                piece = piece.decorate(TextDecoration.OBFUSCATED);
            }
            result = result.append(piece);
        }
        return result;
    }

    static Component mini(String text) {
        return of(MiniText.parse(text));
    }

    /** Ein Spieler wie er in der Tab-Liste steht. */
    static Component displayName(FakePlayer player) {
        // Without a rank the name is shown bare, with no prefix, suffix or name colour applied.
        if (player.rank() == null) {
            return Component.text(player.name());
        }
        TextComponent name = Component.text(player.name());
        if (player.nameColor() != null) {
            name = name.color(TextColor.color(player.nameColor()));
        }
        // The order is prefix, coloured name, suffix; prefix and suffix go through MiniText, so
        // they can carry their own colours and decorations.
        return Component.empty()
            .append(mini(player.prefix()))
            .append(name)
            .append(mini(player.suffix()));
    }
}
