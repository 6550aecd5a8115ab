/*
 * Redirects the VertexFormat.getElement calls in BufferBuilder's constructor to an array stored on
 * the format. The first matching call fills the array for every name in elementNames. Later
 * constructors with that format read from the array instead of looking each element up.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.api.vertex.VertexFormatElement;

import org.melmevik.polydium.client.perf.BufferBuilderElements;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

// Caches the format's elements for all of BufferBuilder's element names, so the
// constructor's lookups are done once per vertex format.
@Mixin(BufferBuilder.class)
public class MixinBufferBuilderElements {
    /**
     * Shared name table; its indices are the slots of the cached array.
     */
    @Shadow @Final
    private static String[] elementNames;

    @WrapOperation(
            method = "<init>",
            at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/api/vertex/VertexFormat;getElement(Ljava/lang/String;)Lcom/mojang/renderpearl/api/vertex/VertexFormatElement;")
    )
    private VertexFormatElement polydium$cachedElement(final VertexFormat format, final String name, final Operation<VertexFormatElement> original, @Local(ordinal = 1) final int slot) {
        // Use the cache only when the local index points at the requested name.
        if (slot < 0 || slot >= elementNames.length || !(elementNames[slot] == name)) {
            // Otherwise the lookup goes straight to the original, so a name the cache can't place
            // still resolves.
            return original.call(format, name);
        }

        // Works only because the companion mixin makes every VertexFormat implement
        // BufferBuilderElements.
        final BufferBuilderElements holder = (BufferBuilderElements) format;
        VertexFormatElement[] elements = holder.polydium$getBufferElements();
        // The first use of a format looks up every name at once, not only the one requested.
        if (elements == null) {
            elements = new VertexFormatElement[elementNames.length];
            for (int i = 0; i < elementNames.length; i++) {
                elements[i] = original.call(format, elementNames[i]);
            }
            // Stored only after it is filled, so a reader never sees a partly built array.
            holder.polydium$setBufferElements(elements);
        }
        // For example, slot 2 returns what getElement gave for elementNames[2] when the array was
        // built.
        return elements[slot];
    }
}
