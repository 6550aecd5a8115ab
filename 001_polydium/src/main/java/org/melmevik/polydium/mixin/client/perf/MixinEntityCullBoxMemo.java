package org.melmevik.polydium.mixin.client.perf;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_1297;
import net.minecraft.class_238;

import org.melmevik.polydium.client.perf.CullBoxMemo;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

// polydium$moveCullBox memoizes the moved box keyed on the base box identity
// and the raw delta bits; a matching call on the render thread gets the
// same box back, other threads always get a fresh one.
@Mixin(class_1297.class)
public abstract class MixinEntityCullBoxMemo implements CullBoxMemo {

    @Unique private class_238 polydium$memoBase;
    @Unique private long polydium$memoDx, polydium$memoDy, polydium$memoDz;
    @Unique private class_238 polydium$memoBox;

    @Override
    public class_238 polydium$moveCullBox(class_238 base, double dx, double dy, double dz) {
        // Off the render thread nothing is cached, so the single memo slot is only touched from
        // one thread.
        if (!RenderSystem.isOnRenderThread()) {
            return base.method_989(dx, dy, dz);
        }
        // Raw bits are compared so that -0.0 and 0.0 are distinct keys and a NaN delta can still
        // match itself.
        long bx = Double.doubleToRawLongBits(dx);
        long by = Double.doubleToRawLongBits(dy);
        long bz = Double.doubleToRawLongBits(dz);
        // The base box is matched by identity, so an equal but new box recomputes.
        if (base != this.polydium$memoBase
            || bx != this.polydium$memoDx
            || by != this.polydium$memoDy
            || bz != this.polydium$memoDz) {
            this.polydium$memoBox = base.method_989(dx, dy, dz);
            this.polydium$memoBase = base;
            this.polydium$memoDx = bx;
            this.polydium$memoDy = by;
            this.polydium$memoDz = bz;
        }
        return this.polydium$memoBox;
    }
}
