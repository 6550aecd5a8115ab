/*
 * Shortcuts vertex-array lookup and binding when bindVertexArray gets the same bindings array as
 * the last successful lookup. A null list key tells the map lookup to return the remembered array.
 * The final bind is skipped when the method's VertexArray argument is that array.
 */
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

@Mixin(targets = {
        "com.mojang.blaze3d.opengl.VertexArrayCache$Separate",
        "com.mojang.blaze3d.opengl.VertexArrayCache$Emulated",
})
public abstract class MixinVertexArrayLookup {
    // Identity of the bindings array from the last lookup that found an entry.
    @Unique private Object[] polydium$lastBindings;
    @Unique private Object polydium$lastArray;

    // Skip building the cache key when the bindings are the very array of the last successful
    // lookup; a null key makes the lookup below reuse that result.
    @WrapOperation(
        method = "bindVertexArray",
        at = @At(value = "INVOKE", target = "Ljava/util/Arrays;asList([Ljava/lang/Object;)Ljava/util/List;")
    )
    private List<?> polydium$skipKey(Object[] bindings, Operation<List<?>> original) {
        // The comparison is by reference only. An equal but separate array still builds a key and
        // does a real lookup.
        return bindings == this.polydium$lastBindings
            ? null : original.call((Object) bindings);
    }

    @WrapOperation(
        method = "bindVertexArray",
        at = @At(value = "INVOKE", target = "Ljava/util/Map;get(Ljava/lang/Object;)Ljava/lang/Object;")
    )
    private Object polydium$reuseLast(Map<?, ?> instance, Object key, Operation<Object> original,
        @Local(argsOnly = true) VertexFormat[] bindings
    ) {
        // A null key can only come from the shortcut above, so it never reaches Map.get.
        if (key == null) {
            return this.polydium$lastArray;
        }

        Object array = original.call(instance, key);
        // Misses are not remembered, so an array not yet cached is always looked up in full.
        if (array != null) {
            this.polydium$lastBindings = bindings;
            this.polydium$lastArray = array;
        }
        return array;
    }

    @WrapOperation(
        method = "bindVertexArray",
        at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/opengl/GlStateManager;_glBindVertexArray(I)V", ordinal = 1)
    )
    private void polydium$bindIfChanged(int array, Operation<Void> original, @Local(argsOnly = true) VertexArrayCache.VertexArray currentVertexArray) {
        // Only the second _glBindVertexArray call is wrapped. It is dropped when the argument is
        // the same object as the remembered array.
        if (currentVertexArray != this.polydium$lastArray) original.call(array);
    }
}
