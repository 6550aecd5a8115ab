/* Stand-in for Minecraft's BooleanOp (26.x names, plain). */
package net.minecraft.world.phys.shapes;

public interface BooleanOp {
    BooleanOp AND = (first, second) -> first && second;

    boolean apply(boolean first, boolean second);
}
