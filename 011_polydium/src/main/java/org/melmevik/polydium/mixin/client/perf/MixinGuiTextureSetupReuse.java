/*
 * Every call to the static factory method_70902 goes through polydium$reuseLastSetup. That method
 * reads the current lightmap view and LINEAR sampler itself, then compares them together with the
 * two arguments against the kept class_11231.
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
 * One-entry cache for texture setups: when texture, sampler, lightmap and
 * lightmap sampler are the same objects as in the last setup, that setup is
 * returned instead of creating a new one.
 */
@Mixin(class_11231.class)
public abstract class MixinGuiTextureSetupReuse {
    /**
     * Static, so the single kept setup is shared by all callers. It stays null until the first
     * miss.
     */
    @Unique private static class_11231 polydium$last;

    @WrapMethod(method = "method_70902")
    private static class_11231 polydium$reuseLastSetup(GpuTextureView texture, class_12137 sampler, Operation<class_11231> original) {
        GpuTextureView lightmap = class_310.method_1551().field_1773.method_22974().method_71650();
        class_12137 lightmapSampler = RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR);
        class_11231 last = polydium$last;
        // Comparison is by reference with ==, so equal but distinct objects count as a miss. The
        // lightmap pair is never passed to original; it is only checked against comp_4054 and
        // comp_5055.
        if (last != null
            && last.comp_4052() == texture && last.comp_5053() == sampler
            && last.comp_4054() == lightmap && last.comp_5055() == lightmapSampler) {
            return last;
        }
        class_11231 setup = original.call(texture, sampler);
        polydium$last = setup;
        return setup;
    }
}
