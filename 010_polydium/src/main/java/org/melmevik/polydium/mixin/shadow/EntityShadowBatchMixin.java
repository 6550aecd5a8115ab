/*
 * Lets the entity shadow batch keep its block and light maps across frames of the same world tick
 * instead of clearing them every frame. A head hook on beginFrame compares the current world and
 * its tick value with the pair cached from the previous frame, and stores the result in
 * polydium$reuse. The two wrapped clear calls later in beginFrame run only when that flag is
 * false. close empties both maps and drops the cached world, so the next beginFrame sees a
 * mismatch.
 */
package org.melmevik.polydium.mixin.shadow;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.rdh.argentum.impl.render.entity.EntityShadowBatch;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ReferenceOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_34399650;
import net.minecraft.unmapped.C_64041439;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = EntityShadowBatch.class, remap = false)
public abstract class EntityShadowBatchMixin {
    @Shadow @Final
    private Long2ReferenceOpenHashMap<?> blocks;
    @Shadow @Final
    private Long2LongOpenHashMap light;

    @Unique private C_64041439 polydium$cachedWorld;
    @Unique private long polydium$cachedTick;
    @Unique private boolean polydium$reuse;

    // the cached block and light data stays valid while the world and its tick are unchanged
    @Inject(method = "beginFrame", at = @At("HEAD"))
    private void polydium$checkTick(CallbackInfo ci) {
        C_34399650 world = Minecraft.m_20213497().f_26407825;
        // With no world the tick is taken as 0, so a null world matches only a cached null world
        // whose cached tick is also 0.
        long tick = world == null ? 0 : ((C_64041439) (Object) world).m_13949261();
        // The world is compared by reference. Example: two frames at tick 100 in the same world
        // set reuse for the second one, and the next frame at tick 101 clears it.
        this.polydium$reuse = world == this.polydium$cachedWorld && tick == this.polydium$cachedTick;
        this.polydium$cachedWorld = (C_64041439) (Object) world;
        this.polydium$cachedTick = tick;
    }

    @WrapOperation(method = "beginFrame", at = @At(value = "INVOKE", target = "Lit/unimi/dsi/fastutil/longs/Long2ReferenceOpenHashMap;clear()V"))
    private void polydium$keepBlocks(Long2ReferenceOpenHashMap<?> instance, Operation<Void> original) {
        // Skipping clear keeps the entries gathered by an earlier frame of the same tick.
        if (!this.polydium$reuse) original.call(instance);
    }

    @WrapOperation(method = "beginFrame", at = @At(value = "INVOKE", target = "Lit/unimi/dsi/fastutil/longs/Long2LongOpenHashMap;clear()V"))
    private void polydium$keepLight(Long2LongOpenHashMap instance, Operation<Void> original) {
        if (!this.polydium$reuse) original.call(instance);
    }

    @Inject(method = "close", at = @At("HEAD"))
    private void polydium$dropWorld(CallbackInfo ci) {
        // The maps are emptied here directly because the clears in beginFrame are suppressed while
        // reuse is set.
        this.blocks.clear();
        this.light.clear();
        this.polydium$cachedWorld = null;
    }
}
