// Stand-in for the Bukkit API's Command.
package org.bukkit.command;

public class Command {
    private final String permission;

    protected Command(String permission) {
        this.permission = permission;
    }

    /** The permission from plugin.yml, or null. */
    public String getPermission() {
        return permission;
    }
}
