// Stand-in of the Paper API, for running this plugin without a server: loads one plugin from its jar through
// its plugin.yml, as Paper does.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class PluginClassLoader extends URLClassLoader {
    private final boolean dialogApi;
    private final YamlConfiguration description;
    private final File dataFolder;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final JavaPlugin plugin;

    /**
     * Without the dialog API, the io.papermc.paper dialog classes are hidden from the plugin, as on a
     * server that has none.
     */
    public PluginClassLoader(File jar, File pluginsFolder, boolean dialogApi, ClassLoader parent) throws ReflectiveOperationException, java.io.IOException {
        super(new URL[]{jar.toURI().toURL()}, parent);
        this.dialogApi = dialogApi;
        try (Reader reader = new InputStreamReader(findResource("plugin.yml").openStream(), StandardCharsets.UTF_8)) {
            description = YamlConfiguration.loadConfiguration(reader);
        }
        dataFolder = new File(pluginsFolder, description.getString("name"));
        ConfigurationSection declared = description.getConfigurationSection("commands");
        if (declared != null) {
            for (String name : declared.getKeys(false)) {
                commands.put(name.toLowerCase(), new PluginCommand(name, declared.getStringList(name + ".aliases")));
            }
        }
        plugin = (JavaPlugin) Class.forName(description.getString("main"), true, this).getDeclaredConstructor().newInstance();
    }

    void initialize(JavaPlugin javaPlugin) {
        javaPlugin.init(description.getString("name"), dataFolder, commands);
    }

    public JavaPlugin getPlugin() { return plugin; }
    public Map<String, PluginCommand> getCommands() { return commands; }

    /** The plugin's own classes come from its jar first, so each load of the jar starts afresh. */
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!dialogApi && (name.startsWith("io.papermc.paper.dialog.") || name.startsWith("io.papermc.paper.registry.data.dialog."))) {
            throw new ClassNotFoundException(name);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded != null) return loaded;
            try {
                return findClass(name);
            } catch (ClassNotFoundException notInJar) {
                return super.loadClass(name, resolve);
            }
        }
    }

    @Override
    public URL getResource(String name) {
        URL own = findResource(name);
        return own != null ? own : super.getResource(name);
    }
}
