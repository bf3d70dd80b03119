// Stand-in for the Bukkit API's Command.
package org.bukkit.command;

public class Command {
    private final String name;
    private final String permission;

    protected Command(String name, String permission) {
        this.name = name;
        this.permission = permission;
    }

    public String getName() {
        return name;
    }

    /** The permission from plugin.yml, or null. */
    public String getPermission() {
        return permission;
    }
}
