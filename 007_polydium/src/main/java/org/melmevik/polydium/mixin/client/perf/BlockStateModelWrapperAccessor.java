/*
 * Mixin accessor returning a BlockStateModelWrapper's model and its list of tint sources.
 */
package org.melmevik.polydium.mixin.client.perf;

import java.util.List;

import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.model.BlockStateModelWrapper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes a {@link BlockStateModelWrapper}'s model and tint sources. */
@Mixin(BlockStateModelWrapper.class)
public interface BlockStateModelWrapperAccessor {

    @Accessor("model") BlockStateModel polydium$model();

    /**
     * Returns the stored list reference rather than a copy.
     */
    @Accessor("tints") List<BlockTintSource> polydium$tints();
}
