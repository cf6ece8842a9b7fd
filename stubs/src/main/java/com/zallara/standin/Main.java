// Stand-in for the Paper server (Bukkit API), for SNKAWatchMap's tests and local runs.
package com.zallara.standin;

import ac.grim.grimac.GrimAC;
import ac.grim.grimac.events.FlagEvent;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import net.luckperms.api.LuckPermsProvider;
import org.bukkit.*;
import org.bukkit.block.Block;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/** The launcher: {@code java -jar paper-standin-1.0-server.jar <plugin jars...>}, then console lines on stdin. */
public final class Main {
    /** A console verb, run on the main thread with the words after it. */
    private interface Verb {
        void run(Server server, ConsoleCommandSender console, String[] args);
    }

    /** A console line the verb cannot act on (unknown name, bad number, missing word): its message is printed. */
    private static final class BadInput extends RuntimeException {
        BadInput(String message) { super(message, null, false, false); }
    }

    /** Chunks loaded around a player who joins or moves, as a view distance. */
    private static final int VIEW = 2;

    /**
     * Console verbs besides "stop" (which console() handles); a new verb is one put() here. The
     * players' verbs stand in for game clients: they fire the events a client's actions would.
     */
    private static final Map<String, Verb> VERBS = new LinkedHashMap<>();

    static {
        VERBS.put("help", (server, console, args) -> {
            Set<String> cmds = new TreeSet<>();
            for (Plugin p : server.getPluginManager().getPlugins()) cmds.addAll(p.getDescription().getCommands().keySet());
            console.sendMessage("Verbs: " + String.join(", ", VERBS.keySet()) + ", stop. Plug-in commands: " + String.join(", ", cmds));
        });
        VERBS.put("join", usage("join <name> [op]", (server, console, a) -> {
            if (!a[0].matches("\\w{1,16}")) throw new BadInput("Not a player name: " + a[0]);
            if (server.getPlayerExact(a[0]) != null) throw new BadInput(a[0] + " is online already");
            Player p = server.addPlayer(a[0], a.length > 1 && a[1].equalsIgnoreCase("op"));
            server.loadChunksAround(p.getLocation(), VIEW);
            server.getPluginManager().callEvent(new PlayerJoinEvent(p));
            console.sendMessage(p.getName() + (p.isOp() ? " (op)" : "") + " joined at " + xyz(p.getLocation()) + " in " + p.getWorld().getName());
        }));
        VERBS.put("quit", usage("quit <name>", (server, console, a) -> {
            Player p = player(server, a[0]);
            server.getPluginManager().callEvent(new PlayerQuitEvent(p));
            server.removePlayer(p);
            console.sendMessage(p.getName() + " left the game");
        }));
        VERBS.put("move", usage("move <name> <x> <y> <z>", (server, console, a) -> {
            Player p = player(server, a[0]);
            Location from = p.getLocation(), to = new Location(p.getWorld(), coord(a[1]), coord(a[2]), coord(a[3]), from.getYaw(), from.getPitch());
            PlayerMoveEvent e = new PlayerMoveEvent(p, from, to);
            server.getPluginManager().callEvent(e);
            // Unlike a real server, the move is taken as given: no speed, distance or collision
            // check runs, and any coordinates within the border are accepted.
            if (!e.isCancelled() && p.teleport(to)) server.loadChunksAround(to, VIEW);
            console.sendMessage(e.isCancelled() ? p.getName() + "'s move was cancelled" : p.getName() + " moved to " + xyz(to));
        }));
        VERBS.put("break", usage("break <name> <x> <y> <z>", (server, console, a) -> {
            Player p = player(server, a[0]);
            Block b = block(p.getWorld(), a, 1);
            Material was = b.getType();
            BlockBreakEvent e = new BlockBreakEvent(b, p);
            server.getPluginManager().callEvent(e);
            // Unlike a real server, a break here drops no items and does not depend on the tool or
            // game mode; the block simply turns to air.
            if (!e.isCancelled()) b.setType(Material.AIR);
            console.sendMessage(p.getName() + (e.isCancelled() ? "'s break of " : " broke ") + was + " at " + xyz(b) + (e.isCancelled() ? " was cancelled" : ""));
        }));
        VERBS.put("place", usage("place <name> <x> <y> <z> <material>", (server, console, a) -> {
            Player p = player(server, a[0]);
            Block b = block(p.getWorld(), a, 1);
            Material m = material(a[4]);
            // Unlike Bukkit, which fires BlockPlaceEvent once the new block is already in the
            // world and undoes it on cancel, this fires the event first, so during the event the
            // block still shows its old type.
            BlockPlaceEvent e = new BlockPlaceEvent(b, p);
            server.getPluginManager().callEvent(e);
            if (!e.isCancelled()) b.setType(m);
            console.sendMessage(p.getName() + (e.isCancelled() ? "'s placing of " : " placed ") + m + " at " + xyz(b) + (e.isCancelled() ? " was cancelled" : ""));
        }));
        VERBS.put("explode", usage("explode <world> <x> <y> <z> <radius>", (server, console, a) -> {
            Block c = block(world(server, a[0]), a, 1);
            // Unlike a real explosion, which casts rays and weighs each block's blast resistance,
            // every non-air block in the sphere is listed, however hard it is.
            List<Block> blocks = solidSphere(c, whole(a[4], 0, 16, "radius"));
            EntityExplodeEvent e = new EntityExplodeEvent(new Location(c.getWorld(), c.getX() + 0.5, c.getY() + 0.5, c.getZ() + 0.5), blocks);
            server.getPluginManager().callEvent(e);
            if (!e.isCancelled()) e.blockList().forEach(b -> b.setType(Material.AIR));
            console.sendMessage("Explosion at " + xyz(c) + " in " + a[0] + (e.isCancelled() ? " was cancelled" : " destroyed " + e.blockList().size() + " blocks"));
        }));
        VERBS.put("give", usage("give <name> <material> [amount]", (server, console, a) -> {
            Player p = player(server, a[0]);
            ItemStack item = new ItemStack(material(a[1]), a.length > 2 ? whole(a[2], 1, 64, "amount") : 1);
            // Unlike the game's give command, which first tops up matching stacks and drops what
            // does not fit, the item always goes whole into the first empty slot, and a full
            // inventory is refused.
            int slot = p.getInventory().firstEmpty();
            if (slot < 0) throw new BadInput(p.getName() + "'s inventory is full");
            p.getInventory().setItem(slot, item);
            console.sendMessage("Gave " + p.getName() + " " + item.getAmount() + " " + item.getType() + " (slot " + slot + ")");
        }));
        VERBS.put("set", usage("set <name> ping|health|food|gamemode|flying <value>", (server, console, a) -> {
            Player p = player(server, a[0]);
            String state = a[1].toLowerCase(Locale.ROOT);
            switch (state) {
                case "ping" -> p.setPing(whole(a[2], 0, 100_000, "ping"));
                case "health" -> p.setHealth(number(a[2], 0, 20, "health"));
                case "food" -> p.setFoodLevel(whole(a[2], 0, 20, "food"));
                case "gamemode" -> p.setGameMode(constant(GameMode.class, a[2], "game mode"));
                case "flying" -> p.setFlying(bool(a[2], "flying"));
                default -> throw new BadInput("Unknown state " + a[1] + "; one of ping, health, food, gamemode, flying");
            }
            Object now = switch (state) {
                case "ping" -> p.getPing();
                case "health" -> p.getHealth();
                case "food" -> p.getFoodLevel();
                case "gamemode" -> p.getGameMode();
                default -> p.isFlying();
            };
            console.sendMessage(p.getName() + "'s " + state + " is now " + now);
        }));
        VERBS.put("as", usage("as <name> <command...>", (server, console, a) -> {
            Player p = player(server, a[0]);
            String line = String.join(" ", Arrays.copyOfRange(a, 1, a.length)).replaceFirst("^/", "");
            console.sendMessage(p.getName() + " issued server command: /" + line);
            if (!server.dispatchCommand(p, line)) p.sendMessage("Unknown command. Type \"/help\" for help.");
        }));
        VERBS.put("loadworld", usage("loadworld <name>", (server, console, a) -> {
            if (!a[0].matches("[\\w-]{1,32}")) throw new BadInput("Not a world name: " + a[0]);
            if (server.getWorld(a[0]) != null) throw new BadInput("World " + a[0] + " is loaded already");
            World w = server.addWorld(a[0], Server.SEED ^ a[0].hashCode() * 0x9E3779B97F4A7C15L);
            server.getPluginManager().callEvent(new WorldLoadEvent(w));
            console.sendMessage("Loaded world " + w.getName() + " (seed " + w.getSeed() + "), spawn at " + xyz(w.getSpawnLocation()));
        }));
        VERBS.put("flag", usage("flag <player> <check> <vl>", (server, console, a) -> {
            Player p = player(server, a[0]);
            FlagEvent e = new FlagEvent(p, a[1], number(a[2], 0, 1e6, "vl"));
            server.getPluginManager().callEvent(e);
            console.sendMessage("GrimAC flagged " + p.getName() + " for " + e.getCheckName() + " (vl " + e.getVl() + ")");
        }));
        VERBS.put("group", usage("group <player> <group>", (server, console, a) -> {
            Player p = player(server, a[0]);
            if (!a[1].matches("[\\w-]{1,36}")) throw new BadInput("Not a group name: " + a[1]);
            LuckPermsProvider.get().setPrimaryGroup(p.getUniqueId(), a[1].toLowerCase(Locale.ROOT));
            console.sendMessage(p.getName() + "'s primary group is now " + a[1].toLowerCase(Locale.ROOT));
        }));
    }

    /** The verb, refusing a line with fewer words than the usage's required ones (those not in [brackets]). */
    private static Verb usage(String usage, Verb verb) {
        long needed = Arrays.stream(usage.split(" ")).skip(1).filter(w -> !w.startsWith("[")).count();
        return (server, console, args) -> {
            if (args.length < needed) throw new BadInput("Usage: " + usage);
            verb.run(server, console, args);
        };
    }

    private static Player player(Server server, String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new BadInput("No player online named " + name);
        return p;
    }

    private static World world(Server server, String name) {
        World w = server.getWorld(name);
        if (w == null) throw new BadInput("No world named " + name + "; loaded: " + server.getWorlds().stream().map(World::getName).toList());
        return w;
    }

    private static Material material(String name) {
        Material m = constant(Material.class, name, "material");
        if (m.isAir()) throw new BadInput("Not an item or block: " + m);
        return m;
    }

    private static <E extends Enum<E>> E constant(Class<E> type, String name, String what) {
        try {
            return Enum.valueOf(type, name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new BadInput("Unknown " + what + ": " + name);
        }
    }

    private static boolean bool(String s, String what) {
        return switch (s.toLowerCase(Locale.ROOT)) {
            case "true", "on", "yes" -> true;
            case "false", "off", "no" -> false;
            default -> throw new BadInput("Bad " + what + ": " + s + " (true or false)");
        };
    }

    /** A whole number in [min, max]. */
    private static int whole(String s, int min, int max, String what) { return (int) number(s, min, max, what, true); }

    /** A number in [min, max]. */
    private static double number(String s, double min, double max, String what) { return number(s, min, max, what, false); }

    private static double number(String s, double min, double max, String what, boolean whole) {
        double v;
        try {
            v = whole ? Integer.parseInt(s) : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            v = Double.NaN;
        }
        if (!(v >= min && v <= max)) throw new BadInput("Bad " + what + ": " + s + " (" + (whole ? "a whole number" : "a number") + " from " + fmt(min) + " to " + fmt(max) + ")");
        return v;
    }

    /** A coordinate within the world border. */
    private static double coord(String s) { return number(s, -30_000_000, 30_000_000, "coordinate"); }

    /** The block at words i..i+2 (whole x y z) in a world. */
    private static Block block(World w, String[] a, int i) {
        int x = whole(a[i], -30_000_000, 30_000_000, "x"), y = whole(a[i + 1], World.MIN_Y, World.MAX_Y, "y"), z = whole(a[i + 2], -30_000_000, 30_000_000, "z");
        return w.getBlockAt(x, y, z);
    }

    /** The non-air blocks within r of a centre block, inside the world's height. */
    private static List<Block> solidSphere(Block c, int r) {
        List<Block> out = new ArrayList<>();
        for (int x = c.getX() - r; x <= c.getX() + r; x++) {
            for (int y = Math.max(World.MIN_Y, c.getY() - r); y <= Math.min(World.MAX_Y, c.getY() + r); y++) {
                for (int z = c.getZ() - r; z <= c.getZ() + r; z++) {
                    long d2 = (long) (x - c.getX()) * (x - c.getX()) + (y - c.getY()) * (y - c.getY()) + (z - c.getZ()) * (z - c.getZ());
                    if (d2 <= r * r && !c.getWorld().getType(x, y, z).isAir()) out.add(c.getWorld().getBlockAt(x, y, z));
                }
            }
        }
        return out;
    }

    private static String fmt(double v) { return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v); }
    private static String xyz(Location l) { return l.getX() + " " + l.getY() + " " + l.getZ(); }
    private static String xyz(Block b) { return b.getX() + " " + b.getY() + " " + b.getZ(); }

    private Main() {}

    public static void main(String[] args) throws IOException {
        Server server = boot(new File("."));
        server.loadPlugins(Arrays.stream(args).map(File::new).toList());
        System.out.println("Done: stand-in server ready with plug-ins "
                + Arrays.stream(server.getPluginManager().getPlugins()).map(p -> p.getName() + (p.isEnabled() ? "" : " (disabled)")).toList() + "; type help or stop.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().replaceFirst("^/", "").equalsIgnoreCase("stop"); ) {
            console(server, line);
        }
        server.shutdown();
        System.exit(0);
    }

    /**
     * Creates the server for a folder, registers it with Bukkit, starts its tick thread and enables
     * the built-in GrimAC stand-in, before any other plug-in.
     */
    public static Server boot(File folder) {
        Server server = new Server(folder);
        Bukkit.setServer(server);
        server.start();
        server.enablePlugin(new GrimAC(), GrimAC.description());
        return server;
    }

    /**
     * Runs one console line (leading "/" optional) on the main thread, waiting up to 10 s; returns
     * the messages the console received meanwhile, colour codes stripped. "stop" shuts the server down.
     */
    public static List<String> console(Server server, String line) {
        String cmd = line.trim().replaceFirst("^/", "").trim();
        String[] words = cmd.split(" +");
        ConsoleCommandSender console = server.getConsoleSender();
        int mark = console.getMessages().size();
        if (cmd.isEmpty()) return new ArrayList<>();
        if (words[0].equalsIgnoreCase("stop")) {
            server.shutdown();
        } else {
            Verb verb = VERBS.get(words[0].toLowerCase(Locale.ROOT));
            try {
                server.callOnMain(() -> {
                    if (verb != null) verb.run(server, console, Arrays.copyOfRange(words, 1, words.length));
                    else if (!server.dispatchCommand(console, cmd)) console.sendMessage("Unknown command. Type \"help\" for help.");
                    return null;
                }, 10_000);
            } catch (BadInput e) {
                console.sendMessage(e.getMessage());
            } catch (RuntimeException e) {
                console.sendMessage("Console line failed: " + e);
            }
        }
        List<String> all = console.getMessages();
        return new ArrayList<>(all.subList(mark, all.size()));
    }
}
