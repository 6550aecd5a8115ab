/*
 * Reaches into Cirrus's own sky-renderer mixin handler through MixinSquared and wraps its call to
 * CirrusShaders.clearSunMask. The clear is skipped whenever SkyFarPlane reports that it is
 * drawing. Priority 1500 is above the default of 1000, so this mixin applies after
 * default-priority mixins.
 */
package org.melmevik.polydium.mixin.client.perf.cirrus;

import com.bawnorton.mixinsquared.TargetHandler;
import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.mojang.renderpearl.api.commands.RenderPass;

import net.minecraft.client.renderer.SkyRenderer;

import org.melmevik.polydium.client.perf.SkyFarPlane;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = SkyRenderer.class, priority = 1500)
public class MixinCirrusSkyRenderer {

    @Unique
    private static final String POLYDIUM$CIRRUS_SKY_MIXIN = "com.jvn.cirrus.mixin.SkyRendererMixin";

    @TargetHandler(mixin = POLYDIUM$CIRRUS_SKY_MIXIN, name = "cirrus$clearSunMask")
    @WrapWithCondition(method = "@MixinSquared:Handler", at = @At(value = "INVOKE",
            target = "Lcom/jvn/cirrus/client/CirrusShaders;clearSunMask(Lcom/mojang/renderpearl/api/commands/RenderPass;)V"), require = 0, expect = 0)
    private boolean polydium$keepCirrusDepth(RenderPass renderPass) {
        // Returning false skips clearSunMask for this invocation. Returning true lets the original
        // call run unchanged.
        return !SkyFarPlane.isDrawing();
    }
}
