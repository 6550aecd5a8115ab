/* Stand-in for Minecraft's FluidState (26.x names, plain). */
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;

public record FluidState(Fluid getType) {
    public boolean is(TagKey<?> tag) {
        return false;
    }

    public float getHeight(Level level, BlockPos pos) {
        return 0.0F;
    }
}
