package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_238;
import net.minecraft.class_897;

import org.melmevik.polydium.mixin.PolydiumMixinPlugin;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

// The entity cull test inflates the entity's box per entity per frame. On the
// render thread the inflated bounds are written into one shared scratch box
// instead of allocating a new one. Off-thread calls, or a disabled
// AABBAccessor, keep the allocating inflate.
@Mixin(class_897.class)
public abstract class MixinEntityCullBoxReuse {

    /**
     * Resolved once at class load; if the accessor mixin is disabled the cast below would fail, so
     * the allocating path is used.
     */
    @Unique private static final boolean polydium$MUTABLE =
        !PolydiumMixinPlugin.isDisabled(
            "org.melmevik.polydium.mixin.client.perf.AABBAccessor");

    /**
     * One box shared by every call on the render thread; each call overwrites it, so callers must
     * not keep the result past the cull test.
     */
    @Unique private static final class_238 polydium$cullBox = new class_238(0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D);

    @WrapOperation(
        method = {"method_3933"},
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_238;method_1014(D)Lnet/minecraft/class_238;"))
    private class_238 polydium$reuseCullBox(class_238 aabb, double amount, Operation<class_238> original) {
        if (!polydium$MUTABLE || !RenderSystem.isOnRenderThread()) {
            return original.call(aabb, amount);
        }
        // A negative amount can cross min over max; for example min 0, max 1 and amount -1 give -1
        // and... min 1, max 0, which the min and max calls below put back in order.
        double minX = aabb.field_1323 - amount, minY = aabb.field_1322 - amount, minZ = aabb.field_1321 - amount;
        double maxX = aabb.field_1320 + amount, maxY = aabb.field_1325 + amount, maxZ = aabb.field_1324 + amount;
        AABBAccessor box = (AABBAccessor) polydium$cullBox;
        box.polydium$setMinX(Math.min(minX, maxX));
        box.polydium$setMinY(Math.min(minY, maxY));
        box.polydium$setMinZ(Math.min(minZ, maxZ));
        box.polydium$setMaxX(Math.max(minX, maxX));
        box.polydium$setMaxY(Math.max(minY, maxY));
        box.polydium$setMaxZ(Math.max(minZ, maxZ));
        return polydium$cullBox;
    }
}
