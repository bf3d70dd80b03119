// Stand-in for the Bukkit API's Team: a name and its entries.
package org.bukkit.scoreboard;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Team {
    private final String name;
    private final Set<String> entries = ConcurrentHashMap.newKeySet();

    Team(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean hasEntry(String entry) {
        return entries.contains(entry);
    }

    public void addEntry(String entry) {
        // Unlike Bukkit, any earlier team keeps the entry too.
        entries.add(entry);
    }

    public boolean removeEntry(String entry) {
        return entries.remove(entry);
    }
}
