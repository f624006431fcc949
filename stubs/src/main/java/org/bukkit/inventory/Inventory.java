// Stand-in of the Paper API, for running this plugin without a server: a chest of slots, in memory.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;

public class Inventory {
    private final ItemStack[] items;
    private final Component title;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public Inventory(int size, Component title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    /** Stand-in: the title the chest was created with. */
    public Component title() { return title; }
    public int getSize() { return items.length; }
    public ItemStack getItem(int slot) { return items[slot]; }
    public void setItem(int slot, ItemStack item) { items[slot] = item == null || item.getType().isAir() ? null : item; }
    public ItemStack[] getContents() { return items.clone(); }
    public void clear() { java.util.Arrays.fill(items, null); }
    public List<HumanEntity> getViewers() { return viewers; }

    /**
     * Tops up similar stacks first, then fills empty slots, never past the max stack size. Returns
     * what did not fit, keyed by the argument's index.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            ItemStack stack = stacks[i];
            int left = stack.getAmount();
            int max = stack.getMaxStackSize();
            for (int pass = 0; pass < 2 && left > 0; pass++) {
                for (int slot = 0; slot < items.length && left > 0; slot++) {
                    ItemStack here = items[slot];
                    int room = pass == 0 ? (here != null && here.isSimilar(stack) ? max - here.getAmount() : 0) : (here == null ? max : 0);
                    int moved = Math.min(left, room);
                    if (moved <= 0) continue;
                    if (here == null) {
                        here = stack.asOne();
                        here.setAmount(0);
                        items[slot] = here;
                    }
                    here.setAmount(here.getAmount() + moved);
                    left -= moved;
                }
            }
            if (left > 0) {
                ItemStack rest = stack.clone();
                rest.setAmount(left);
                leftovers.put(i, rest);
            }
        }
        return leftovers;
    }
}
