/*
 * Redirects the AABB.move call inside Entity.getInterpolatedBoundingBox to a memo kept on each
 * entity. The memo returns the last moved box when it is called again with the same base box
 * instance and the same offsets. The memo fields are plain, unsynchronized instance fields, so
 * only render-thread calls read or write them; other threads always get a freshly moved box.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import org.melmevik.polydium.client.perf.CullBoxMemo;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Single-entry memo of the moved cull box, used on the render thread only. */
@Mixin(Entity.class)
public abstract class MixinEntityCullBoxMemo implements CullBoxMemo {
    /**
     * Compared by reference, so an equal but different AABB instance counts as a miss. It starts
     * null, so the first call with a non-null base fills the memo.
     */
    @Unique private AABB polydium$memoBase;
    /**
     * Holds the raw bit patterns of the last offsets. Comparing bits instead of double values
     * makes NaN match itself and treats 0.0 and -0.0 as different.
     */
    @Unique private long polydium$memoDx, polydium$memoDy, polydium$memoDz;
    @Unique private AABB polydium$memoBox;

    @Override
    public AABB polydium$moveCullBox(AABB base, double dx, double dy, double dz) {
        if (!RenderSystem.isOnRenderThread()) {
            return base.move(dx, dy, dz);
        }
        long bx = Double.doubleToRawLongBits(dx);
        long by = Double.doubleToRawLongBits(dy);
        long bz = Double.doubleToRawLongBits(dz);
        if (base != this.polydium$memoBase || bx != this.polydium$memoDx || by != this.polydium$memoDy || bz != this.polydium$memoDz) {
            this.polydium$memoBox = base.move(dx, dy, dz);
            this.polydium$memoBase = base;
            this.polydium$memoDx = bx;
            this.polydium$memoDy = by;
            this.polydium$memoDz = bz;
        }
        // A hit returns the same AABB instance as the previous call instead of a new one.
        return this.polydium$memoBox;
    }

    @Redirect(method = "getInterpolatedBoundingBox", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/phys/AABB;move(DDD)Lnet/minecraft/world/phys/AABB;"))
    private AABB polydium$memoInterpolatedBox(AABB base, double dx, double dy, double dz) {
        return polydium$moveCullBox(base, dx, dy, dz);
    }
}
