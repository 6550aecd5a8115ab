/* Stand-in for Minecraft's Leashable (26.x names, plain). */
package net.minecraft.world.entity;

public class Leashable {

    public static class LeashData {
    }
}
