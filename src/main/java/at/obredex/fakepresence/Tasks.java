/*
 * Offers one scheduling interface for the plugin, backed by the Bukkit scheduler or by Folia's
 * global region and async schedulers. create picks the backend from Platform.FOLIA. Each timer and
 * later call returns a Handle that cancels its own task. sync does nothing once the plugin is
 * disabled.
 */
package at.obredex.fakepresence;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** Bukkit-/Folia-sichere Abstraktion der benötigten Scheduler-Funktionen. */
interface Tasks {
    Handle timer(Runnable task, long delay, long period);
    Handle later(Runnable task, long delay);
    void async(Runnable task);
    void sync(Runnable task);

    interface Handle {
        void cancel();
    }

    static Tasks create(Plugin plugin) {
        return Platform.FOLIA ? new FoliaTasks(plugin) : new BukkitTasks(plugin);
    }

    final class BukkitTasks implements Tasks {
        private final Plugin plugin;
        BukkitTasks(Plugin plugin) { this.plugin = plugin; }
        /**
         * A method reference to cancel is enough for the one-method Handle interface.
         */
        private static Handle wrap(BukkitTask task) { return task::cancel; }
        @Override public Handle timer(Runnable task, long delay, long period) {
            return wrap(Bukkit.getScheduler().runTaskTimer(plugin, task, delay, period));
        }
        @Override public Handle later(Runnable task, long delay) {
            return wrap(Bukkit.getScheduler().runTaskLater(plugin, task, delay));
        }
        @Override public void async(Runnable task) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
        }
        @Override public void sync(Runnable task) {
            if (!plugin.isEnabled()) return;
            // On the main thread the task runs at once, before sync returns; from other threads it
            // is queued for the next tick.
            if (Bukkit.isPrimaryThread()) task.run();
            else Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    final class FoliaTasks implements Tasks {
        private final Plugin plugin;
        FoliaTasks(Plugin plugin) { this.plugin = plugin; }
        @Override public Handle timer(Runnable task, long delay, long period) {
            var scheduled = Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin,
                    ignored -> task.run(), Math.max(1, delay), Math.max(1, period));
            return scheduled::cancel;
        }
        @Override public Handle later(Runnable task, long delay) {
            var scheduled = Bukkit.getGlobalRegionScheduler().runDelayed(plugin,
                    ignored -> task.run(), Math.max(1, delay));
            return scheduled::cancel;
        }
        @Override public void async(Runnable task) {
            Bukkit.getAsyncScheduler().runNow(plugin, ignored -> task.run());
        }
        @Override public void sync(Runnable task) {
            // Unlike the Bukkit variant, the task is always queued, even when the caller is
            // already on the global region thread.
            if (plugin.isEnabled()) Bukkit.getGlobalRegionScheduler().execute(plugin, task);
        }
    }
}
