// Stand-in of the Paper API, for running this plugin without a server.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private String name;
    private File dataFolder;
    private Map<String, PluginCommand> commands = Map.of();
    private FileConfiguration config;

    /** As on Paper, a plugin made by its PluginClassLoader gets its name, folder and commands from it. */
    protected JavaPlugin() {
        if (getClass().getClassLoader() instanceof PluginClassLoader loader) loader.initialize(this);
    }

    final void init(String pluginName, File folder, Map<String, PluginCommand> pluginCommands) {
        name = pluginName;
        dataFolder = folder;
        commands = pluginCommands;
    }

    @Override public String getName() { return name; }
    @Override public File getDataFolder() { return dataFolder; }
    public Server getServer() { return Bukkit.getServer(); }
    public PluginCommand getCommand(String commandName) { return commands.get(commandName.toLowerCase()); }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        return config;
    }

    /** Copies the jar's config.yml into the data folder, unless one is there already. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override public void onEnable() {}
    @Override public void onDisable() {}
}
