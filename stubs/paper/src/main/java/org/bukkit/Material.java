// Stand-in for Paper's org.bukkit.Material: the items a player can hold in this stand-in.
package org.bukkit;

public enum Material {
    AIR, STICK, WOODEN_SWORD, STONE_SWORD, IRON_SWORD, GOLDEN_SWORD, DIAMOND_SWORD, NETHERITE_SWORD,
    WOODEN_AXE, STONE_AXE, IRON_AXE, DIAMOND_AXE, NETHERITE_AXE, BOW, CROSSBOW, TRIDENT, MACE
}
