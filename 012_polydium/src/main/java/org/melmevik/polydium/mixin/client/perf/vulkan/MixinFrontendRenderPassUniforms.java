/*
 * In GlRenderPass's two setUniform overloads and bindTexture, pairs each HashMap.put with the
 * following Set.add into the dirty set. The put wrapper records whether the new value equals the
 * one it replaced, and the add wrapper reads and resets that flag, skipping the add when it was
 * equal. This depends on put running before add within each of these methods.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.HashMap;
import java.util.Set;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "com.mojang.blaze3d.opengl.GlRenderPass")
public abstract class MixinFrontendRenderPassUniforms {

    /**
     * Carries the comparison from the put wrapper to the next add wrapper.
     */
    @Unique
    private boolean polydium$sameValue;

    /**
     * Compares each new uniform or texture with the one it replaces, so an unchanged value is not marked dirty again.
     */
    @WrapOperation(method = {"setUniform(Ljava/lang/String;Lcom/mojang/blaze3d/buffers/GpuBuffer;)V", "setUniform(Ljava/lang/String;Lcom/mojang/blaze3d/buffers/GpuBufferSlice;)V",
            "bindTexture"}, at = @At(value = "INVOKE", target = "Ljava/util/HashMap;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object polydium$compareWithPrevious(final HashMap<Object, Object> map, final Object name, final Object value, final Operation<Object> original) {
        final Object previous = original.call(map, name, value);
        // A name bound for the first time has a null previous value, so it compares unequal and is
        // marked dirty.
        this.polydium$sameValue = value.equals(previous);
        return previous;
    }

    @WrapOperation(method = {"setUniform(Ljava/lang/String;Lcom/mojang/blaze3d/buffers/GpuBuffer;)V", "setUniform(Ljava/lang/String;Lcom/mojang/blaze3d/buffers/GpuBufferSlice;)V",
            "bindTexture"}, at = @At(value = "INVOKE", target = "Ljava/util/Set;add(Ljava/lang/Object;)Z"))
    private boolean polydium$markChangedUniform(final Set<Object> dirty, final Object name, final Operation<Boolean> original) {
        final boolean same = this.polydium$sameValue;
        // Reset before use so a stale true cannot suppress a later, unrelated add.
        this.polydium$sameValue = false;
        // When the value is unchanged the original add is never called and false is returned.
        return !same && original.call(dirty, name);
    }
}
