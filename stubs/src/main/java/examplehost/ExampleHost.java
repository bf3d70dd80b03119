// Stand-in for a Bukkit/Spigot/Paper/Folia server, doing the server's part and no more: loads the
// plug-in jar as a server does (plugin.yml's main class in a class loader of its own, data folder
// plugins/<name>), enables it, ticks 20 times a second on its main thread, reads console lines and
// prints what players and the console receive. The chosen platform decides which classes the
// plug-in's class loader can see; packetevents and PlaceholderAPI are installed unless turned off.
package examplehost;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.PacketEventsAPI;
import com.github.retrooper.packetevents.manager.server.ServerVersion;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.protocol.player.UserProfile;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDisplayScoreboard;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoRemove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerScoreboardObjective;
import com.github.retrooper.packetevents.wrapper.status.server.WrapperStatusServerResponse;
import com.destroystokyo.paper.event.server.PaperServerListPingEvent;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

public final class ExampleHost implements Server {
    private static final String VERSION = "1.21.4-R0.1-SNAPSHOT";
    private static final int MAX_PLAYERS = 20;

    private final String platform;
    private final boolean packetEvents;
    private final boolean placeholderApi;
    private final Path runDir;
    private final PrintStream out;
    private final List<String> output = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final TickScheduler scheduler = new TickScheduler();
    private final ScoreboardManager scoreboards = new ScoreboardManager();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Map<Player, Client> clients = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<Runnable> console = new ConcurrentLinkedQueue<>();
    private final CommandSender consoleSender = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            // the console shows colours, not their codes
            print(message.replaceAll("§[0-9a-fk-orx]", ""));
        }

        @Override
        public boolean hasPermission(String permission) {
            // True for every node, whereas a Bukkit console, though an operator, is still refused
            // permissions whose default is false.
            return true;
        }
    };
    private Thread mainThread;
    private JavaPlugin plugin;
    private volatile boolean running = true;

    private ExampleHost(String platform, boolean packetEvents, boolean placeholderApi, Path runDir, PrintStream out) {
        this.platform = platform;
        this.packetEvents = packetEvents;
        this.placeholderApi = placeholderApi;
        this.runDir = runDir;
        this.out = out;
    }

    /** Starts the host with the plug-in (a jar or a class folder) and returns once it is enabled. */
    public static ExampleHost start(Path pluginFile, Path runDir, String platform, boolean packetEvents,
                                    boolean placeholderApi, PrintStream out) {
        if (!List.of("paper", "spigot", "folia").contains(platform)) {
            throw new IllegalArgumentException("platform must be paper, spigot or folia");
        }
        ExampleHost host = new ExampleHost(platform, packetEvents, placeholderApi, runDir, out);
        Bukkit.setServer(host);
        PacketEvents.setAPI(new PacketEventsAPI(ServerVersion.V_1_21_4));
        if (packetEvents) host.pluginManager.addPlugin("packetevents", () -> true);
        if (placeholderApi) host.pluginManager.addPlugin("PlaceholderAPI", () -> true);
        CompletableFuture<Void> enabled = new CompletableFuture<>();
        host.mainThread = new Thread(() -> {
            try {
                host.plugin = host.load(pluginFile);
                host.plugin.setEnabled(true);
                enabled.complete(null);
            } catch (Throwable t) {
                enabled.completeExceptionally(t);
                return;
            }
            host.loop();
        }, "Server thread");
        host.mainThread.start();
        enabled.join();
        return host;
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("usage: ExampleHost <plugin.jar> [paper|spigot|folia] [--no-packetevents]"
                    + " [--no-placeholderapi] [--dir <run folder>]");
            return;
        }
        String platform = "paper";
        boolean packetEvents = true;
        boolean placeholderApi = true;
        Path runDir = Path.of("run");
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--no-packetevents" -> packetEvents = false;
                case "--no-placeholderapi" -> placeholderApi = false;
                case "--dir" -> runDir = Path.of(args[++i]);
                default -> platform = args[i].toLowerCase(Locale.ROOT);
            }
        }
        // Mojang's and Modrinth's APIs are served by the stand-in, reached through JVM settings.
        ApiStandIn apis = ApiStandIn.start(runDir.resolve("stand-in"), runDir.resolve("releases"));
        apis.configureJvm();
        ExampleHost host = start(Path.of(args[0]), runDir, platform, packetEvents, placeholderApi, System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (host.running && (line = in.readLine()) != null) {
            if (!line.isBlank()) host.execute(line).join();
        }
        if (host.running) host.execute("stop").join();
        apis.close();
    }

    /**
     * Runs a console line on the main thread. Completes at the next tick, after the tasks the line
     * queued for it, with the lines printed meanwhile.
     */
    public CompletableFuture<List<String>> execute(String line) {
        CompletableFuture<List<String>> done = new CompletableFuture<>();
        int from = output().size();
        console.add(() -> {
            try {
                handle(line);
            } catch (RuntimeException e) {
                print("Error in '" + line + "': " + e);
            }
            // queued after the tasks the line scheduled for the next tick
            Runnable complete = () -> done.complete(output().subList(from, output().size()));
            if (running) scheduler.runTask(plugin, complete);
            else complete.run();
        });
        if (!running) done.complete(List.of());
        return done;
    }

    /** Everything printed so far. */
    public synchronized List<String> output() {
        return new ArrayList<>(output);
    }

    public boolean isRunning() {
        return running;
    }

    /** What the player's client lists (for tests: the lines `tablist` prints). */
    public List<String> tabList(String player) {
        Client client = clients.get(getPlayerExact(player));
        return client == null ? List.of() : client.tabList(this::serverTeam);
    }

    private synchronized void print(String line) {
        output.add(line);
        out.println(line);
    }

    private JavaPlugin load(Path pluginFile) throws Exception {
        URL url = pluginFile.toUri().toURL();
        PluginDescriptionFile description;
        try (URLClassLoader probe = new URLClassLoader(new URL[] {url}, null);
             InputStream in = probe.findResource("plugin.yml").openStream()) {
            description = new PluginDescriptionFile(in);
        }
        String main = description.getMain();
        List<String> hidden = new ArrayList<>(List.of(main.substring(0, main.lastIndexOf('.') + 1)));
        switch (platform) {
            case "spigot" -> hidden.addAll(List.of("com.destroystokyo.paper.", "io.papermc.",
                    packetEvents ? "net.kyori.adventure.text.minimessage." : "net.kyori."));
            case "paper" -> hidden.add("io.papermc.paper.threadedregions.RegionizedServer");
            default -> { }
        }
        if (!packetEvents) hidden.add("com.github.retrooper.packetevents.");
        if (!placeholderApi) hidden.add("me.clip.placeholderapi.");
        // The plug-in sees the server's classes minus what this platform lacks, and its own classes
        // only through its own loader.
        ClassLoader server = new ClassLoader(ExampleHost.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (hidden.stream().anyMatch(name::startsWith)) throw new ClassNotFoundException(name);
                return super.loadClass(name, resolve);
            }
        };
        ClassLoader loader = new URLClassLoader(new URL[] {url}, server);
        JavaPlugin loaded = (JavaPlugin) loader.loadClass(main).getDeclaredConstructor().newInstance();
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (isLoggable(record)) print("[" + record.getLevel() + "] [" + description.getName() + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        File plugins = runDir.resolve("plugins").toFile();
        loaded.init(description, new File(plugins, description.getName()), pluginFile.toFile(), logger);
        return loaded;
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            for (Runnable task; (task = console.poll()) != null; ) {
                task.run();
            }
            scheduler.tick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        // lines queued after stop still complete their callers
        for (Runnable task; (task = console.poll()) != null; ) {
            task.run();
        }
    }

    private void handle(String line) {
        // The rest after two words keeps its spaces, as completion needs a trailing one.
        String[] w = line.stripLeading().split(" +", 3);
        String rest = w.length > 2 ? w[2] : "";
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "join" -> join(w[1], w.length > 2 && w[2].equalsIgnoreCase("op"));
            case "quit" -> quit(w[1]);
            case "as" -> asPlayer(w[1], rest);
            case "complete" -> complete(w[1], rest);
            case "tablist" -> {
                List<String> lines = tabList(w[1]);
                print("Tab list of " + w[1] + " (" + lines.size() + "):");
                lines.forEach(l -> print("  " + l));
            }
            case "ping" -> ping();
            case "papi" -> print(placeholderApi ? PlaceholderAPI.setPlaceholders(getPlayerExact(w[1]), rest)
                    : "PlaceholderAPI is not installed.");
            case "team" -> {
                scoreboards.getMainScoreboard().registerNewTeam(w[1]);
                print("Team " + w[1] + " created.");
            }
            case "listobjective" -> listObjective(w[1], w.length > 2 && w[2].equalsIgnoreCase("hearts"));
            case "stop" -> {
                plugin.setEnabled(false);
                running = false;
                print("Server stopped.");
            }
            default -> dispatch(consoleSender, line.strip());
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand command = plugin.getDescription().getCommands().get(label);
        if (command == null) {
            // stands for the server's own commands, such as /msg
            print(sender == consoleSender ? "Unknown command: " + label : "Server ran /" + commandLine);
            return;
        }
        if (!command.testPermissionSilent(sender)) {
            sender.sendMessage("§cI'm sorry, but you do not have permission to perform this command.");
            return;
        }
        command.getExecutor().onCommand(sender, command, label, Arrays.copyOfRange(parts, 1, parts.length));
    }

    private void join(String name, boolean op) {
        if (players.containsKey(name.toLowerCase(Locale.ROOT))) {
            print(name + " is already online.");
            return;
        }
        Player player = new Player(name, op, message -> print("[to " + name + "] " + (message instanceof Component c
                ? MiniMessage.miniMessage().serialize(c) : message)));
        Client client = new Client();
        User user = new User(player.getUniqueId(), name, client);
        players.put(name.toLowerCase(Locale.ROOT), player);
        clients.put(player, client);
        PacketEvents.getAPI().getPlayerManager().setUser(player, user);
        print(name + " joined the game" + (op ? " (op)." : "."));
        pluginManager.callEvent(new PlayerJoinEvent(player));
        // As a server does: everyone sees the new player, and the new player sees everyone.
        for (Player other : players.values()) {
            send(other, playerInfo(player));
            if (other != player) send(player, playerInfo(other));
        }
    }

    private void quit(String name) {
        Player player = getPlayerExact(name);
        if (player == null) {
            print(name + " is not online.");
            return;
        }
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(name.toLowerCase(Locale.ROOT));
        clients.remove(player);
        PacketEvents.getAPI().getPlayerManager().setUser(player, null);
        for (Player other : players.values()) {
            send(other, new WrapperPlayServerPlayerInfoRemove(List.of(player.getUniqueId())));
        }
        print(name + " left the game.");
    }

    private void asPlayer(String name, String commandLine) {
        Player player = getPlayerExact(name);
        if (player == null) {
            print(name + " is not online.");
            return;
        }
        String message = commandLine.startsWith("/") ? commandLine : "/" + commandLine;
        if (pluginManager.callEvent(new PlayerCommandPreprocessEvent(player, message)).isCancelled()) return;
        dispatch(player, message.substring(1));
    }

    private void complete(String name, String commandLine) {
        Player player = getPlayerExact(name);
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = plugin.getDescription().getCommands().get(parts[0].toLowerCase(Locale.ROOT));
        CommandSender sender = player == null ? consoleSender : player;
        List<String> options = command == null || command.getTabCompleter() == null
                || !command.testPermissionSilent(sender) ? List.of()
                : command.getTabCompleter().onTabComplete(sender, command, parts[0],
                        parts.length == 1 ? new String[] {""} : Arrays.copyOfRange(parts, 1, parts.length));
        print("Completions: " + options);
    }

    private void ping() {
        ServerListPingEvent event = platform.equals("spigot")
                ? new ServerListPingEvent(players.size(), MAX_PLAYERS)
                : new PaperServerListPingEvent(players.size(), MAX_PLAYERS);
        List<String[]> sample = new ArrayList<>();
        for (Player p : players.values()) {
            if (event instanceof PaperServerListPingEvent paper) {
                paper.getListedPlayers().add(new PaperServerListPingEvent.ListedPlayerInfo(p.getName(), p.getUniqueId()));
            } else if (sample.size() < 12) {
                sample.add(new String[] {p.getName(), p.getUniqueId().toString()});
            }
        }
        pluginManager.callEvent(event);
        if (event instanceof PaperServerListPingEvent paper) {
            if (paper.isCancelled()) {
                print("Ping cancelled.");
                return;
            }
            paper.getListedPlayers().forEach(l -> sample.add(new String[] {l.name(), l.id().toString()}));
            paper.getPlayerSample().forEach(p -> sample.add(new String[] {p.getName(), p.getId().toString()}));
        }
        JsonObject status = new JsonObject();
        JsonObject playersJson = new JsonObject();
        playersJson.addProperty("max", event.getMaxPlayers());
        playersJson.addProperty("online", event.getNumPlayers());
        JsonArray sampleJson = new JsonArray();
        for (String[] s : sample) {
            JsonObject entry = new JsonObject();
            entry.addProperty("name", s[0]);
            entry.addProperty("id", s[1]);
            sampleJson.add(entry);
        }
        playersJson.add("sample", sampleJson);
        status.add("players", playersJson);
        // The answer goes out through the packet pipeline, to a connection in the status state.
        JsonObject[] answer = new JsonObject[1];
        new User(null, null, packet -> answer[0] = ((WrapperStatusServerResponse) packet).getComponent())
                .sendPacket(new WrapperStatusServerResponse(status));
        if (answer[0] == null) {
            print("Ping: no answer.");
            return;
        }
        JsonObject shown = answer[0].getAsJsonObject("players");
        List<String> names = new ArrayList<>();
        if (shown.has("sample")) shown.getAsJsonArray("sample").forEach(e -> names.add(e.getAsJsonObject().get("name").getAsString()));
        print("Ping: " + shown.get("online") + "/" + shown.get("max") + " players, sample " + names);
    }

    private void listObjective(String name, boolean hearts) {
        for (Player player : players.values()) {
            send(player, new WrapperPlayServerScoreboardObjective(name, WrapperPlayServerScoreboardObjective.ObjectiveMode.CREATE,
                    Component.text(name), hearts ? WrapperPlayServerScoreboardObjective.RenderType.HEARTS
                    : WrapperPlayServerScoreboardObjective.RenderType.INTEGER));
            send(player, new WrapperPlayServerDisplayScoreboard(0, name));
        }
        print("Objective " + name + " shown in the list slot" + (hearts ? " as hearts." : "."));
    }

    private static WrapperPlayServerPlayerInfoUpdate playerInfo(Player player) {
        // Every entry goes out with latency 0, survival mode and a profile without a textures
        // property, whereas a real server sends the measured ping, the actual game mode and the
        // player's skin; so the client's skin column stays empty.
        return new WrapperPlayServerPlayerInfoUpdate(EnumSet.of(WrapperPlayServerPlayerInfoUpdate.Action.ADD_PLAYER,
                WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_GAME_MODE, WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_LISTED,
                WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_LATENCY),
                List.of(new WrapperPlayServerPlayerInfoUpdate.PlayerInfo(new UserProfile(player.getUniqueId(), player.getName()),
                        true, 0, GameMode.SURVIVAL, null, null)));
    }

    /** A packet from the server to a player, through the packet pipeline. */
    private static void send(Player player, PacketWrapper<?> packet) {
        PacketEvents.getAPI().getPlayerManager().sendPacket(player, packet);
    }

    private String serverTeam(String entry) {
        Team team = scoreboards.getMainScoreboard().getEntryTeam(entry);
        return team == null ? null : team.getName();
    }

    // ── Server ─────────────────────────────────────────────────────────

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        // One object serves as both the global-region and the async scheduler, where Folia has
        // separate schedulers for these.
        return scheduler;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return scheduler;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // Returns a copy taken now, whereas CraftBukkit returns an unmodifiable view that follows
        // later joins and quits.
        return List.copyOf(players.values());
    }

    @Override
    public Player getPlayerExact(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public ScoreboardManager getScoreboardManager() {
        return scoreboards;
    }

    @Override
    public CommandSender getConsoleSender() {
        return consoleSender;
    }

    @Override
    public int broadcast(Component message) {
        List<Player> online = List.copyOf(players.values());
        online.forEach(p -> p.sendMessage(message));
        print("[broadcast] " + MiniMessage.miniMessage().serialize(message));
        return online.size();
    }

    @Override
    public String getBukkitVersion() {
        // A fixed version string, whereas a real server reports the version it runs.
        return VERSION;
    }

    @Override
    public File getUpdateFolderFile() {
        // Always plugins/update under the run folder, whereas Bukkit takes the folder name from
        // the update-folder setting in bukkit.yml.
        return runDir.resolve("plugins").resolve("update").toFile();
    }
}
