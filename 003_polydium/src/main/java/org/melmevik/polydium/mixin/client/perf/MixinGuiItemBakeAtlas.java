/*
 * Hooks the GUI item atlas at two points. When getOrUpdate reads a slot's state,
 * GuiItemBake.refresh receives that state with the slot and the item, and its result replaces the
 * state. While drawToSlot renders an item, the static GuiItemGlint.withoutFoil flag holds
 * GuiItemBake.glintOverlay(item), so code reached from the draw can read it.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.client.gui.render.DynamicAtlasAllocator;
import net.minecraft.client.gui.render.GuiItemAtlas;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.item.TrackingItemStackRenderState;

import org.melmevik.polydium.client.perf.GuiItemBake;
import org.melmevik.polydium.client.perf.GuiItemGlint;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(GuiItemAtlas.class)
public class MixinGuiItemBakeAtlas {
    @ModifyExpressionValue(
            method = "getOrUpdate",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/render/DynamicAtlasAllocator$Slot;state()Lnet/minecraft/client/gui/render/DynamicAtlasAllocator$SlotState;")
    )
    private DynamicAtlasAllocator.SlotState polydium$refreshBaked(
            DynamicAtlasAllocator.SlotState original,
            @Local(argsOnly = true) TrackingItemStackRenderState item,
            @Local(name = "slot") DynamicAtlasAllocator.Slot slot
    ) {
        return GuiItemBake.refresh(original, slot, item);
    }

    @WrapMethod(method = "drawToSlot")
    private void polydium$drawWithoutFoil(int x, int y, boolean timing, ItemStackRenderState item, Operation<Void> original) {
        GuiItemGlint.withoutFoil = GuiItemBake.glintOverlay(item);
        // The finally resets the shared static flag even if drawing throws, so later draws outside
        // this method never see a stale true.
        try {
            original.call(x, y, timing, item);
        } finally {
            GuiItemGlint.withoutFoil = false;
        }
    }
}
