// Stand-in of the Paper API, for running this plugin without a server: the 36 storage slots of a player.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

public class PlayerInventory extends Inventory {
    public PlayerInventory() {
        super(36, Component.text("Inventory"));
    }
}
