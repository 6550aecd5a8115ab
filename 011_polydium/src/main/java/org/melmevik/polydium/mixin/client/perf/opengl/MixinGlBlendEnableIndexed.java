/*
 * Replaces the BooleanState enable/disable calls inside GlStateManager's _enableBlend and
 * _disableBlend with glEnablei/glDisablei on the given draw buffer index, and skips a call when
 * that index already holds the wanted value. While a shader pack is active, the original global
 * call runs instead and a flag is raised. The next indexed call turns that flag into an epoch
 * bump, which marks every index's cached value as stale, so each index is written once before
 * skipping resumes. All state is static and shared by every caller.
 */
package org.melmevik.polydium.mixin.client.perf.opengl;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.opengl.GlStateManager;

import org.lwjgl.opengl.GL33C;
import org.melmevik.polydium.client.perf.IrisShaders;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

/** Issues blend enable/disable per draw buffer index and skips redundant calls; falls back to the global path while a shader pack is in use. */
@Mixin(GlStateManager.class)
public abstract class MixinGlBlendEnableIndexed {

    /**
     * Raised whenever the global path ran, because that path changes blend state outside the
     * per-index cache.
     */
    @Unique private static boolean polydium$global;
    /**
     * Generation counter; an index whose recorded epoch differs must be written before its cached
     * value is trusted.
     */
    @Unique private static int polydium$epoch;
    /**
     * Both arrays hold eight slots, so index must lie in 0..7, or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    @Unique private static final int[] polydium$seenEpoch = new int[8];
    @Unique private static final boolean[] polydium$enabledAt = new boolean[8];

    @WrapOperation(method = "_enableBlend", at = @At(value = "INVOKE",
            target = "Lcom/mojang/blaze3d/opengl/GlStateManager$BooleanState;enable()V"))
    private static void polydium$enableIndexed(@Coerce Object mode,
                                               Operation<Void> original, int index) {
        GlBooleanStateAccessor state = (GlBooleanStateAccessor) mode;
        if (IrisShaders.packInUse()) {
            polydium$global = true;
            original.call(mode);
            return;
        }
        // Example: after an enable on index 0 in the current epoch, a second enable on index 0
        // finds the index fresh and already enabled, so no GL call is made.
        if (polydium$stale(index) || !polydium$enabledAt[index]) {
            polydium$enabledAt[index] = true;
            // The BooleanState flag is kept in step with the last indexed call, so anything
            // reading it sees the latest value.
            state.polydium$setEnabled(true);
            GL33C.glEnablei(GL33C.GL_BLEND, index);
        }
    }

    @WrapOperation(method = "_disableBlend", at = @At(value = "INVOKE",
            target = "Lcom/mojang/blaze3d/opengl/GlStateManager$BooleanState;disable()V"))
    private static void polydium$disableIndexed(@Coerce Object mode,
                                                Operation<Void> original, int index) {
        GlBooleanStateAccessor state = (GlBooleanStateAccessor) mode;
        if (IrisShaders.packInUse()) {
            polydium$global = true;
            original.call(mode);
            return;
        }
        // Mirrors the enable path: the call is skipped only when the index is fresh and already
        // disabled.
        if (polydium$stale(index) || polydium$enabledAt[index]) {
            polydium$enabledAt[index] = false;
            state.polydium$setEnabled(false);
            GL33C.glDisablei(GL33C.GL_BLEND, index);
        }
    }

    /** Does the cached flag need a fresh write before this call may be skipped? */
    @Unique
    private static boolean polydium$stale(int index) {
        // Clearing the flag here means one stretch of global calls bumps the epoch only once,
        // however many indices follow.
        if (polydium$global) {
            polydium$global = false;
            polydium$epoch++;
        }
        if (polydium$seenEpoch[index] == polydium$epoch) {
            return false;
        }
        // Only the first call per index after a bump is forced; e.g. epoch goes 0 to 1, index 2
        // still records 0, so it returns true and records 1.
        polydium$seenEpoch[index] = polydium$epoch;
        return true;
    }
}
