// Stand-in for the Paper server API (see README): a plain in-memory version, not Paper's code.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/** Counts ticks; each tick runs the tasks that are due, in the order they were scheduled. */
public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private int currentTick;

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        return schedule(task, delay, 0);
    }

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        return schedule(task, delay, Math.max(1, period));
    }

    private BukkitTask schedule(Runnable runnable, long delay, long period) {
        BukkitTask task = new BukkitTask(runnable, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    public int getCurrentTick() {
        return currentTick;
    }

    public void tick() {
        currentTick++;
        for (BukkitTask task : new ArrayList<>(tasks)) {
            if (task.isCancelled() || task.nextTick > currentTick) continue;
            if (task.period > 0) task.nextTick += task.period;
            else task.cancel();
            try {
                task.runnable.run();
            } catch (RuntimeException exception) {
                Bukkit.getServer().print("[server] Task failed: " + exception);
            }
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }
}
