/*
 * Caches the vertex format elements that BufferBuilder's constructor looks up by name, storing
 * them on each VertexFormat instance. The wrapped getElement call checks that the requested name
 * is the very string at the current index of elementNames. On the first such call for a format it
 * fills the whole array with one real lookup per name, and later calls just index into it.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import org.melmevik.polydium.client.perf.BufferBuilderElements;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Trade the {@code VertexFormat.getElement(String)} search in
 * {@code BufferBuilder.<init>} for an array index.
 *
 * Each {@code format.getElement(elementNames[i])} call in the constructor is
 * answered from a cache kept on the {@link VertexFormat} through
 * {@link BufferBuilderElements}: only the first builder of a format pays for
 * the search. A call whose name is not the expected entry of
 * {@code elementNames} stays a real getElement.
 */
@Mixin(BufferBuilder.class)
public class MixinBufferBuilderElements {

    /**
     * Shadowed so the cache is laid out in the same order as the constructor's name table.
     */
    @Shadow
    @Final
    private static String[] elementNames;

    @WrapOperation(
        method = "<init>",
        at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/VertexFormat;getElement(Ljava/lang/String;)Lcom/mojang/blaze3d/vertex/VertexFormatElement;")
    )
    private VertexFormatElement polydium$cachedElement(
        VertexFormat self, String name, Operation<VertexFormatElement> original,
        @Local(ordinal = 1) int elementIndex
    ) {
        // elementIndex is the constructor's second int local, taken here to be the loop index over
        // elementNames.
        String[] names = elementNames;
        // Names are compared by reference, so only the exact string from elementNames at that
        // index uses the cache; an out-of-range index or any other string runs the real lookup.
        if (elementIndex >= 0 && elementIndex < names.length && names[elementIndex] == name) {
            BufferBuilderElements holder = (BufferBuilderElements) self;
            VertexFormatElement[] elements = holder.polydium$getBufferElements();
            // A null array means no builder has used this format yet; the whole table is filled at
            // once, null results included, so later builders skip every search.
            if (elements == null) {
                elements = new VertexFormatElement[names.length];
                for (int i = 0; i < names.length; i++) {
                    elements[i] = original.call(self, names[i]);
                }
                holder.polydium$setBufferElements(elements);
            }
            return elements[elementIndex];
        }
        return original.call(self, name);
    }
}
