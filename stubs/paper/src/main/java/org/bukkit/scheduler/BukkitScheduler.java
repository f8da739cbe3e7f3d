// Stand-in for Paper's org.bukkit.scheduler.BukkitScheduler: work for the main thread, counted in
// ticks, and an async pool.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds main-thread tasks in a list that tick() scans in scheduling order; its run methods return
 * nothing, unlike Paper's, which return a BukkitTask handle for cancelling.
 */
public class BukkitScheduler {
    private static final class Task {
        final JavaPlugin plugin;
        final Runnable work;
        final long period;
        long due;

        Task(JavaPlugin plugin, Runnable work, long due, long period) {
            this.plugin = plugin;
            this.work = work;
            this.due = due;
            this.period = period;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Craft Scheduler Thread");
        t.setDaemon(true);
        return t;
    });
    private long currentTick;

    public void runTask(JavaPlugin plugin, Runnable task) {
        schedule(plugin, task, 0, -1);
    }

    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        schedule(plugin, task, delay, Math.max(1, period));
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        async.execute(() -> run(task));
    }

    private synchronized void schedule(JavaPlugin plugin, Runnable work, long delay, long period) {
        tasks.add(new Task(plugin, work, currentTick + Math.max(1, delay), period));
    }

    /** Drops every task of a plug-in, as Paper does when it disables one. */
    public synchronized void cancelTasks(JavaPlugin plugin) {
        tasks.removeIf(t -> t.plugin == plugin);
    }

    /** One tick of the main thread: runs the work that is due, in the order it was scheduled. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Task t : new ArrayList<>(tasks)) {
                if (t.due <= currentTick) {
                    due.add(t);
                    if (t.period > 0) {
                        t.due = currentTick + t.period;
                    } else {
                        tasks.remove(t);
                    }
                }
            }
        }
        due.forEach(t -> run(t.work));
    }

    public void shutdown() {
        async.shutdownNow();
    }

    private static void run(Runnable work) {
        try {
            work.run();
        } catch (RuntimeException e) {
            // Logs to the root logger, not the owning plug-in's logger as Paper does.
            LogManager.getRootLogger().warn("A scheduled task threw an exception", e);
        }
    }
}
