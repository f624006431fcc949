// Stand-in of the Paper API, for running this plugin without a server: YAML on snakeyaml, where Locations and
// ItemStacks are kept as maps tagged "==" with their class.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    /** A missing or unreadable file gives an empty configuration, as on Paper. */
    public static YamlConfiguration loadConfiguration(File file) {
        // Malformed YAML makes snakeyaml throw out of this method, as only IOException is caught,
        // where Paper logs the error and returns an empty configuration.
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            return loadConfiguration(reader);
        } catch (IOException e) {
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        if (new Yaml().load(reader) instanceof Map<?, ?> root) read(config, root);
        return config;
    }

    private static void read(ConfigurationSection into, Map<?, ?> map) {
        map.forEach((key, value) -> into.set(String.valueOf(key), fromYaml(value)));
    }

    private static Object fromYaml(Object value) {
        if (!(value instanceof Map<?, ?> map)) return value;
        if (map.get("==") instanceof String type) {
            try {
                // Any class named under "==" is loaded and its static deserialize called, where
                // Paper looks the alias up among its registered serializable classes.
                return Class.forName(type).getMethod("deserialize", Map.class).invoke(null, map);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot read a " + type, e);
            }
        }
        ConfigurationSection section = new ConfigurationSection();
        read(section, map);
        return section;
    }

    private static Object toYaml(Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (value instanceof ConfigurationSection section) {
            section.getValues(false).forEach((key, child) -> map.put(key, toYaml(child)));
        } else if (value instanceof ConfigurationSerializable serializable) {
            map.put("==", value.getClass().getName());
            map.putAll(serializable.serialize());
        } else if (value instanceof List<?> list) {
            return list.stream().map(YamlConfiguration::toYaml).toList();
        } else {
            return value;
        }
        return map;
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setDereferenceAliases(true);
        return new Yaml(options).dump(toYaml(this));
    }
}
