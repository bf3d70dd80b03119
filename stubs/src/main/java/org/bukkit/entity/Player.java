// Stand-in for the Bukkit API's Player: a connected player of the example host. What it is sent
// goes to the host's output.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender, OfflinePlayer {
    private final String name;
    private final UUID uuid;
    private final boolean op;
    private final Consumer<Object> inbox;

    public Player(String name, boolean op, Consumer<Object> inbox) {
        this.name = name;
        // the UUID an offline-mode server gives a player
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.op = op;
        this.inbox = inbox;
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    /** Operators hold every permission, which plugin.yml gives to ops by default. */
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    public void sendMessage(String message) {
        inbox.accept(message);
    }

    /** Paper: an Adventure message. */
    public void sendMessage(Component message) {
        inbox.accept(message);
    }
}
