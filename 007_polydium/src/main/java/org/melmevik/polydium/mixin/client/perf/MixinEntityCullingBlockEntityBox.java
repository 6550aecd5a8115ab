/*
 * Hooks into EntityCulling's tryExtractRenderState handler through MixinSquared's TargetHandler,
 * so each block entity's cull box is recorded once per renderer epoch instead of being set up on
 * every extraction. Three wrapped calls run in order within one handler call. First, setupAABB
 * either returns the cached box or marks the block entity as a miss in polydium$cullTarget. Next,
 * inflate is skipped for a cached box. Last, the frustum test stores the tested box for a marked
 * entity. Reloading resources bumps the shared epoch. With require = 0 and expect = 0, an
 * injection that finds no target is not an error.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.bawnorton.mixinsquared.TargetHandler;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

import org.melmevik.polydium.client.perf.BlockEntityCullBox;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Caches EntityCulling's block entity cull boxes per block entity until the
 * renderers reload. The tested box is only kept for renderers with fixed bounds.
 */
@Mixin(value = BlockEntityRenderDispatcher.class, priority = 1500)
public abstract class MixinEntityCullingBlockEntityBox {
    /** EntityCulling mixin whose tryExtractRenderState handler is targeted. */
    private static final String POLYDIUM$MIXIN = "dev.tr7zw.entityculling.mixin.BlockEntityRenderDispatcherMixin";

    /**
     * Carries a cache miss from the setupAABB wrap to the isVisible redirect within the same
     * handler call; null means the box came from the cache.
     */
    @Unique
    private BlockEntity polydium$cullTarget;

    @Shadow
    public abstract <E extends BlockEntity, S extends BlockEntityRenderState> BlockEntityRenderer<E, S> getRenderer(E blockEntity);

    /**
     * Each block entity stores the epoch its box was recorded under. After this bump that stored
     * epoch differs from the current one, so the next frustum test records the box again.
     */
    @Inject(method = "onResourceManagerReload", at = @At("RETURN"))
    private void polydium$invalidateCullBoxes(CallbackInfo ci) {
        BlockEntityCullBox.RENDERER_EPOCH.incrementAndGet();
    }

    @TargetHandler(mixin = POLYDIUM$MIXIN, name = "tryExtractRenderState")
    @WrapOperation(
            method = "@MixinSquared:Handler",
            at = @At(value = "INVOKE", target = "Ldev/tr7zw/entityculling/EntityCullingModBase;setupAABB(Lnet/minecraft/world/level/block/entity/BlockEntity;Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/phys/AABB;"),
            require = 0, expect = 0)
    private AABB polydium$inline$cachedBox(@Coerce Object mod, BlockEntity blockEntity, BlockPos pos, Operation<AABB> original) {
        // The holder is queried with the current epoch, and a null result is treated as a miss.
        AABB cached = ((BlockEntityCullBox) blockEntity).polydium$cullBox(BlockEntityCullBox.RENDERER_EPOCH.get());
        this.polydium$cullTarget = cached == null ? blockEntity : null;
        // On a hit, setupAABB is never called and the returned box is the one that reached the
        // frustum test when it was recorded.
        return cached != null ? cached : original.call(mod, blockEntity, pos);
    }

    @TargetHandler(mixin = POLYDIUM$MIXIN, name = "tryExtractRenderState")
    @Redirect(
            method = "@MixinSquared:Handler",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/phys/AABB;inflate(D)Lnet/minecraft/world/phys/AABB;"),
            require = 0, expect = 0)
    private AABB polydium$cachedInflate(AABB box, double amount) {
        // Only a fresh setupAABB result is inflated. A cached box is passed through unchanged
        // because it is already the box that was handed to the frustum test.
        return this.polydium$cullTarget == null ? box : box.inflate(amount);
    }

    @TargetHandler(mixin = POLYDIUM$MIXIN, name = "tryExtractRenderState")
    @Redirect(
            method = "@MixinSquared:Handler",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/culling/Frustum;isVisible(Lnet/minecraft/world/phys/AABB;)Z"),
            require = 0, expect = 0)
    private boolean polydium$cacheTestedBox(Frustum frustum, AABB box) {
        BlockEntity blockEntity = this.polydium$cullTarget;
        if (blockEntity != null) {
            // Cleared before storing, so only one frustum test per miss can record a box.
            this.polydium$cullTarget = null;
            BlockEntityCullBox holder = (BlockEntityCullBox) blockEntity;
            int epoch = BlockEntityCullBox.RENDERER_EPOCH.get();
            // Skips the store when this entity already has a record for the current epoch,
            // including a null record made for a renderer without fixed bounds.
            if (holder.polydium$cullBoxEpoch() != epoch) {
                boolean fixed = BlockEntityCullBox.fixedBounds(this.getRenderer(blockEntity).getClass());
                // Storing null under the current epoch covers renderers without fixed bounds.
                // Later calls miss and set up the box afresh, but the renderer class is not
                // checked again until the epoch changes.
                holder.polydium$setCullBox(fixed ? box : null, epoch);
            }
        }
        // Only the box is cached; the visibility result is computed on every call.
        return frustum.isVisible(box);
    }
}
