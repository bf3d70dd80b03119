/*
 * Answers PlaceholderAPI requests under the identifier fakepresence with player counts and fake
 * lookups. onRequest reads the fakes from FakePresence and the real count from Bukkit on every
 * call. An unknown key returns null.
 */
package at.obredex.fakepresence;

import at.obredex.fakepresence.core.FakePlayer;
import at.obredex.fakepresence.core.FakePresence;

import java.util.List;
import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/** PlaceholderAPI-Erweiterung für Scoreboards und TAB. */
final class PapiExpansion extends PlaceholderExpansion {
    private final FakePresencePlugin plugin;

    PapiExpansion(FakePresencePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "fakepresence";
    }

    @Override
    public String getAuthor() {
        return "example-author";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // True keeps the expansion registered when PlaceholderAPI reloads its expansions.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        FakePresence presence = FakePresence.get();
        // Without FakePresence, every count is computed with zero fakes.
        List<FakePlayer> online = presence == null ? List.of() : presence.online();
        int real = Bukkit.getOnlinePlayers().size();

        return switch (params.toLowerCase(Locale.ROOT)) {
            case "total" -> {
                // extra is added only while the list settings are enabled, but fakes and the fake
                // list are counted either way. For example, 4 real + 3 fakes + extra 2 gives total
                // 9.
                int extra = presence == null || !presence.listSettings().enabled()
                        ? 0 : presence.listSettings().extra();
                yield String.valueOf(real + online.size() + extra);
            }
            case "real" -> String.valueOf(real);
            case "fakes" -> String.valueOf(online.size());
            // The prefix is matched in lower case, and the rest of the original params is compared
            // case-insensitively, so isfake_Bob and ISFAKE_bob both check the name Bob.
            default -> params.toLowerCase(Locale.ROOT).startsWith("isfake_")
                    ? String.valueOf(online.stream().anyMatch(fake -> fake.name()
                    .equalsIgnoreCase(params.substring("isfake_".length())))) : null;
        };
    }
}
