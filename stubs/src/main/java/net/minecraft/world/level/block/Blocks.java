/* Stand-in for Minecraft's Blocks (26.x names, plain). */
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block();

    private Blocks() {
    }

    public static final Block MOVING_PISTON = new Block();
    public static final Block POWDER_SNOW = new Block();
}
