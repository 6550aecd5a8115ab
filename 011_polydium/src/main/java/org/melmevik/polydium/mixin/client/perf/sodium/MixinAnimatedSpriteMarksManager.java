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
 * Skips sodium's {@code tickVisibleRenders} when neither the render lists nor
 * the sprite mark version have changed since the last walk, since the walk
 * would then only repeat its previous result.
 *
 * Both the list identity and the version are checked, so a repopulated list
 * is walked even when no sprite has ticked.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager", remap = false)
public abstract class MixinAnimatedSpriteMarksManager {
    @Shadow private SortedRenderLists renderLists;
    @Unique private SortedRenderLists polydium$markedLists;
    @Unique private long polydium$markedVersion = -1;

    @WrapMethod(method = "tickVisibleRenders")
    private void polydium$skipRepeatedMarks(Operation<Void> original) {
        long version = SpriteMarkVersion.current();
        if (renderLists != polydium$markedLists || version != polydium$markedVersion) {
            original.call();
            polydium$markedLists = renderLists;
            polydium$markedVersion = version;
        }
    }
}
