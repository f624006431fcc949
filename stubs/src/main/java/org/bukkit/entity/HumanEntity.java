// Stand-in of the Paper API, for running this plugin without a server.
package org.bukkit.entity;

public interface HumanEntity extends Entity {
    void closeInventory();
}
