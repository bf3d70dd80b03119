// Stand-in for the Bukkit API's Command.
package org.bukkit.command;

public class Command {
    private final String permission;

    protected Command(String permission) {
        this.permission = permission;
    }

    /** Whether the sender holds the permission from plugin.yml (true when it names none). */
    public boolean testPermissionSilent(CommandSender sender) {
        return permission == null || sender.hasPermission(permission);
    }
}
