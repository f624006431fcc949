// A stand-in for a Paper server, built on the stand-in Paper API in stubs/: it loads each plugin jar in
// <folder>/plugins through its plugin.yml, ticks the scheduler in real time, and lets a person act as players,
// one line at a time, printing what each player would see. It is not Paper.
package standin;

import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.type.MultiActionType;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.PluginClassLoader;
import org.bukkit.scoreboard.Team;

/**
 * Two threads share the work: the main thread reads lines and waits, while each queued line, the
 * stop request and every scheduler tick run on the one server thread, which drains the queue at
 * the start of each tick.
 */
public final class StandInServer {
    /**
     * Printed by the help line; each row after the first is a verb that act handles after a player
     * name.
     */
    private static final String HELP = """
            join <name> [op] | quit <name> | wait <seconds> | stop
            <name> /<command> [args]             type a command
            <name> chat <text>                   type a chat line
            <name> click <slot>                  click a slot of the open chest (slots past it are your own inventory)
            <name> press <n> [key=value ...]     press button n of the dialog shown, with a value for its inputs
            <name> put <slot> <material> <amount>   put items into a slot of the open chest or your inventory
            <name> give <material> <amount>      get items
            <name> close                         close the open chest
            <name> move <x> <y> <z>              walk to a position
            <name> hurt-by <player>              be hit by a player
            <name> killed-by <player>            be killed by a player
            <name> show                          location, tab list name, nametag prefix, inventory""";

    private final Server server;
    private final File folder;
    /**
     * Maps each player's UUID string to their name; it is read once at construction and written to
     * disk on every join.
     */
    private final YamlConfiguration userCache;
    /**
     * Loaded in the order listFiles returns the jars; both enabling and disabling walk this list
     * in that order.
     */
    private final List<PluginClassLoader> plugins = new ArrayList<>();
    /** Every plugin command by its name and by each alias. */
    private final Map<String, PluginCommand> commands = new HashMap<>();
    /**
     * Work handed from the main thread to the server thread; nothing else in this class runs on
     * the server thread.
     */
    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final Thread thread = new Thread(this::loop, "Server thread");
    /**
     * Cleared by the stop task on the server thread, so the loop ends after finishing that pass.
     */
    private volatile boolean running = true;
    /**
     * Written only by the server thread after each scheduler tick; run reads it to know when a
     * tick has passed.
     */
    private volatile long ticks;

    /** Without the dialog API, plugins see a server with no io.papermc.paper dialog classes. */
    public StandInServer(File folder, boolean dialogApi, PrintStream out) throws Exception {
        this.folder = folder;
        server = new Server(out);
        // Set before any plugin loads, because JavaPlugin.getServer returns Bukkit.getServer and a
        // plugin may ask for it as early as its constructor.
        Bukkit.setServer(server);
        // The names of players who joined before, as Paper keeps them in its user cache.
        userCache = YamlConfiguration.loadConfiguration(new File(folder, "usercache.yml"));
        // Each cached id becomes a Player on the server before plugins enable, so a later join of
        // the same name can find it and keep its UUID.
        for (String id : userCache.getKeys(false)) server.addPlayer(new Player(server, UUID.fromString(id), userCache.getString(id)));

        File pluginsFolder = new File(folder, "plugins");
        // listFiles gives null when the plugins folder is missing, and the next line turns that
        // into no plugins at all.
        File[] jars = pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars != null ? jars : new File[0]) {
            PluginClassLoader loader = new PluginClassLoader(jar, pluginsFolder, dialogApi, getClass().getClassLoader());
            plugins.add(loader);
            for (PluginCommand command : loader.getCommands().values()) {
                // Keys are lowercased to match the lookup in command; a later jar's name or alias
                // overwrites an earlier jar's entry for the same key.
                commands.put(command.getName().toLowerCase(), command);
                command.getAliases().forEach(alias -> commands.put(alias.toLowerCase(), command));
            }
        }
        // Every jar is loaded and every command registered before the first onEnable, and this
        // runs on the main thread before the server thread exists.
        for (PluginClassLoader loader : plugins) {
            loader.getPlugin().onEnable();
            out.println("Enabled " + loader.getPlugin().getName() + (dialogApi ? " (with the dialog API)" : " (without the dialog API)"));
        }
        // Started only after enabling, so a task a plugin schedules in onEnable runs on the first
        // tick or later, never during another plugin's onEnable.
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        // The first argument is the folder unless it is an option; for example "world
        // --no-dialogs" uses ./world without the dialog API.
        File folder = new File(args.length > 0 && !args[0].startsWith("--") ? args[0] : ".");
        StandInServer standIn = new StandInServer(folder, !List.of(args).contains("--no-dialogs"), System.out);
        System.out.println("Type help for the actions, stop to stop.");
        // Piped lines are echoed, so the output reads as a session.
        boolean echo = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Input ends at end of stream or at a line that is just stop, after which plugins are
        // disabled in stop.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            // Blank lines and lines starting with # are skipped before echoing, so they never show
            // in the session.
            if (line.isBlank() || line.startsWith("#")) continue;
            if (echo) System.out.println("> " + line);
            try {
                standIn.run(line);
            } catch (Exception e) {
                // Exceptions thrown by execute arrive wrapped in ExecutionException from the
                // FutureTask. NumberFormatException and the error from Material.valueOf are
                // IllegalArgumentExceptions too, so typos print one line, while a missing word
                // gives an index error and a stack trace.
                Throwable cause = e instanceof ExecutionException ? e.getCause() : e;
                System.out.println("error: " + cause.getMessage());
                if (!(cause instanceof IllegalArgumentException)) cause.printStackTrace();
            }
        }
        standIn.stop();
    }

    private void loop() {
        // Ticks keep to a fixed schedule, catching up after a slow one, so 20 ticks take one second.
        long nextTick = System.nanoTime();
        while (running) {
            // 50 ms per tick gives 20 ticks a second; nextTick advances from its own previous
            // value, not from the current time.
            nextTick += 50_000_000L;
            // Queued lines run before the scheduler ticks, in the same pass.
            for (Runnable task; (task = queue.poll()) != null; ) task.run();
            server.getScheduler().tick();
            ticks++;
            // A zero or negative wait returns at once, so after a slow tick the following passes
            // run back to back until the schedule is met.
            LockSupport.parkNanos(nextTick - System.nanoTime());
        }
    }

    /**
     * Runs one line on the server thread, then waits for the next tick, so what the line scheduled for
     * one tick later has run too. "wait" lets real seconds pass, as the scheduler ticks on.
     */
    public void run(String line) throws Exception {
        // Splitting on runs of spaces lets extra spaces between words do no harm.
        String[] words = line.trim().split(" +");
        if (words[0].equals("wait")) {
            // Runs on the calling thread while the server thread keeps ticking; "wait 0.5" sleeps
            // 500 ms.
            Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
            return;
        }
        FutureTask<Long> task = new FutureTask<>(() -> {
            execute(line.trim(), words);
            // During a queued task, ticks still counts only the passes finished before this one,
            // because it is incremented after the scheduler tick.
            return ticks;
        });
        queue.add(task);
        // Blocks until the server thread has run the line; an exception from execute comes back
        // here as an ExecutionException.
        long doneAt = task.get();
        while (ticks <= doneAt) Thread.sleep(5);
    }

    public void stop() throws Exception {
        FutureTask<Void> task = new FutureTask<>(() -> {
            // onDisable runs on the server thread, like the rest of the plugins' work after
            // enabling.
            for (PluginClassLoader loader : plugins) loader.getPlugin().onDisable();
            // The loop still finishes this pass, including one last scheduler tick, before it
            // checks the flag.
            running = false;
            return null;
        });
        queue.add(task);
        task.get();
        thread.join();
        // The jars are closed only after the server thread has ended, so no plugin code can still
        // be running from them.
        for (PluginClassLoader loader : plugins) loader.close();
        server.getOut().println("Stopped");
    }

    private void execute(String line, String[] words) throws Exception {
        // The first word is either one of three keywords or the name of an online player who acts.
        switch (words[0]) {
            case "help" -> server.getOut().println(HELP);
            case "join" -> join(words[1], words.length > 2 && words[2].equals("op"));
            case "quit" -> quit(online(words[1]));
            default -> act(online(words[0]), line, words);
        }
    }

    private void act(Player player, String line, String[] words) {
        String verb = words.length > 1 ? words[1] : "";
        if (verb.startsWith("/")) {
            // Everything after the first slash is the command text, so "alex /home set" runs "home
            // set".
            command(player, line.substring(line.indexOf('/') + 1));
            return;
        }
        switch (verb) {
            // Takes the text after " chat", so "alex chat hi  there" sends "hi  there" with its
            // inner spaces kept.
            case "chat" -> chat(player, line.substring(line.indexOf(" chat") + 5).trim());
            case "click" -> click(player, Integer.parseInt(words[2]), null);
            // Material names are uppercased, so "alex put 3 diamond 5" works; unlike give, put
            // fires a click event that can stop it.
            case "put" -> click(player, Integer.parseInt(words[2]), new ItemStack(Material.valueOf(words[3].toUpperCase()), Integer.parseInt(words[4])));
            case "give" -> player.getInventory().addItem(new ItemStack(Material.valueOf(words[2].toUpperCase()), Integer.parseInt(words[3])));
            case "press" -> press(player, Integer.parseInt(words[2]), Arrays.copyOfRange(words, 3, words.length));
            case "close" -> player.closeInventory();
            case "move" -> move(player, new Location(server.getWorld(), Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4])));
            case "hurt-by" -> hurt(player, online(words[2]));
            case "killed-by" -> {
                // The killer is set before the death event, so listeners can read it from the
                // victim.
                player.setKiller(online(words[2]));
                server.getOut().println(player.getName() + " was slain by " + words[2]);
                server.getPluginManager().callEvent(new PlayerDeathEvent(player));
            }
            case "show" -> show(player);
            default -> throw new IllegalArgumentException("unknown action '" + verb + "'; type help");
        }
    }

    private Player online(String name) {
        Player player = server.getPlayerExact(name);
        // An IllegalArgumentException, so main prints just the message with no stack trace.
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private void join(String name, boolean op) throws Exception {
        OfflinePlayer known = server.getOfflinePlayerIfCached(name);
        // Offline-mode UUIDs, the ones the plugin works out for players who never joined.
        Player player = known != null ? (Player) known : new Player(server, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        if (player.isOnline()) throw new IllegalArgumentException(name + " is already online");
        server.addPlayer(player);
        // The cache is saved on every join, so a restart rebuilds this player with the same UUID.
        userCache.set(player.getUniqueId().toString(), player.getName());
        userCache.save(new File(folder, "usercache.yml"));
        // Operator status and online state are set before the join event, so listeners see both.
        player.setOp(op);
        player.setOnline(true);
        server.getOut().println(player.getName() + " joined the game" + (op ? " as an operator" : ""));
        server.getPluginManager().callEvent(new PlayerJoinEvent(player));
    }

    private void quit(Player player) {
        // The chest and the dialog close before the quit event, and the player counts as online
        // until after it.
        player.closeInventory();
        player.closeDialog();
        server.getPluginManager().callEvent(new PlayerQuitEvent(player));
        player.setOnline(false);
        server.getOut().println(player.getName() + " left the game");
    }

    private void command(Player player, String text) {
        String[] parts = text.trim().split(" +");
        // The lookup is case-insensitive, but the label passed on keeps the typed case: "/Warp a
        // b" gives label Warp and arguments a and b.
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null) {
            player.print("Unknown command. Type \"/help\" for help.");
            return;
        }
        command.execute(player, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** A chat line that no listener cancels goes to every online player. */
    private void chat(Player player, String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) server.getOnlinePlayers().forEach(p -> p.print("<" + player.getName() + "> " + message));
    }

    /** A click with items puts them into the slot, unless a listener cancels the click. */
    private void click(Player player, int rawSlot, ItemStack item) {
        InventoryView view = player.getOpenInventory();
        if (view == null) throw new IllegalArgumentException(player.getName() + " has no chest open");
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot);
        server.getPluginManager().callEvent(event);
        // A plain click only fires the event; nothing moves and nothing is printed.
        if (item == null) return;
        if (event.isCancelled()) {
            player.print("the click was cancelled; nothing moved");
        } else {
            // The view maps the raw slot to the chest or the player's inventory and to an index
            // inside that inventory.
            view.getInventory(rawSlot).setItem(view.convertSlot(rawSlot), item);
            player.print("put " + item + " into slot " + rawSlot);
        }
    }

    /** Inputs given no value send an empty text, as an untouched text box does. */
    private void press(Player player, int number, String[] values) {
        if (!(player.getShownDialog() instanceof DialogRegistryEntry dialog)) throw new IllegalArgumentException(player.getName() + " has no dialog shown");
        // Buttons are counted from 1; 0 or a number past the last throws, and a dialog of another
        // type fails the cast.
        ActionButton button = ((MultiActionType) dialog.type()).actions().get(number - 1);
        Map<String, String> texts = new HashMap<>();
        // Every input starts empty, so keys the line leaves out still answer with an empty text.
        dialog.base().inputs().forEach(input -> texts.put(input.key(), ""));
        // Splits at the first '=', so "name=a=b" gives name the value "a=b"; a pair with no '='
        // throws.
        for (String pair : values) texts.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        // The dialog closes before the callback runs, so the callback can show a new one.
        player.closeDialog();
        // Only custom click actions run code; any other button just closes the dialog.
        if (button.action() instanceof DialogAction.CustomClickAction click) click.callback().accept(texts::get, player);
    }

    private void move(Player player, Location to) {
        // The move runs from the player's current location; the teleport happens only if no
        // listener cancels.
        PlayerMoveEvent event = new PlayerMoveEvent(player, player.getLocation(), to);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) player.teleport(to);
    }

    private void hurt(Player victim, Player attacker) {
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(attacker, victim);
        server.getPluginManager().callEvent(event);
        // Health is not changed; the player only sees whether the hit went through.
        victim.print(event.isCancelled() ? "was not hurt by " + attacker.getName() + " (cancelled)" : "was hurt by " + attacker.getName());
    }

    private void show(Player player) {
        player.print("location: " + player.getLocation());
        // MiniMessage shows colours and formatting as tags, so they can be read as text.
        player.print("tab list: " + MiniMessage.miniMessage().serialize(player.playerListName()));
        // The nametag team is found by the player's name as a scoreboard entry; with no team the
        // prefix prints empty.
        Team team = server.getScoreboardManager().getMainScoreboard().getEntryTeam(player.getName());
        player.print("nametag prefix: " + (team != null ? MiniMessage.miniMessage().serialize(team.prefix()) : ""));
        for (int slot = 0; slot < player.getInventory().getSize(); slot++) {
            // Only slots that hold an item are listed.
            if (player.getInventory().getItem(slot) != null) player.print("inventory slot " + slot + ": " + player.getInventory().getItem(slot));
        }
    }
}
