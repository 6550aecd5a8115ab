/*
 * Caches results of TextureSetup.singleTextureWithLightmap in a static ring of eight entries
 * shared by all callers. A lookup starts at the slot of the last hit and checks all eight slots. A
 * miss calls the original factory, writes the result into the next slot in round-robin order and
 * marks that slot as the last hit.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.TextureSetup;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Reuses identical {@link TextureSetup} instances from {@code singleTextureWithLightmap} instead of
 * allocating one per call. An 8-entry ring is scanned from the last hit and compared by identity on
 * texture, sampler, lightmap and lightmap sampler; misses fall through to the original and are stored.
 */
@Mixin(TextureSetup.class)
public abstract class MixinGuiTextureSetupReuse {

    /**
     * The length must stay a power of two, because slot indices wrap with & (length - 1).
     */
    @Unique private static final TextureSetup[] polydium$setups = new TextureSetup[8];
    @Unique private static int polydium$lastHit;
    /**
     * Next slot to overwrite; it advances by one per miss only, so the entry stored longest ago is
     * replaced first.
     */
    @Unique private static int polydium$nextSlot;

    @WrapMethod(method = "singleTextureWithLightmap")
    private static TextureSetup polydium$reuseLastSetup(
            GpuTextureView textureView, GpuSampler sampler, Operation<TextureSetup> original) {
        // The current lightmap and its sampler are fetched on every call, so a cached setup built
        // for a different lightmap no longer matches.
        GpuTextureView lightmap = Minecraft.getInstance().gameRenderer.lightmap();
        GpuSampler lightmapSampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        TextureSetup[] setups = polydium$setups;
        int start = polydium$lastHit;
        for (int i = 0; i < setups.length; i++) {
            // Wraps past the end: with start 6 and i 3, (6 + 3) & 7 gives slot 1.
            int slot = (start + i) & (setups.length - 1);
            TextureSetup cached = setups[slot];
            if (cached != null
                    && cached.texure0() == textureView && cached.sampler0() == sampler
                    && cached.texure2() == lightmap && cached.sampler2() == lightmapSampler) {
                polydium$lastHit = slot;
                return cached;
            }
        }
        // Only misses reach the original; the new setup is cached and returned.
        TextureSetup setup = original.call(textureView, sampler);
        polydium$store(setup);
        return setup;
    }

    @Unique
    private static void polydium$store(TextureSetup setup) {
        TextureSetup[] setups = polydium$setups;
        int slot = polydium$nextSlot;
        setups[slot] = setup;
        polydium$lastHit = slot;
        polydium$nextSlot = (slot + 1) & (setups.length - 1);
    }
}
