/*
 * When the sectionCacheSize toggle is on and the chunk holds no block entities, returns null from
 * Sodium's ClonedChunkSection.tryCopyBlockEntities without running the original.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import it.unimi.dsi.fastutil.ints.Int2ReferenceMap;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

import org.melmevik.polydium.client.PolydiumToggles;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.world.cloned.ClonedChunkSection", remap = false)
public abstract class MixinSectionCacheSizeBlockEntities {

    // A chunk without block entities has nothing to copy, so skip the copy entirely.
    @WrapMethod(method = "tryCopyBlockEntities", require = 0)
    private static Int2ReferenceMap<BlockEntity> polydium$skipEmptyChunk(LevelChunk chunk, SectionPos pos,
            Operation<Int2ReferenceMap<BlockEntity>> original) {
        // The toggle is checked first, so the block entity map is read only when the toggle is on.
        // The emptiness test covers the whole chunk, not just the section at pos, so a block
        // entity in any section of the chunk sends the call through the original copy.
        return PolydiumToggles.sectionCacheSize && chunk.getBlockEntities().isEmpty() ? null
                : original.call(chunk, pos);
    }
}
