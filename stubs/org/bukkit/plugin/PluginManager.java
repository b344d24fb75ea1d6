// Stand-in for the Paper server API (see README): a plain in-memory version, not Paper's code.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Hands each event to the @EventHandler methods whose parameter is that event's class. */
public class PluginManager {
    private record Handler(Class<?> type, Method method, Listener listener) {
    }

    private final List<Handler> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are found here, while Bukkit also registers non-public @EventHandler
        // methods declared in the listener's own class.
        for (Method method : listener.getClass().getMethods())
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1)
                handlers.add(new Handler(method.getParameterTypes()[0], method, listener));
    }

    public <T extends Event> T callEvent(T event) {
        for (Handler handler : handlers) {
            if (handler.type() != event.getClass()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException exception) {
                Throwable cause = exception.getCause() != null ? exception.getCause() : exception;
                Bukkit.getServer().print("[server] Could not pass " + event.getClass().getSimpleName() + ": " + cause);
            }
        }
        return event;
    }
}
