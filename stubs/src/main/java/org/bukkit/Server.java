// Stand-in for the Paper server (Bukkit API), for SNKAWatchMap's tests and local runs.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Function;
import java.util.jar.JarFile;
import java.util.logging.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The server itself: world "world", online players, plug-ins, commands, the scheduler and the main
 * thread ("Server thread"), which ticks 20 times a second at a fixed rate and catches up when late.
 */
public class Server {
    public static final long SEED = 20240613L;
    private static final long TICK = 50_000_000L;
    private static final Logger LOG = Logger.getLogger("Server");

    private record Found(PluginDescriptionFile description, File jar) {}

    private final File folder;
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final Map<UUID, Player> players = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Queue<FutureTask<?>> mainQueue = new ConcurrentLinkedQueue<>();
    private final Thread mainThread = new Thread(this::loop, "Server thread");
    private final long[] tickStarts = new long[1200]; // by tick number; also the lock for ticks
    private final long[] tickWork = new long[100];
    private long ticks;
    private long excludedNanos; // main thread: plug-in enable/disable time, not counted as tick work
    private volatile boolean running;
    private boolean stopped;

    /** Creates the server for a folder: world "world" generated, the chunks within 2 of spawn loaded. */
    public Server(File folder) {
        this.folder = folder;
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s]: [%3$s] %5$s%6$s%n");
        for (Handler h : Logger.getLogger("").getHandlers()) h.setFormatter(new SimpleFormatter());
        addWorld("world", SEED);
        mainThread.setDaemon(true);
    }

    public synchronized void start() {
        if (running || stopped) return;
        running = true;
        mainThread.start();
    }

    public String getName() { return "Paper"; }
    public String getVersion() { return "1.0-standin (MC: 1.21.4)"; }
    public String getBukkitVersion() { return "1.21.4-R0.1-SNAPSHOT"; }
    public int getMaxPlayers() { return 20; }
    public List<World> getWorlds() { return List.copyOf(worlds); }
    public World getWorld(String name) { return worlds.stream().filter(w -> w.getName().equals(name)).findFirst().orElse(null); }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    public Player getPlayer(UUID id) { return players.get(id); }

    public Collection<Player> getOnlinePlayers() {
        synchronized (players) {
            return List.copyOf(players.values());
        }
    }

    public Player getPlayerExact(String name) {
        return getOnlinePlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** Ticks per second over the last 100, 600 and 1200 ticks: at most 20, and 20 until 20 ticks exist. */
    public double[] getTPS() { return new double[] {tps(100), tps(600), tps(1200)}; }

    /** Average milliseconds of tick work over the last 100 ticks. */
    public double getAverageTickTime() {
        synchronized (tickStarts) {
            int n = (int) Math.min(tickWork.length, ticks);
            return n == 0 ? 0 : Arrays.stream(tickWork, 0, n).sum() / 1e6 / n;
        }
    }

    private double tps(int window) {
        synchronized (tickStarts) {
            long n = Math.min(window, ticks);
            if (n < 20) return 20;
            long span = tickStarts[(int) (ticks % 1200)] - tickStarts[(int) ((ticks - n + 1) % 1200)];
            return Math.min(20, (n - 1) * 1e9 / Math.max(1, span));
        }
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            long late = System.nanoTime() - next;
            if (late < 0) {
                LockSupport.parkNanos(-late);
                continue;
            }
            if (late > 100 * TICK) next = System.nanoTime(); // over 5 s behind: stop catching up
            next += TICK;
            long start = System.nanoTime(), tick = ticks + 1;
            excludedNanos = 0;
            for (World w : worlds) w.tick();
            for (int n = mainQueue.size(); n > 0; n--) mainQueue.poll().run();
            scheduler.heartbeat(tick);
            synchronized (tickStarts) {
                ticks = tick;
                tickStarts[(int) (tick % 1200)] = start;
                tickWork[(int) (tick % 100)] = Math.max(0, System.nanoTime() - start - excludedNanos);
            }
        }
    }

    /** callOnMain with a 60 s timeout. */
    public <T> T callOnMain(Callable<T> task) { return callOnMain(task, 60_000); }

    /**
     * Runs the task on the main thread (directly when already there, or when the tick thread is not
     * running) and waits for its result; its exceptions are rethrown, checked ones and a timeout wrapped.
     */
    public <T> T callOnMain(Callable<T> task, long timeoutMillis) {
        try {
            if (isPrimaryThread() || !running) return task.call();
            FutureTask<T> f = new FutureTask<>(task);
            mainQueue.add(f);
            return f.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error r) throw r;
            throw new RuntimeException(e.getCause());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Enables a plug-in class from the class path; plugin.yml and resources come from its class loader. */
    public <T extends JavaPlugin> T enablePlugin(Class<T> cls) {
        ClassLoader loader = cls.getClassLoader();
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("No plugin.yml on the class path of " + cls.getName());
            T plugin = cls.getDeclaredConstructor().newInstance();
            setUp(plugin, new PluginDescriptionFile(in), loader::getResource);
            return plugin;
        } catch (Exception e) {
            throw e instanceof RuntimeException r ? r : new IllegalStateException("Cannot load " + cls.getName(), e);
        }
    }

    /** Enables a plug-in built into the stand-in: its description is given in code, it bundles no resources. */
    public void enablePlugin(JavaPlugin plugin, PluginDescriptionFile description) { setUp(plugin, description, name -> null); }

    /** Loads and enables plug-in jars, softdepend order; returns those loaded. */
    public List<Plugin> loadPlugins(List<File> jars) {
        List<Found> left = new ArrayList<>();
        for (File jar : jars) {
            try (JarFile jf = new JarFile(jar); InputStream in = jf.getInputStream(jf.getEntry("plugin.yml"))) {
                left.add(new Found(new PluginDescriptionFile(in), jar));
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Could not read plugin.yml of " + jar, e);
            }
        }
        List<Plugin> out = new ArrayList<>();
        while (!left.isEmpty()) {
            Found next = left.stream().filter(f -> f.description.getSoftDepend().stream()
                    .noneMatch(d -> left.stream().anyMatch(o -> o.description.getName().equals(d))))
                    .findFirst().orElse(left.get(0));
            left.remove(next);
            try {
                URLClassLoader loader = new URLClassLoader(new URL[] {next.jar.toURI().toURL()}, Server.class.getClassLoader());
                JavaPlugin p = (JavaPlugin) loader.loadClass(next.description.getMain()).getDeclaredConstructor().newInstance();
                setUp(p, next.description, loader::findResource);
                out.add(p);
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Could not load " + next.jar, e);
            }
        }
        return out;
    }

    private void setUp(JavaPlugin p, PluginDescriptionFile d, Function<String, URL> resources) {
        p.init(this, d, new File(folder, "plugins/" + d.getName()), resources);
        pluginManager.addPlugin(p);
        d.getCommands().forEach((name, props) -> {
            PluginCommand c = new PluginCommand(name, props, p);
            commands.putIfAbsent(name.toLowerCase(Locale.ROOT), c);
            for (String alias : c.getAliases()) commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), c);
        });
        callOnMain(() -> {
            long t0 = System.nanoTime();
            LOG.info("Enabling " + d.getName() + " v" + d.getVersion());
            try {
                p.setEnabled(true);
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "Error enabling " + d.getName() + "; disabling it", t);
                disablePlugin(p);
            }
            excludedNanos += System.nanoTime() - t0;
            return null;
        });
    }

    /** On the main thread: runs onDisable, then drops the plug-in's event handlers, as a real server does. */
    public Void disablePlugin(Plugin p) {
        long t0 = System.nanoTime();
        if (p instanceof JavaPlugin jp && jp.isEnabled()) {
            LOG.info("Disabling " + p.getName());
            try {
                jp.setEnabled(false);
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "Error disabling " + p.getName(), t);
            }
            pluginManager.unregisterAll(p);
        }
        excludedNanos += System.nanoTime() - t0;
        return null;
    }

    /** Disables the plug-ins in reverse order, then stops the tick thread and the task pool; safe to call twice. */
    public void shutdown() {
        synchronized (this) {
            if (stopped) return;
            stopped = true;
        }
        List<Plugin> list = Arrays.asList(pluginManager.getPlugins());
        Collections.reverse(list);
        for (Plugin p : list) callOnMain(() -> disablePlugin(p));
        running = false;
        try {
            if (!isPrimaryThread()) mainThread.join(10_000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (FutureTask<?> f; (f = mainQueue.poll()) != null; ) f.cancel(false);
        scheduler.shutdown();
    }

    /** A plug-in command by name or alias (any case), or null. */
    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    /** Runs "label args..." (leading "/" optional) on the main thread; false when there is no such command. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] w = line.trim().replaceFirst("^/", "").split(" +");
        PluginCommand c = getPluginCommand(w[0]);
        if (c != null) callOnMain(() -> c.execute(sender, w[0], Arrays.copyOfRange(w, 1, w.length)));
        return c != null;
    }

    /** Completions of a partly typed line: command names for the first word, else the command's completer's. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] w = line.replaceFirst("^/", "").split(" ", -1);
        if (w.length == 1) return commands.keySet().stream().filter(n -> n.startsWith(w[0].toLowerCase(Locale.ROOT))).sorted().toList();
        PluginCommand c = getPluginCommand(w[0]);
        return c == null ? List.of() : callOnMain(() -> c.tabComplete(sender, w[0], Arrays.copyOfRange(w, 1, w.length)));
    }

    /** Puts a player online at the world spawn (fires no event). */
    public Player addPlayer(String name, boolean op) {
        Player p = new Player(name, worlds.get(0).getSpawnLocation());
        p.setOp(op);
        players.put(p.getUniqueId(), p);
        return p;
    }

    /** Takes a player offline (fires no event); false when not online. */
    public boolean removePlayer(Player player) { return players.remove(player.getUniqueId()) != null; }

    /** Creates a world (the one generator, from this seed), loads the chunks within 2 of its spawn (fires no event). */
    public World addWorld(String name, long seed) {
        World w = new World(name, World.Environment.NORMAL, seed);
        loadChunksAround(w.getSpawnLocation(), 2);
        worlds.add(w);
        return w;
    }

    /** Generates and loads the chunks within radius chunks of a location. */
    public void loadChunksAround(Location loc, int radius) {
        int cx = loc.getBlockX() >> 4, cz = loc.getBlockZ() >> 4;
        for (int x = cx - radius; x <= cx + radius; x++) {
            for (int z = cz - radius; z <= cz + radius; z++) loc.getWorld().getChunkAt(x, z);
        }
    }
}
