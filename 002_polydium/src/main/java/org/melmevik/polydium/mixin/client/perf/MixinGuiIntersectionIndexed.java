/*
 * Wraps method_71530 and returns true as soon as any drawn area's comp_4274 rectangle passes
 * method_71524 against the given rectangle.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.List;
import java.util.RandomAccess;

import net.minecraft.class_11246;
import net.minecraft.class_11384;
import net.minecraft.class_8030;

import org.spongepowered.asm.mixin.Mixin;

/** Tests random-access area lists by index instead of through an iterator; other lists keep the vanilla path. */
@Mixin(class_11246.class)
public class MixinGuiIntersectionIndexed {
    @WrapMethod(method = "method_71530")
    private boolean polydium$indexedIntersection(class_8030 rectangle, List<? extends class_11384> drawnAreas, Operation<Boolean> original) {
        // Only RandomAccess lists take the indexed loop; other lists keep the original path.
        if (!(drawnAreas instanceof RandomAccess)) {
            return original.call(rectangle, drawnAreas);
        }

        for (int i = 0; i < drawnAreas.size(); i++) {
            class_8030 scissor = drawnAreas.get(i).comp_4274();
            // Areas whose comp_4274 is null are skipped, and the loop exits on the first match.
            if (scissor != null && scissor.method_71524(rectangle)) {
                return true;
            }
        }

        return false;
    }
}
