package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for Bukkit's scheduler. Every task runs on the host's one main thread, at 20 ticks a
 * second.
 */
public class BukkitScheduler {
	private final ScheduledExecutorService mainThread = Executors.newSingleThreadScheduledExecutor();
	private final List<Future<?>> pluginTasks = new CopyOnWriteArrayList<>();

	public void runTask(JavaPlugin plugin, Runnable task) {
		scheduleSyncDelayedTask(plugin, task, 1);
	}
	public void scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task, long delay) {
		pluginTasks.add(runLater(task, delay));
	}
	public void cancelAllTasks() {
		pluginTasks.forEach(task -> task.cancel(false));
		pluginTasks.clear();
	}
	/**
	 * The host's own work on the main thread, which cancelAllTasks leaves alone; what a task
	 * throws is printed.
	 */
	public Future<?> runLater(Runnable task, long delay) {
		return mainThread.schedule(() -> {
			try {
				task.run();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}, delay * 50, TimeUnit.MILLISECONDS);
	}
}
