// Stand-in for the Bukkit API's PluginManager: installed plug-ins by name, and listeners whose
// @EventHandler methods get each called event, by priority.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private record Handler(Object listener, Method method, EventHandler spec, Plugin plugin) {
    }

    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    /** Called by the host for each installed plug-in. */
    public void addPlugin(String name, Plugin plugin) {
        plugins.put(name, plugin);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /**
     * There is no check that the plugin is enabled, whereas Bukkit throws
     * IllegalPluginAccessException for a disabled one.
     */
    public synchronized void registerEvents(Listener listener, Plugin plugin) {
        // Only methods declared on the listener's own class are found, whereas Bukkit also takes
        // public handlers inherited from superclasses.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler spec = method.getAnnotation(EventHandler.class);
            if (spec != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Handler(listener, method, spec, plugin));
            }
        }
        handlers.sort(Comparator.comparing(h -> h.spec().priority()));
    }

    public <T extends Event> T callEvent(T event) {
        List<Handler> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(handlers);
        }
        for (Handler h : snapshot) {
            if (!h.method().getParameterTypes()[0].isInstance(event) || !h.plugin().isEnabled()) continue;
            if (h.spec().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                System.err.println("Could not pass " + event.getClass().getSimpleName() + " to a listener:");
                e.getCause().printStackTrace();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return event;
    }
}
