/*
 * Detects the server flavour by checking whether known classes exist, loading them without
 * initialising them. describe checks Folia first, so a Folia server is reported as Folia even if
 * the Paper classes are present too.
 */
package at.obredex.fakepresence;

/** Kleine Erkennung der Laufzeitumgebung ohne Abhängigkeit von CraftBukkit. */
final class Platform {
    /**
     * Paper counts only if MiniMessage can be loaded as well as the ping event.
     */
    static final boolean PAPER = has("com.destroystokyo.paper.event.server.PaperServerListPingEvent")
            && has("net.kyori.adventure.text.minimessage.MiniMessage");
    static final boolean FOLIA = has("io.papermc.paper.threadedregions.RegionizedServer");

    private Platform() {
    }

    static boolean has(String className) {
        try {
            Class.forName(className, false, Platform.class.getClassLoader());
            return true;
        } catch (final ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    static String describe() {
        return FOLIA ? "Folia" : PAPER ? "Paper" : "Spigot/Bukkit";
    }
}
