// Stand-in for the Bukkit API (Paper server), for SNKAWatchMap's tests and local runs.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.Server;
import org.bukkit.event.*;

/** The loaded plug-ins and the registered event handlers. */
public class PluginManager {
    /** Calls one handler. */
    private interface Invoker {
        void call(Listener listener, Event event) throws Throwable;
    }

    /**
     * A handler for events of {@code type} and its subtypes. registerEvents adds one per
     * {@code @EventHandler} method; another way to register (e.g. with an executor) builds one too.
     */
    private record Handler(Class<?> type, EventPriority priority, boolean ignoreCancelled,
                           Listener listener, Plugin plugin, Invoker invoker) {}

    private final Server server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private volatile List<Handler> handlers = List.of();

    public PluginManager(Server server) { this.server = server; }

    /** Server side: records a plug-in, in load order. */
    public void addPlugin(Plugin plugin) { plugins.add(plugin); }
    public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }

    public Plugin getPlugin(String name) {
        return plugins.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    /**
     * Registers the listener's {@code @EventHandler} methods (one event parameter each). A method
     * taking the abstract base {@link Event} itself is refused, as it has no handler list of its
     * own: IllegalArgumentException, and nothing of the listener is registered.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        List<Handler> found = new ArrayList<>();
        for (Class<?> c = listener.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                EventHandler eh = m.getAnnotation(EventHandler.class);
                if (eh == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
                if (m.getParameterTypes()[0] == Event.class) {
                    throw new IllegalArgumentException("Cannot register " + c.getName() + "." + m.getName() + "(Event) of " + plugin.getName()
                            + ": the abstract " + Event.class.getName() + " has no handler list; take a concrete event type");
                }
                m.setAccessible(true);
                found.add(new Handler(m.getParameterTypes()[0], eh.priority(), eh.ignoreCancelled(), listener, plugin, (l, e) -> {
                    try {
                        m.invoke(l, e);
                    } catch (InvocationTargetException x) {
                        throw x.getCause();
                    }
                }));
            }
        }
        found.forEach(this::add);
    }

    /** Registers one handler: the executor is called for events that are instances of the given class. */
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin) {
        add(new Handler(event, priority, false, listener, plugin, executor::execute));
    }

    /** Server side: drops a disabled plug-in's handlers. */
    public synchronized void unregisterAll(Plugin plugin) {
        handlers = handlers.stream().filter(h -> h.plugin() != plugin).toList();
    }

    private synchronized void add(Handler h) {
        List<Handler> list = new ArrayList<>(handlers);
        list.add(h);
        list.sort(Comparator.comparing(Handler::priority)); // stable: registration order within a priority
        handlers = List.copyOf(list);
    }

    /** Runs the matching handlers of enabled plug-ins on the main thread; the caller waits. */
    public void callEvent(Event event) {
        server.callOnMain(() -> {
            for (Handler h : handlers) {
                if (!h.type.isInstance(event) || !h.plugin.isEnabled()) continue;
                if (h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
                try {
                    h.invoker.call(h.listener, event);
                } catch (Throwable t) {
                    h.plugin.getLogger().log(Level.SEVERE, "Could not pass " + event.getEventName() + " to " + h.plugin.getName(), t);
                }
            }
            return null;
        });
    }
}
