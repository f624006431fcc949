// Stand-in of the Paper API, for running this plugin without a server.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable, ConfigurationSerializable {
    private final Material type;
    private int amount;
    private ItemMeta meta = new ItemMeta();

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    /**
     * A copy is given even for AIR, where Paper gives null for air.
     */
    public ItemMeta getItemMeta() { return meta.clone(); }
    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? new ItemMeta() : itemMeta.clone();
        return true;
    }

    public ItemStack asOne() {
        ItemStack one = clone();
        one.setAmount(1);
        return one;
    }

    /** The same item, whatever the amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && meta.equals(other.meta);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack stack && amount == stack.amount && isSimilar(stack);
    }

    @Override
    public int hashCode() { return Objects.hash(type, amount, meta); }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta.clone();
        return copy;
    }

    @Override
    public Map<String, Object> serialize() {
        // These keys differ from Paper's serialized item, which keeps the meta in a map of its
        // own; here name and lore are stored as MiniMessage text.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        map.put("amount", amount);
        if (meta.displayName() != null) map.put("name", MiniMessage.miniMessage().serialize(meta.displayName()));
        if (meta.lore() != null) map.put("lore", meta.lore().stream().map(MiniMessage.miniMessage()::serialize).toList());
        return map;
    }

    @SuppressWarnings("unchecked")
    public static ItemStack deserialize(Map<String, Object> map) {
        ItemStack item = new ItemStack(Material.valueOf((String) map.get("type")), ((Number) map.get("amount")).intValue());
        if (map.get("name") != null) item.meta.displayName(MiniMessage.miniMessage().deserialize((String) map.get("name")));
        if (map.get("lore") != null) item.meta.lore(((List<String>) map.get("lore")).stream().map(MiniMessage.miniMessage()::deserialize).toList());
        return item;
    }

    /** As a player reads it: type, amount, name and lore. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(type + " x" + amount);
        if (meta.displayName() != null) text.append(" \"").append(Player.plain(meta.displayName())).append('"');
        if (meta.lore() != null) meta.lore().forEach(line -> text.append(" | ").append(Player.plain(line)));
        return text.toString();
    }
}
