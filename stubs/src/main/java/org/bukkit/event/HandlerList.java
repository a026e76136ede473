package org.bukkit.event;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Bukkit's HandlerList: the registered listeners, and the calls of their
 * EventHandler methods.
 */
public class HandlerList {
	private static final List<Listener> listeners = new CopyOnWriteArrayList<>();

	public static void register(Listener listener) {
		listeners.add(listener);
	}
	public static void unregisterAll(Listener listener) {
		listeners.removeIf(registered -> registered == listener);
	}
	/**
	 * Hands the event to every EventHandler method that takes its type; what one throws is printed.
	 */
	public static void call(Object event) {
		for (Listener listener : listeners) {
			for (Method method : listener.getClass().getMethods()) {
				if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
					try {
						method.invoke(listener, event);
					} catch (ReflectiveOperationException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
