// Stand-in for the Bukkit API's JavaPlugin. The example host calls init() where Bukkit's plugin
// loader would set these fields up.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private PluginDescriptionFile description;
    private File dataFolder;
    private File file;
    private Logger logger;
    private volatile boolean enabled;

    public final void init(PluginDescriptionFile description, File dataFolder, File file, Logger logger) {
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
        this.logger = logger;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** As on Bukkit: the flag changes first, then onEnable or onDisable runs. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    public final PluginCommand getCommand(String name) {
        return description.getCommands().get(name);
    }

    public final Logger getLogger() {
        return logger;
    }

    public final PluginDescriptionFile getDescription() {
        return description;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    protected final File getFile() {
        return file;
    }
}
