// Stand-in of the Paper API, for running this plugin without a server.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
