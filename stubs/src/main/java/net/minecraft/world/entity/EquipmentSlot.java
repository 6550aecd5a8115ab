/* Stand-in for Minecraft's EquipmentSlot (26.x names, plain). */
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND,
    OFFHAND,
    FEET,
    LEGS,
    CHEST,
    HEAD
}
