// Stand-in of the Paper API, for running this plugin without a server.
package org.bukkit.plugin;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    String getName();
    File getDataFolder();
    FileConfiguration getConfig();
    void onEnable();
    void onDisable();
}
