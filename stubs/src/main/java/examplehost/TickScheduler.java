// Stand-in for the server's schedulers (Bukkit's BukkitScheduler, Folia's GlobalRegionScheduler
// and AsyncScheduler): tasks run on the main thread at their tick, async tasks on a thread pool.
package examplehost;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class TickScheduler implements BukkitScheduler, GlobalRegionScheduler, AsyncScheduler {
    private final class Task implements BukkitTask, ScheduledTask {
        private final Consumer<ScheduledTask> body;
        private final long period;
        private long due;
        private volatile boolean cancelled;

        Task(Consumer<ScheduledTask> body, long delay, long period) {
            this.body = body;
            this.period = period;
            this.due = tick + Math.max(1, delay);
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Async task");
        thread.setDaemon(true);
        return thread;
    });
    private long tick;

    /** Runs the tasks due at the next tick; called by the main thread once per tick. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            tasks.removeIf(t -> t.cancelled);
            for (Task t : tasks) {
                if (t.due <= tick) due.add(t);
            }
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            try {
                t.body.accept(t);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            synchronized (this) {
                if (t.period > 0) t.due = tick + t.period;
                else tasks.remove(t);
            }
        }
    }

    /**
     * The plugin argument is ignored by every method here, so a task is queued even for a null or
     * disabled plugin, whereas Bukkit's scheduler throws in both cases.
     */
    private synchronized Task schedule(Consumer<ScheduledTask> body, long delay, long period) {
        Task task = new Task(body, delay, period);
        tasks.add(task);
        return task;
    }

    private Task runAsync(Consumer<ScheduledTask> body) {
        Task task = new Task(body, 0, 0);
        // The body runs even if cancel() was called before it starts, because the cancelled flag
        // is never checked on this path; on Bukkit a cancelled task that has not yet begun does
        // not run.
        async.execute(() -> body.accept(task));
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(t -> task.run(), 1, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(t -> task.run(), delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(t -> task.run(), delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return runAsync(t -> task.run());
    }

    @Override
    public void execute(Plugin plugin, Runnable task) {
        schedule(t -> task.run(), 1, 0);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return schedule(task, delayTicks, 0);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks,
                                        long periodTicks) {
        return schedule(task, initialDelayTicks, Math.max(1, periodTicks));
    }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        return runAsync(task);
    }
}
