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
    @Shadow @Final private Object2IntMap<String> uniformIndices;

    /** Parallel arrays so both caches share one length and one flatten loop. */
    @Unique private String[] polydium$names;
    @Unique private int[] polydium$slots;

    /** Pass in which this pipeline was last validated. */
    @Unique private long polydium$validatedPass;

    @Override
    public long polydium$validatedPass() { return polydium$validatedPass; }

    @Override
    public void polydium$validatedPass(long pass) { polydium$validatedPass = pass; }

    @Override
    public String[] polydium$uniformNames() {
        if (polydium$names == null) polydium$flatten();
        return polydium$names;
    }

    @Override
    public int[] polydium$uniformSlots() {
        if (polydium$names == null) polydium$flatten();
        return polydium$slots;
    }

    @Unique
    private void polydium$flatten() {
        // Copy the uniform map into arrays once so later passes need not iterate it.
        final var names = new String[uniformIndices.size()];
        final var slots = new int[names.length];
        int i = 0;
        for (final var uniform : uniformIndices.object2IntEntrySet()) {
            names[i] = uniform.getKey();
            slots[i++] = uniform.getIntValue();
        }
        // Set names last; it is the field checked for null.
        polydium$slots = slots;
        polydium$names = names;
    }
}
