/*
 * Adjusts the slot state that GuiItemAtlas.getOrUpdate reads for an item. When GuiItemBake.refresh
 * returns true for the method's TrackingItemStackRenderState argument and the slot is READY, the
 * method sees STALE instead and takes its redraw path.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.client.gui.render.DynamicAtlasAllocator;
import net.minecraft.client.gui.render.GuiItemAtlas;
import net.minecraft.client.renderer.item.TrackingItemStackRenderState;

import org.melmevik.polydium.client.perf.GuiItemBake;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Reports a READY atlas slot as STALE when {@link GuiItemBake#refresh} asks for the item to be
 * redrawn, so the atlas repopulates it.
 */
@Mixin(GuiItemAtlas.class)
public class MixinGuiItemBakeAtlas {

    @ModifyExpressionValue(method = "getOrUpdate",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/render/DynamicAtlasAllocator$Slot;"
                    + "state()Lnet/minecraft/client/gui/render/DynamicAtlasAllocator$SlotState;"))
    private DynamicAtlasAllocator.SlotState polydium$refreshBaked(DynamicAtlasAllocator.SlotState state,
            @Local(argsOnly = true) TrackingItemStackRenderState renderState) {
        // refresh is evaluated first on every call, whatever the slot state; any state other than
        // READY, STALE included, is returned unchanged.
        if (GuiItemBake.refresh(renderState) && state == DynamicAtlasAllocator.SlotState.READY) {
            return DynamicAtlasAllocator.SlotState.STALE;
        }
        return state;
    }
}
