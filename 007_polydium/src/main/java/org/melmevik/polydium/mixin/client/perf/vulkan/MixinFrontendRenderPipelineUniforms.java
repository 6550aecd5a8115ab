/*
 * Adds lazily built uniform lookup arrays and a last-validated pass number to the render pipeline.
 * The render pass uses both to skip work it has already done.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.mojang.renderpearl.frontend.FrontendRenderPipeline;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import org.melmevik.polydium.client.perf.PipelineUniforms;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(FrontendRenderPipeline.class)
public abstract class MixinFrontendRenderPipelineUniforms implements PipelineUniforms {
    @Shadow
    @Final
    private Object2IntMap<String> uniformIndices;
    @Unique
    private String[] polydium$names;
    @Unique
    private int[] polydium$slots;
    /**
     * This holds a pass number from the render pass counter. The value 0 never equals an assigned
     * number, so a pipeline that was never validated is never skipped.
     */
    @Unique
    private long polydium$validatedPass;

    @Override
    public long polydium$validatedPass() {
        return polydium$validatedPass;
    }

    @Override
    public void polydium$validatedPass(final long pass) {
        polydium$validatedPass = pass;
    }

    @Override
    public String[] polydium$uniformNames() {
        // Both getters treat a null names array as the sign that flattening has not run yet.
        if (polydium$names == null) polydium$flatten();
        return polydium$names;
    }

    @Override
    public int[] polydium$uniformSlots() {
        if (polydium$names == null) polydium$flatten();
        return polydium$slots;
    }

    // Copies the uniform index map into parallel arrays for allocation-free iteration.
    @Unique
    private void polydium$flatten() {
        // The arrays are sized once from the map. If the index map changes after the first call,
        // the arrays are not rebuilt.
        String[] names = new String[uniformIndices.size()];
        int[] slots = new int[names.length];
        int index = 0;
        // Entry i of names and entry i of slots always come from the same map entry, in the map's
        // iteration order.
        for (Object2IntMap.Entry<String> uniform : uniformIndices.object2IntEntrySet()) {
            names[index] = uniform.getKey();
            slots[index++] = uniform.getIntValue();
        }
        // slots is stored before names because names is the flag the getters check. A caller that
        // sees names non-null therefore finds slots already filled.
        polydium$slots = slots;
        polydium$names = names;
    }
}
