/*
 * Wires the plugin together on enable: detects PacketEvents and PlaceholderAPI, picks the
 * server-list ping handling, registers listeners and the command, then starts the core on the main
 * thread and ticks it once per second. PacketEvents decides whether ListScore, the tab sender and
 * the packet guard exist at all; without it only the server list is changed. onDisable stops the
 * ticker first, then the packet guard, then the core.
 */
package at.obredex.fakepresence;

import at.obredex.fakepresence.core.FakePresence;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bukkit/Spigot/Paper. PacketEvents ist optional: es schaltet die Tab-Liste frei.
 * Ohne PacketEvents ist nur die Serverliste aktiv.
 */
public final class FakePresencePlugin extends JavaPlugin {
    private Tasks tasks;
    private PacketGuard guard;
    private ListScore listScore;
    private Tasks.Handle ticker;

    @Override
    public void onEnable() {
        tasks = Tasks.create(this);
        // Both the plugin entry and the PacketEvents class must be present before ListScore, which
        // uses PacketEvents types directly, is created.
        boolean packetEvents = Bukkit.getPluginManager().getPlugin("packetevents") != null
                && Platform.has("com.github.retrooper.packetevents.PacketEvents");

        TabListSender tab = null;
        if (packetEvents) {
            listScore = new ListScore(this);
            tab = new TabListSender(this, listScore);
        } else {
            getLogger().warning("PacketEvents nicht gefunden – Tab-Listen-Funktion deaktiviert, "
                    + "nur Serverliste aktiv.");
        }
        BukkitHost host = new BukkitHost(this, tab);

        // Ping-Steuerung: mit PacketEvents über den PacketGuard, sonst über das Ping-Event
        if (packetEvents) {
            // The guard is told whether the server is not Paper, and shares the same ListScore as
            // the tab sender.
            guard = new PacketGuard(this, !Platform.PAPER, listScore);
            guard.register();
        }
        // On Paper the Paper ping listener is registered with or without the guard; the plain
        // Bukkit listener is used only when neither Paper nor PacketEvents is there.
        if (Platform.PAPER) {
            Bukkit.getPluginManager().registerEvents(new PaperPingListener(), this);
        } else if (!packetEvents) {
            Bukkit.getPluginManager().registerEvents(new BukkitPingListener(), this);
        }
        Bukkit.getPluginManager().registerEvents(new PlayerListener(this), this);

        PluginCommand command = getCommand("fakepresence");
        if (command != null) {
            FakePresenceCommand executor = new FakePresenceCommand(this);
            command.setExecutor(executor);
            command.setTabCompleter(executor);
        }

        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null
                && Platform.has("me.clip.placeholderapi.expansion.PlaceholderExpansion")) {
            // Throwable is caught, so an error in the PlaceholderAPI hook only logs a warning and
            // the rest of enable goes on.
            try {
                new PapiExpansion(this).register();
                getLogger().info("PlaceholderAPI gefunden – %fakepresence_total% usw. verfügbar.");
            } catch (Throwable t) {
                getLogger().warning("PlaceholderAPI-Anbindung fehlgeschlagen: " + t);
            }
        }

        // Kern auf dem Hauptthread starten
        tasks.sync(() -> FakePresence.start(host));
        // einmal pro Sekunde ticken
        ticker = tasks.timer(() -> {
            // The core is started by a scheduled task, so a tick can still find it null; the timer
            // fires first after 20 ticks and then every 20 ticks, one second at the normal 20
            // ticks per second.
            FakePresence core = FakePresence.get();
            if (core != null) {
                core.tickSecond();
            }
        }, 20L, 20L);

        getLogger().info("FakePresence " + getDescription().getVersion()
                + " auf " + Platform.describe() + " (" + Bukkit.getBukkitVersion() + ")"
                + (packetEvents ? " mit PacketEvents." : "."));
    }

    @Override
    public void onDisable() {
        // Null if onEnable ended before the timer was scheduled.
        if (ticker != null) {
            ticker.cancel();
        }
        // Null when PacketEvents was missing, because the guard is only created with it.
        if (guard != null) {
            guard.unregister();
            guard = null;
        }
        try {
            FakePresence.stop();
        } catch (RuntimeException e) {
            // ein Aufräumfehler darf den Rest nicht aufhalten
            getLogger().warning("Fehler beim Aufräumen: " + e);
        }
    }

    Tasks tasks() {
        return tasks;
    }

    ListScore listScore() {
        return listScore;
    }

    File jarFile() {
        return getFile();
    }
}
