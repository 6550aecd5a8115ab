/*
 * Keeps a static eight-entry ring of class_11231 results from method_70902, matched by reference
 * on comp_4052 against the texture and comp_4054 against the current lightmap. A hit returns the
 * cached setup and moves the search start to it. A miss calls the original and writes the result
 * at polydium$nextSlot, overwriting the oldest insert.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.class_11231;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Reuses recent texture setups with the same texture and lightmap instead of building new ones.
 */
@Mixin(class_11231.class)
public abstract class MixinGuiTextureSetupReuse {

    /**
     * Length must stay a power of two because indices wrap with & (length - 1).
     */
    @Unique
    private static final class_11231[] polydium$setups = new class_11231[8];

    @Unique
    private static int polydium$lastHit;

    @Unique
    private static int polydium$nextSlot;

    @WrapMethod(method = "method_70902")
    private static class_11231 polydium$reuseLastSetup(GpuTextureView texture, Operation<class_11231> original) {
        GpuTextureView lightmap = class_310.method_1551().field_1773.method_22974().method_71650();
        class_11231[] setups = polydium$setups;
        // Search the ring starting at the last hit.
        int start = polydium$lastHit;
        for (int i = 0; i < setups.length; i++) {
            // Starting at 6, the slots visited are 6, 7, 0, 1 and so on up to 5.
            int slot = (start + i) & (setups.length - 1);
            class_11231 cached = setups[slot];
            // Empty slots, present until the ring fills, are skipped.
            if (cached != null && cached.comp_4052() == texture && cached.comp_4054() == lightmap) {
                polydium$lastHit = slot;
                return cached;
            }
        }

        class_11231 setup = original.call(texture);
        polydium$store(setup);
        return setup;
    }

    @Unique
    private static void polydium$store(class_11231 setup) {
        class_11231[] setups = polydium$setups;
        int slot = polydium$nextSlot;
        setups[slot] = setup;
        polydium$lastHit = slot;
        // 7 wraps to 0, so inserts cycle through all eight slots in order.
        polydium$nextSlot = (slot + 1) & (setups.length - 1);
    }
}
