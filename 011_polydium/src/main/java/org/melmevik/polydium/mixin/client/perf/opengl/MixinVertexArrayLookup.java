package org.melmevik.polydium.mixin.client.perf.opengl;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.opengl.VertexArrayCache;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;
import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/** Identical-array fast path before the cache lookup that allocates a throwaway vertex-format list key. */
@Mixin(targets = {"com.mojang.blaze3d.opengl.VertexArrayCache$Separate", "com.mojang.blaze3d.opengl.VertexArrayCache$Emulated"})
public abstract class MixinVertexArrayLookup {

    @Unique private Object[] polydium$lastBindings;
    @Unique private Object polydium$lastArray;

    /** The list only feeds the lookup skipped for the same array. */
    @WrapOperation(method = "bindVertexArray", at = @At(value = "INVOKE",
            target = "Ljava/util/Arrays;asList([Ljava/lang/Object;)Ljava/util/List;"))
    private List<?> polydium$skipKey(Object[] bindings, Operation<List<?>> original) {
        return bindings == this.polydium$lastBindings ? null : original.call((Object) bindings);
    }

    /** A null key marks the same bindings array as last time, so the last hit is re-served. */
    @WrapOperation(method = "bindVertexArray", at = @At(value = "INVOKE",
            target = "Ljava/util/Map;get(Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object polydium$reuseLast(Map<?, ?> cache, Object key, Operation<Object> original,
                                      @Local(argsOnly = true) VertexFormat[] bindings) {
        if (key == null) return this.polydium$lastArray;
        Object array = original.call(cache, key);
        if (array != null) {
            this.polydium$lastBindings = bindings;
            this.polydium$lastArray = array;
        }
        return array;
    }

    /** Skips the bind when the passed-in last-bound array is the one last returned by the lookup. */
    @WrapOperation(method = "bindVertexArray", at = @At(value = "INVOKE",
            target = "Lcom/mojang/blaze3d/opengl/GlStateManager;_glBindVertexArray(I)V", ordinal = 1))
    private void polydium$bindIfChanged(int id, Operation<Void> original,
                                        @Local(argsOnly = true) VertexArrayCache.VertexArray lastBound) {
        if (lastBound != this.polydium$lastArray) original.call(id);
    }
}
