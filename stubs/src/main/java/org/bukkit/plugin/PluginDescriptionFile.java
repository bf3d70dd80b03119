// Stand-in for the Bukkit API's PluginDescriptionFile: plugin.yml, read with SnakeYAML.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.command.PluginCommand;
import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final Map<String, Object> yaml;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();

    public PluginDescriptionFile(InputStream in) {
        yaml = new Yaml().load(in);
        if (yaml.get("commands") instanceof Map<?, ?> all) {
            all.forEach((name, spec) -> commands.put(String.valueOf(name), new PluginCommand(
                    spec instanceof Map<?, ?> m && m.get("permission") != null ? String.valueOf(m.get("permission")) : null)));
        }
    }

    public String getName() {
        // A missing key gives the string "null" here, whereas Bukkit rejects a plugin.yml without
        // a name, version or main.
        return String.valueOf(yaml.get("name"));
    }

    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    public String getMain() {
        return String.valueOf(yaml.get("main"));
    }

    public Map<String, PluginCommand> getCommands() {
        return commands;
    }
}
