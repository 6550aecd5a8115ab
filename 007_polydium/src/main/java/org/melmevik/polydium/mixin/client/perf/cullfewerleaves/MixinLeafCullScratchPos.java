/*
 * Redirects two position-building calls inside CullFewerLeaves.shouldCullSide so they write into
 * per-thread mutable positions instead of returning new objects. The scaled face normal always
 * goes into slot 0 and the neighbour position into slot 1. A value from one redirect is therefore
 * never overwritten by the other. Returned objects are reused on the next call on the same thread,
 * so callers must not keep them.
 */
package org.melmevik.polydium.mixin.client.perf.cullfewerleaves;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "dev.microcontrollers.cullfewerleaves.CullFewerLeaves", remap = false)
public abstract class MixinLeafCullScratchPos {

    /**
     * The two slots are created lazily, once per thread. This keeps concurrent callers from
     * sharing a mutable position.
     */
    @Unique
    private static final ThreadLocal<BlockPos.MutableBlockPos[]> polydium$scratch =
            ThreadLocal.withInitial(() -> new BlockPos.MutableBlockPos[]{new BlockPos.MutableBlockPos(), new BlockPos.MutableBlockPos()});

    @Redirect(method = "shouldCullSide", at = @At(value = "INVOKE", remap = true,
            target = "Lnet/minecraft/core/Vec3i;multiply(I)Lnet/minecraft/core/Vec3i;"), remap = false, require = 0)
    private static Vec3i polydium$scaledNormal(Vec3i instance, int scale) {
        // With a scale of 1 the original multiply call runs and slot 0 is left untouched.
        if (scale == 1)
            return instance.multiply(scale);
        BlockPos.MutableBlockPos pos = polydium$scratch.get()[0];
        // Example: normal (0,1,0) with scale 2 writes (0,2,0) into slot 0. MutableBlockPos extends
        // Vec3i, so it can be returned here.
        return pos.set(instance.getX() * scale, instance.getY() * scale, instance.getZ() * scale);
    }

    @Redirect(method = "shouldCullSide", at = @At(value = "INVOKE", remap = true,
            target = "Lnet/minecraft/core/BlockPos;offset(Lnet/minecraft/core/Vec3i;)Lnet/minecraft/core/BlockPos;"), remap = false, require = 0)
    private static BlockPos polydium$neighbor(BlockPos instance, Vec3i vec) {
        BlockPos.MutableBlockPos pos = polydium$scratch.get()[1];
        // The neighbour is instance plus vec, written into slot 1. For instance (5,64,5) plus
        // (0,2,0) it gives (5,66,5).
        return pos.setWithOffset(instance, vec);
    }
}
