// Stand-in of the Paper API, for running this plugin without a server: one world, where dropped items are announced.
package org.bukkit;

import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private final Server server;

    public World(String name, Server server) {
        this.name = name;
        this.server = server;
    }

    public String getName() { return name; }

    public Item dropItemNaturally(Location location, ItemStack item) {
        ItemStack dropped = item.clone();
        server.getOut().println("[" + name + "] dropped " + dropped + " at " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ());
        return () -> dropped;
    }
}
