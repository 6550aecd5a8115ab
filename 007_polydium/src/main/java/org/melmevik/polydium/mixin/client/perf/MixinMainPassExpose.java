/*
 * Changes the RenderPass argument seen at the end of LevelRenderer.executeSolid to the pass held
 * by MainPassSwap, when peek returns one; otherwise the original pass is kept. Priority 800 makes
 * Mixin apply this before mixins at the default priority.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.mojang.renderpearl.api.commands.RenderPass;

import net.minecraft.client.renderer.LevelRenderer;

import org.melmevik.polydium.client.perf.MainPassSwap;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(value = LevelRenderer.class, priority = 800)
public abstract class MixinMainPassExpose {
    @ModifyVariable(method = "executeSolid", at = @At("TAIL"), argsOnly = true)
    private RenderPass polydium$exposeReopenedPass(RenderPass pass) {
        RenderPass reopened = MainPassSwap.peek();
        return reopened != null ? reopened : pass;
    }
}
