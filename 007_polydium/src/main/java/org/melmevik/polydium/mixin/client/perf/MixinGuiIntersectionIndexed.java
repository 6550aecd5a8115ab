/*
 * Replaces GuiRenderState.hasIntersection for lists that implement RandomAccess with an indexed
 * scan. The scan returns true at the first area whose bounds intersect the rectangle and false
 * when none do. Lists without RandomAccess go to the original, so indexed get is only used where
 * it is constant time.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.List;
import java.util.RandomAccess;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.ScreenArea;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Scans {@code hasIntersection}'s area list with an index loop instead of an iterator when the list
 * supports random access. Other lists keep the original implementation.
 */
@Mixin(GuiRenderState.class)
public class MixinGuiIntersectionIndexed {

    @WrapMethod(method = "hasIntersection")
    private boolean polydium$indexedIntersection(ScreenRectangle rectangle, List<? extends ScreenArea> areas,
            Operation<Boolean> original) {
        if (!(areas instanceof RandomAccess)) {
            return original.call(rectangle, areas);
        }
        for (int i = 0; i < areas.size(); i++) {
            ScreenRectangle bounds = areas.get(i).bounds();
            // Areas with null bounds are skipped, and an empty list returns false.
            if (bounds != null && bounds.intersects(rectangle)) {
                return true;
            }
        }
        return false;
    }
}
