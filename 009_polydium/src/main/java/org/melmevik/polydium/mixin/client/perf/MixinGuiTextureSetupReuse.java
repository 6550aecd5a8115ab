/*
 * Wrapping method_70902 puts a lookup over an eight-entry static ring ahead of building a setup. A
 * hit needs the requested texture and sampler plus the current lightmap view and linear lightmap
 * sampler to all be the same objects. On a miss, the original builder runs and its result
 * overwrites the next ring slot in round-robin order. The ring and both indices are static, so
 * every caller shares them.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.class_11231;
import net.minecraft.class_12137;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Reuses GUI texture setups across draws instead of building a fresh one per draw, using a small
 * ring of recently built setups. The lightmap reference itself joins the lookup so the entry can
 * never go stale across a lightmap swap.
 */
@Mixin(class_11231.class)
public abstract class MixinGuiTextureSetupReuse {
    /**
     * The length must stay a power of two, because slot indices wrap with a mask of length minus
     * one; 8 gives mask 7.
     */
    @Unique private static final class_11231[] polydium$setups = new class_11231[8];
    /**
     * Searches start here, so asking again for the setup just returned hits on the first probe.
     */
    @Unique private static int polydium$lastHit;
    @Unique private static int polydium$nextSlot;

    @WrapMethod(method = "method_70902")
    private static class_11231 polydium$reuseLastSetup(GpuTextureView texture, class_12137 sampler, Operation<class_11231> original) {
        // The lightmap and its sampler are fetched fresh on every call, so after a lightmap swap
        // older entries simply stop matching.
        GpuTextureView lightmap = class_310.method_1551().field_1773.method_22974().method_71650();
        class_12137 lightmapSampler = RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR);
        class_11231[] setups = polydium$setups;
        int start = polydium$lastHit;
        for (int i = 0; i < setups.length; i++) {
            // Probing wraps around the ring: with start 6, slots are visited 6, 7, 0, 1 and so on
            // up to 5.
            int slot = (start + i) & (setups.length - 1);
            class_11231 cached = setups[slot];
            // All four are reference comparisons, so a distinct but equal texture or sampler
            // counts as a miss.
            if (cached != null
                    && cached.comp_4052() == texture && cached.comp_5053() == sampler
                    && cached.comp_4054() == lightmap && cached.comp_5055() == lightmapSampler) {
                polydium$lastHit = slot;
                return cached;
            }
        }
        class_11231 setup = original.call(texture, sampler);
        polydium$store(setup);
        return setup;
    }

    @Unique
    private static void polydium$store(class_11231 setup) {
        class_11231[] setups = polydium$setups;
        int slot = polydium$nextSlot;
        setups[slot] = setup;
        polydium$lastHit = slot;
        // The replacement slot advances only on store, not on hits, so the oldest insertion is
        // evicted; after slot 7 comes 0.
        polydium$nextSlot = (slot + 1) & (setups.length - 1);
    }
}
