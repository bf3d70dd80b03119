package at.obredex.fakepresence.core;

import java.util.UUID;

/** Ein erzeugter Fake-Spieler. */
public record FakePlayer(
        String name,
        UUID uuid,
        int latency,          // ms, für die Tab-Liste
        Skins.Skin skin,      // nullable
        Ranks.Rank rank,      // nullable: kein Rang verteilt
        String teamName,      // Scoreboard-Team (nullable)
        boolean ownTeam,      // true → das Team gehört diesem Plugin
        String status         // Status-Text, leer = normal (nullable)
) {

    /** Rang-Präfix für die Tab-Liste (leer ohne Rang). */
    public String prefix() {
        return rank == null ? "" : rank.prefix();
    }

    /** Suffix = Rang-Suffix + Status-Text. */
    public String suffix() {
        // The rank suffix comes first, then the status text. A null part contributes nothing.
        return (rank == null ? "" : rank.suffix()) + (status == null ? "" : status);
    }

    /** Namensfarbe als 0xRRGGBB (nullable = Standardfarbe). */
    public Integer nameColor() {
        // Null when there is no rank or its colour name is not recognised by MiniText.color.
        return rank == null ? null : MiniText.color(rank.nameColor());
    }

    /**
     * Any non-empty status counts as AFK.
     */
    public boolean afk() {
        return status != null && !status.isEmpty();
    }

    /** Latenz/Status lassen sich nachträglich ändern – immutable Bearbeitungs-Kopien. */
    FakePlayer withLatency(int latency) {
        return new FakePlayer(name, uuid, latency, skin, rank, teamName, ownTeam, status);
    }

    FakePlayer withStatus(String status) {
        return new FakePlayer(name, uuid, latency, skin, rank, teamName, ownTeam, status);
    }
}
