// Stand-in of the Paper API, for running this plugin without a server: a few materials with their stack sizes.
package org.bukkit;

public enum Material {
    AIR(0), STONE(64), DIAMOND(64), ARROW(64), ENDER_PEARL(16), DIAMOND_SWORD(1), BOOK(64), PAPER(64);

    private final int maxStackSize;

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public int getMaxStackSize() { return maxStackSize; }
    public boolean isAir() { return this == AIR; }
}
