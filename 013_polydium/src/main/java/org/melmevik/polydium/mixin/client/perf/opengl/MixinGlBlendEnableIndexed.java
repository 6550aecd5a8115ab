/*
 * Redirects blend state changes to per-buffer calls while no shader pack is active. The shared
 * BooleanState flag still records the last requested state. A counter of global changes lets each
 * draw buffer notice that its per-buffer state may be out of date. When a pack is active, the
 * vanilla global call runs and a flag is raised. The next per-buffer call then starts a new epoch,
 * so every buffer issues its GL call once more before deduplication resumes.
 */
package org.melmevik.polydium.mixin.client.perf.opengl;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.opengl.GlStateManager;

import org.melmevik.polydium.client.perf.IrisShaders;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

/**
 * Replaces the global blend enable/disable with {@code glEnablei(GL_BLEND, buffer)} /
 * {@code glDisablei(GL_BLEND, buffer)} unless a shader pack is in use.
 * <p>
 * In the OpenGL backend, {@code GlStateManager.BLEND} is a {@code BooleanState}, so
 * {@code GlStateManager._enableBlend()} / {@code _disableBlend()} collapse to its {@code enable()}
 * / {@code disable()} — coerced to {@link GlBooleanStateAccessor} so the vanilla call is skipped.
 */
@Mixin(GlStateManager.class)
@SuppressWarnings("UnnecessaryFullyQualifiedName")
public abstract class MixinGlBlendEnableIndexed {
    // A global enable/disable (while a shader pack is in use) makes every per-buffer state stale;
    // each buffer re-applies its state once per epoch.
    @Unique
    private static boolean polydium$global;
    /**
     * Number of global blend changes seen so far. It is bumped lazily, only when the next
     * per-buffer call finds the global flag set.
     */
    @Unique
    private static int polydium$epoch;

    /**
     * Epoch in which each buffer last forced its GL call. Buffer indices must be 0 to 7, or the
     * array access throws. Both this array and the epoch start at 0, so no buffer counts as stale
     * until the first global change.
     */
    @Unique
    private static final int[] polydium$seenEpoch = new int[8];

    /**
     * Last blend state requested for each draw buffer while no shader pack is active.
     */
    @Unique
    private static final boolean[] polydium$bufferEnabled = new boolean[8];

    @WrapOperation(
            method = "_enableBlend",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/opengl/GlStateManager$BooleanState;enable()V"))
    private static void polydium$enableIndexed(@Coerce Object mode, Operation<Void> original, int buffer) {
        // The coerced object is the BLEND BooleanState, so reading or writing through the accessor
        // touches vanilla's cached flag directly.
        GlBooleanStateAccessor state = (GlBooleanStateAccessor) mode;
        if (IrisShaders.packInUse()) {
            polydium$global = true;
            original.call(mode);
        } else if (polydium$stale(buffer) || !polydium$bufferEnabled[buffer]) {
            state.polydium$setEnabled(true);
            polydium$bufferEnabled[buffer] = true;
            org.lwjgl.opengl.GL33C.glEnablei(org.lwjgl.opengl.GL33C.GL_BLEND, buffer);
        }
    }

    @WrapOperation(
            method = "_disableBlend",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/opengl/GlStateManager$BooleanState;disable()V"))
    private static void polydium$disableIndexed(@Coerce Object mode, Operation<Void> original, int buffer) {
        GlBooleanStateAccessor state = (GlBooleanStateAccessor) mode;
        if (IrisShaders.packInUse()) {
            polydium$global = true;
            original.call(mode);
        } else if (polydium$stale(buffer) || polydium$bufferEnabled[buffer]) {
            state.polydium$setEnabled(false);
            polydium$bufferEnabled[buffer] = false;
            org.lwjgl.opengl.GL33C.glDisablei(org.lwjgl.opengl.GL33C.GL_BLEND, buffer);
        }
    }

    @Unique
    private static boolean polydium$stale(int buffer) {
        // Folds any pending global change into a new epoch. Example: epoch 0 with a pending global
        // flag becomes epoch 1. A call for buffer 2 then finds seenEpoch[2] = 0, which differs
        // from 1, so it returns true and stores 1. A second call for buffer 2 returns false.
        if (polydium$global) {
            polydium$global = false;
            polydium$epoch++;
        }
        if (polydium$seenEpoch[buffer] == polydium$epoch) {
            return false;
        }
        polydium$seenEpoch[buffer] = polydium$epoch;
        return true;
    }
}
