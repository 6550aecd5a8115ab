/*
 * Wraps tickVisibleRenders so it runs only when an input has moved. The method runs if renderLists
 * now refers to a different object than at the last completed run, compared by reference and not
 * by contents. It also runs if SpriteMarkVersion has changed, which happens on every animation
 * tick.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.caffeinemc.mods.sodium.client.render.chunk.lists.SortedRenderLists;

import org.melmevik.polydium.client.perf.SpriteMarkVersion;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Skips tickVisibleRenders when neither the render lists nor the sprite mark
 * version changed since the last run.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager", remap = false)
public abstract class MixinAnimatedSpriteMarksManager {
    @Shadow
    private SortedRenderLists renderLists;

    @Unique
    private SortedRenderLists polydium$markedLists;

    @Unique
    private long polydium$markedVersion = -1L;

    @WrapMethod(method = "tickVisibleRenders")
    private void polydium$skipRepeatedMarks(Operation<Void> original) {
        long version = SpriteMarkVersion.current();
        if (renderLists == polydium$markedLists && version == polydium$markedVersion)
            return;

        // Both markers are written only after the original completes, so a run that throws leaves
        // them untouched and the next call tries again.
        original.call();
        polydium$markedLists = renderLists;
        polydium$markedVersion = version;
    }
}
