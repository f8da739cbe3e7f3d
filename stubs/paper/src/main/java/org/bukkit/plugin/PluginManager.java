// Stand-in for Paper's org.bukkit.plugin.PluginManager: registers @EventHandler methods and calls
// them by priority, passing over cancelled events where a handler ignores them.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Registration(JavaPlugin plugin, Listener listener, Method method, EventHandler handler) {
    }

    private final Server server;
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are found here, unlike Paper, which also registers non-public
        // @EventHandler methods declared in the listener's own class.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                registrations.add(new Registration(plugin, listener, method, handler));
            }
        }
    }

    /** A loaded plug-in that is enabled, or one the stand-in server holds itself (Floodgate, Vault). */
    public boolean isPluginEnabled(String name) {
        return server.isPluginEnabled(name);
    }

    public void unregisterAll(JavaPlugin plugin) {
        registrations.removeIf(r -> r.plugin() == plugin);
    }

    public <T extends Event> T callEvent(T event) {
        List<Registration> matching = new ArrayList<>();
        for (Registration r : registrations) {
            if (r.method().getParameterTypes()[0].isInstance(event)) {
                matching.add(r);
            }
        }
        matching.sort(Comparator.comparing(r -> r.handler().priority()));
        for (Registration r : matching) {
            if (r.handler().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                r.method().invoke(r.listener(), event);
            } catch (ReflectiveOperationException e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                LogManager.getRootLogger().error("Could not pass event " + event.getClass().getSimpleName()
                        + " to " + r.listener().getClass().getName(), cause);
            }
        }
        return event;
    }
}
