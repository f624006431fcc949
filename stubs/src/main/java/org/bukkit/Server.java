// Stand-in of the Paper API, for running this plugin without a server: the server's state, kept in memory.
package org.bukkit;

import java.io.PrintStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public class Server {
    /** Every player that has joined, online or not, by UUID. */
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final World world = new World("world", this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    /** Where players' screens are printed. */
    private final PrintStream out;

    public Server(PrintStream out) {
        this.out = out;
    }

    public PrintStream getOut() { return out; }

    /** Stand-in: remembers a player who joined, so offline lookups by UUID and name find them. */
    public void addPlayer(Player player) { players.put(player.getUniqueId(), player); }

    public Collection<? extends Player> getOnlinePlayers() { return players.values().stream().filter(Player::isOnline).toList(); }

    public Player getPlayer(UUID id) {
        Player player = players.get(id);
        return player != null && player.isOnline() ? player : null;
    }

    public Player getPlayerExact(String name) {
        return getOnlinePlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** A UUID that never joined gives a player with no name, as on Paper. */
    public OfflinePlayer getOfflinePlayer(UUID id) { return players.getOrDefault(id, new Player(this, id, null)); }

    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        return players.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public OfflinePlayer[] getOfflinePlayers() { return players.values().toArray(new OfflinePlayer[0]); }

    /** No sign-in service stands behind this server, so it runs in offline mode. */
    public boolean getOnlineMode() { return false; }

    public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
    public World getWorld() { return world; }

    public Inventory createInventory(InventoryHolder owner, int size, Component title) { return new Inventory(size, title); }

    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new Inventory(size, LegacyComponentSerializer.legacySection().deserialize(title));
    }

    public ScoreboardManager getScoreboardManager() { return scoreboardManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginManager getPluginManager() { return pluginManager; }
}
