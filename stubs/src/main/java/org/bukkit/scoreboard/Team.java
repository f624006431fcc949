// Stand-in of the Paper API, for running this plugin without a server: a scoreboard team, whose prefix stands
// before its entries' nametags.
package org.bukkit.scoreboard;

import java.util.LinkedHashSet;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.ChatColor;

public class Team {
    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();
    private Component prefix = Component.empty();
    private NamedTextColor color = NamedTextColor.WHITE;

    public Team(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public boolean hasEntry(String entry) { return entries.contains(entry); }
    public void addEntry(String entry) { entries.add(entry); }
    public Component prefix() { return prefix; }
    public void prefix(Component newPrefix) { prefix = newPrefix == null ? Component.empty() : newPrefix; }
    public void color(NamedTextColor newColor) { color = newColor; }
    public void setPrefix(String legacy) { prefix = LegacyComponentSerializer.legacySection().deserialize(legacy); }
    /**
     * A format code such as BOLD matches no NamedTextColor, so this stub stores null, where Paper
     * rejects it with an IllegalArgumentException.
     */
    public void setColor(ChatColor chatColor) { color = NamedTextColor.NAMES.value(chatColor.name().toLowerCase()); }
}
