/*
 * Hooks GuiItemAtlas.getOrUpdate at each read of an atlas slot's state. The state, the slot and
 * the item render state being drawn are passed to GuiItemBake.refresh, and getOrUpdate continues
 * with whatever state refresh returns.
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

@Mixin(GuiItemAtlas.class)
public class MixinGuiItemBakeAtlas {
    // Lets GuiItemBake adjust the slot state read for the item being drawn.
    @ModifyExpressionValue(
        method = "getOrUpdate",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/render/DynamicAtlasAllocator$Slot;state()Lnet/minecraft/client/gui/render/DynamicAtlasAllocator$SlotState;")
    )
    private DynamicAtlasAllocator.SlotState polydium$refreshBaked(
        DynamicAtlasAllocator.SlotState state,
        @Local(argsOnly = true) TrackingItemStackRenderState item,
        @Local(name = "slot") DynamicAtlasAllocator.Slot slot) {
        // The slot is captured by its local variable name, and the item comes from the method
        // arguments.
        return GuiItemBake.refresh(state, slot, item);
    }
}
