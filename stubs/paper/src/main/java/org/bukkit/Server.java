// Stand-in for the Paper server itself. It loads plug-ins from plugins/ as Paper does, runs a main
// thread of 20 ticks a second, keeps the online players and their state, and plays the game's part
// (joins, chat, hits, deaths, advancements) from its console or from these methods.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import io.papermc.paper.advancement.AdvancementDisplay;
import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.chat.Chat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bukkit.advancement.Advancement;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Plays the Paper server for plug-ins: one main thread ticks the scheduler 20 times a second, and
 * plug-in jars from plugins/ are loaded and enabled on it. Every event but chat, and every
 * command, passes through callSync, so plug-in code runs on that thread much as it would on Paper.
 * Unlike Paper, where Server is an interface, this is a class. Its join, quit, chat, hit, hold,
 * die, advancement, rank and console methods act out what players do, which Paper would take from
 * game clients.
 */
public class Server {
    private static final Logger LOG = LogManager.getRootLogger();
    private static final int TICKS_KEPT = 15 * 60 * 20;

    private record Loaded(JavaPlugin plugin, Set<String> commands) {
    }

    private final File workDir;
    private final List<Loaded> plugins = new CopyOnWriteArrayList<>();
    /** Plug-ins the stand-in itself provides. */
    private final Set<String> hostedPlugins = Set.of("floodgate", "Vault");
    private final Map<String, Player> online = new ConcurrentHashMap<>();
    private final Map<UUID, OfflinePlayer> known = new ConcurrentHashMap<>();
    private final Set<UUID> bedrock = ConcurrentHashMap.newKeySet();
    private final Map<UUID, String> rankPrefixes = new ConcurrentHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final PluginManager pluginManager = new PluginManager(this);
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CommandSender console = new CommandSender("CONSOLE");
    private final long[] tickStarts = new long[TICKS_KEPT];
    private final double[] tickMillis = new double[100];
    private long ticks;
    private long startNanos;
    private volatile boolean running;
    private Thread mainThread;

    public Server(File workDir) {
        this.workDir = workDir;
    }

    // ---------------------------------------------------------------- life cycle

    /** Starts the main thread, then loads and enables every jar in plugins/. */
    public void start() {
        Bukkit.setServer(this);
        servicesManager.register(Chat.class, new Chat());
        running = true;
        startNanos = System.nanoTime();
        mainThread = new Thread(this::tickLoop, "Server thread");
        mainThread.start();
        File pluginDir = new File(workDir, "plugins");
        pluginDir.mkdirs();
        // Jars load in file-name order and each is enabled as soon as it loads, whereas Paper
        // first loads every plug-in and then enables them in the order their depend and softdepend
        // entries call for.
        File[] jars = pluginDir.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                loadPlugin(jar);
            }
        }
        LOG.info("Done!");
    }

    /** Loads one plug-in (a jar, or a folder laid out like one) and enables it on the main thread. */
    public JavaPlugin loadPlugin(File source) {
        try {
            URLClassLoader loader = new URLClassLoader(new URL[]{source.toURI().toURL()}, Server.class.getClassLoader());
            URL descriptor = loader.findResource("plugin.yml");
            if (descriptor == null) {
                throw new IOException("no plugin.yml");
            }
            Map<String, Object> yml;
            try (InputStream in = descriptor.openStream()) {
                yml = new Yaml().load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            String name = String.valueOf(yml.get("name"));
            Set<String> commands = ConcurrentHashMap.newKeySet();
            // Only the command names are read from plugin.yml; unlike Paper, aliases, usage and
            // permission entries are ignored, so a command answers only to its own name and checks
            // no permission.
            if (yml.get("commands") instanceof Map<?, ?> declared) {
                declared.keySet().forEach(k -> commands.add(k.toString().toLowerCase(Locale.ROOT)));
            }
            JavaPlugin plugin = (JavaPlugin) loader.loadClass(String.valueOf(yml.get("main")))
                    .getDeclaredConstructor().newInstance();
            plugin.init(this, name, loader, new File(new File(workDir, "plugins"), name));
            LOG.info("[" + name + "] Enabling " + name + " v" + yml.get("version"));
            callSync(() -> {
                plugin.onEnable();
                return null;
            });
            plugins.add(new Loaded(plugin, commands));
            return plugin;
        } catch (Exception e) {
            LOG.error("Could not load plugin " + source, e);
            return null;
        }
    }

    /** Disables the plug-ins, then stops the main thread, as Paper does at shutdown. */
    public synchronized void stop() {
        if (!running) {
            return;
        }
        LOG.info("Stopping server");
        for (Loaded loaded : plugins) {
            LOG.info("[" + loaded.plugin().getName() + "] Disabling " + loaded.plugin().getName());
            try {
                callSync(() -> {
                    loaded.plugin().onDisable();
                    return null;
                });
            } catch (RuntimeException e) {
                LOG.error("Error disabling " + loaded.plugin().getName(), e);
            }
            scheduler.cancelTasks(loaded.plugin());
            pluginManager.unregisterAll(loaded.plugin());
        }
        plugins.clear();
        running = false;
        try {
            if (Thread.currentThread() != mainThread) {
                mainThread.join();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        scheduler.shutdown();
    }

    public boolean isRunning() {
        return running;
    }

    private void tickLoop() {
        long next = System.nanoTime();
        while (running) {
            long start = System.nanoTime();
            scheduler.tick();
            synchronized (tickStarts) {
                tickStarts[(int) (ticks % TICKS_KEPT)] = start;
                tickMillis[(int) (ticks % tickMillis.length)] = (System.nanoTime() - start) / 1e6;
                ticks++;
            }
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    return;
                }
            } else {
                next = System.nanoTime();
            }
        }
    }

    /** Runs work on the main thread and waits for it; on the main thread itself, runs it at once. */
    public <T> T callSync(Supplier<T> work) {
        if (Thread.currentThread() == mainThread || !running) {
            return work.get();
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        scheduler.runTask(null, () -> {
            try {
                result.complete(work.get());
            } catch (RuntimeException e) {
                result.completeExceptionally(e);
            }
        });
        try {
            return result.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        }
    }

    // ---------------------------------------------------------------- the API plug-ins call

    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginManager getPluginManager() { return pluginManager; }
    public ServicesManager getServicesManager() { return servicesManager; }
    public CommandSender getConsoleSender() { return console; }
    /**
     * Returns a copied snapshot list, where Paper returns an unmodifiable live view of the online
     * players.
     */
    public Collection<? extends Player> getOnlinePlayers() { return new ArrayList<>(online.values()); }
    /**
     * Always 20 here, where Paper answers the max-players value from its configuration.
     */
    public int getMaxPlayers() { return 20; }

    public boolean isPluginEnabled(String name) {
        // floodgate and Vault count as enabled even though no such plug-ins are loaded, so a
        // plug-in that looks for them finds them.
        return hostedPlugins.contains(name) || plugins.stream().anyMatch(l -> l.plugin().getName().equals(name));
    }

    /** Ticks per second over the last 1, 5 and 15 minutes, from the main thread's own ticks. */
    public double[] getTPS() {
        long now = System.nanoTime();
        double[] tps = new double[3];
        int[] windows = {60, 300, 900};
        synchronized (tickStarts) {
            long kept = Math.min(ticks, TICKS_KEPT);
            for (int w = 0; w < 3; w++) {
                long from = now - windows[w] * 1_000_000_000L;
                int count = 0;
                for (int i = 0; i < kept; i++) {
                    if (tickStarts[i] >= from) {
                        count++;
                    }
                }
                double seconds = Math.min(windows[w], (now - startNanos) / 1e9);
                tps[w] = seconds <= 0 ? 20.0 : Math.min(20.0, count / seconds);
            }
        }
        return tps;
    }

    /** Milliseconds per tick over the last 100 ticks. */
    public double getAverageTickTime() {
        synchronized (tickStarts) {
            int n = (int) Math.min(ticks, tickMillis.length);
            return n == 0 ? 0 : Arrays.stream(tickMillis, 0, n).sum() / n;
        }
    }

    public Player getPlayer(UUID uuid) {
        return online.values().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    public Player getPlayerExact(String name) {
        return online.get(name.toLowerCase(Locale.ROOT));
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        OfflinePlayer player = known.get(uuid);
        return player != null ? player : new OfflinePlayer(uuid, null, false);
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        return known.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst()
                .orElseGet(() -> new OfflinePlayer(javaUuid(name), name, false));
    }

    public int broadcast(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        LOG.info(text);
        online.values().forEach(p -> p.record(text));
        return online.size();
    }

    /**
     * Runs a command line as the sender: a plug-in's command, or one of a few vanilla commands.
     * As on Paper, false means no such command; a known one that fails still answers true.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.trim().split("\\s+");
        String label = parts[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        for (Loaded loaded : plugins) {
            String ns = loaded.plugin().getName().toLowerCase(Locale.ROOT) + ":";
            String bare = label.startsWith(ns) ? label.substring(ns.length()) : label;
            if (loaded.commands().contains(bare)) {
                if (!loaded.plugin().onCommand(sender, new Command(bare), bare, args)) {
                    // Sends only "/" and the label, where Bukkit would send the usage text
                    // declared in plugin.yml.
                    sender.sendMessage("/" + bare);
                }
                return true;
            }
        }
        String bare = label.startsWith("minecraft:") ? label.substring(10) : label;
        // Only these five vanilla commands exist here, and any other name is unknown, although the
        // game has many more.
        if (!List.of("say", "list", "kick", "op", "stop").contains(bare)) {
            sender.sendMessage("Unknown or incomplete command: " + label);
            return false;
        }
        if (!sender.hasPermission("minecraft.command." + bare)) {
            sender.sendMessage("You do not have permission to use this command.");
            return true;
        }
        String rest = String.join(" ", args);
        switch (bare) {
            case "say" -> broadcast(Component.text("[" + sender.getName() + "] " + rest));
            case "list" -> sender.sendMessage("There are " + online.size() + " of a max of " + getMaxPlayers()
                    + " players online: " + String.join(", ", online.values().stream().map(Player::getName).toList()));
            case "kick", "op" -> {
                Player target = args.length > 0 ? getPlayerExact(args[0]) : null;
                if (target == null) {
                    sender.sendMessage("No player was found");
                    return true;
                }
                if (bare.equals("op")) {
                    // Op here reaches only online players and lives only in memory, whereas the
                    // game can also op an offline name and saves operators to ops.json.
                    ops.add(target.getName().toLowerCase(Locale.ROOT));
                    target.setOp(true);
                    sender.sendMessage("Made " + target.getName() + " a server operator");
                } else {
                    String reason = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length))
                            : "Kicked by an operator";
                    kick(target, Component.text(reason));
                    sender.sendMessage("Kicked " + target.getName() + ": " + reason);
                }
            }
            default -> new Thread(this::stop, "Server shutdown").start();
        }
        return true;
    }

    /** Fires the kick event; unless cancelled the player leaves, and the quit event follows. */
    public void kick(Player player, Component reason) {
        callSync(() -> {
            if (pluginManager.callEvent(new PlayerKickEvent(player, reason)).isCancelled()) {
                return null;
            }
            leave(player, " lost connection: " + PlainTextComponentSerializer.plainText().serialize(reason));
            return null;
        });
    }

    /** The player goes offline, logged as the game logs it, and the quit event is fired. */
    private void leave(Player player, String logged) {
        online.remove(player.getName().toLowerCase(Locale.ROOT));
        LOG.info(player.getName() + logged);
        pluginManager.callEvent(new PlayerQuitEvent(player));
    }

    public boolean isBedrock(UUID uuid) {
        return bedrock.contains(uuid);
    }

    public String getRankPrefix(UUID uuid) {
        return rankPrefixes.get(uuid);
    }

    // ---------------------------------------------------------------- the players' part

    /** A player joins; Bedrock players get a Floodgate-style 00000000-0000-0000-0000-... UUID. */
    public Player join(String name, boolean isBedrock) {
        return callSync(() -> {
            Player existing = getPlayerExact(name);
            if (existing != null) {
                return existing;
            }
            UUID uuid = isBedrock ? new UUID(0L, name.toLowerCase(Locale.ROOT).hashCode() & 0xFFFFFFFFL) : javaUuid(name);
            Player player = new Player(name, uuid);
            player.setOp(ops.contains(name.toLowerCase(Locale.ROOT)));
            if (isBedrock) {
                bedrock.add(uuid);
            }
            online.put(name.toLowerCase(Locale.ROOT), player);
            LOG.info(name + " joined the game" + (isBedrock ? " (Bedrock)" : ""));
            pluginManager.callEvent(new PlayerJoinEvent(player));
            known.put(uuid, new OfflinePlayer(uuid, name, true));
            return player;
        });
    }

    public void quit(String name) {
        Player player = online(name);
        callSync(() -> {
            leave(player, " left the game");
            return null;
        });
    }

    /** Chat is fired off the main thread, as Paper does; unless cancelled everyone sees it. */
    public void chat(String name, String message) {
        Player player = online(name);
        if (!pluginManager.callEvent(new AsyncChatEvent(player, Component.text(message))).isCancelled()) {
            broadcast(Component.text("<" + player.getName() + "> " + message));
        }
    }

    public void playerCommand(String name, String commandLine) {
        Player player = online(name);
        LOG.info(player.getName() + " issued server command: /" + commandLine);
        callSync(() -> dispatchCommand(player, commandLine));
    }

    /** A melee hit; an airborne, falling attacker is what the game counts as a critical. */
    public void hit(String attackerName, String victimName, boolean airborne) {
        Player attacker = online(attackerName);
        Player victim = online(victimName);
        callSync(() -> {
            attacker.setFalling(airborne);
            Material held = attacker.getInventory().getItemInMainHand().getType();
            // Damage is 1 for an empty hand or a stick and 6 for any other item, times 1.5 when
            // airborne, so an airborne sword hit does 9; in the game, damage depends on the weapon
            // itself.
            double damage = (held == Material.AIR || held == Material.STICK ? 1.0 : 6.0) * (airborne ? 1.5 : 1.0);
            if (!pluginManager.callEvent(new EntityDamageByEntityEvent(attacker, victim, damage)).isCancelled()) {
                victim.setHealth(victim.getHealth() - damage);
                victim.setKiller(attacker);
            }
            attacker.setFalling(false);
            return null;
        });
    }

    /** The player holds an item in the main hand (AIR for an empty hand). */
    public void hold(String name, Material material) {
        online(name).getInventory().setItemInMainHand(new ItemStack(material));
    }

    /** A death, by a killer player (holding the weapon, when one is named) or by anything else. */
    public void die(String victimName, String killerName, Material weapon) {
        Player victim = online(victimName);
        Player killer = killerName == null ? null : online(killerName);
        if (killer != null && weapon != null) {
            hold(killer.getName(), weapon);
        }
        callSync(() -> {
            victim.setKiller(killer);
            victim.setHealth(0);
            String message = killer == null ? victim.getName() + " died"
                    : victim.getName() + " was slain by " + killer.getName();
            LOG.info(message);
            pluginManager.callEvent(new PlayerDeathEvent(victim, Component.text(message)));
            victim.setHealth(20.0);
            victim.setKiller(null);
            return null;
        });
    }

    /** An advancement by key; without a title it has no display, as hidden ones and recipes. */
    public void advancement(String name, String key, String title) {
        Player player = online(name);
        AdvancementDisplay display = title == null ? null : new AdvancementDisplay(Component.text(title));
        callSync(() -> pluginManager.callEvent(new PlayerAdvancementDoneEvent(player,
                new Advancement(NamespacedKey.fromString(key), display))));
    }

    /** The rank prefix the Vault chat service answers for this player. */
    public void setRankPrefix(String name, String prefix) {
        rankPrefixes.put(online(name).getUniqueId(), prefix);
    }

    private Player online(String name) {
        Player player = getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private static UUID javaUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- console

    /** One console line: a player's action, or else a command run by the console. */
    public void console(String line) {
        String[] w = line.trim().split("\\s+");
        String rest2 = w.length > 2 ? String.join(" ", Arrays.copyOfRange(w, 2, w.length)) : null;
        try {
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "" -> { }
                case "join" -> join(w[1], w.length > 2 && w[2].equalsIgnoreCase("bedrock"));
                case "quit" -> quit(w[1]);
                case "chat" -> chat(w[1], rest2 == null ? "" : rest2);
                case "run" -> playerCommand(w[1], rest2);
                case "hit" -> hit(w[1], w[2], w.length > 3 && w[3].equalsIgnoreCase("air"));
                case "hold" -> hold(w[1], Material.valueOf(w[2].toUpperCase(Locale.ROOT)));
                case "die" -> die(w[1], w.length > 2 ? w[2] : null,
                        w.length > 3 ? Material.valueOf(w[3].toUpperCase(Locale.ROOT)) : null);
                case "advance" -> advancement(w[1], w[2],
                        w.length > 3 ? String.join(" ", Arrays.copyOfRange(w, 3, w.length)) : null);
                case "rank" -> setRankPrefix(w[1], rest2 == null ? "" : rest2);
                default -> callSync(() -> dispatchCommand(console, line.trim()));
            }
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
            LOG.warn("Cannot do that: " + (e.getMessage() != null ? e.getMessage() : "missing arguments"));
        }
    }
}
