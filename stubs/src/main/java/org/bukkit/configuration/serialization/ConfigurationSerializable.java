// Stand-in of the Paper API, for running this plugin without a server: a value that YAML keeps as a map,
// read back through the class's static deserialize(Map).
package org.bukkit.configuration.serialization;

import java.util.Map;

public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
