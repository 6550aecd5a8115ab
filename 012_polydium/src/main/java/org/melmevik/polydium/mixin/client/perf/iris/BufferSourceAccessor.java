/*
 * Exposes two fields of MultiBufferSource.BufferSource: the map from render type to started
 * builder, and a setter for the last shared render type. MixinIrisShadowOutlineDrop uses both to
 * empty the source.
 */
package org.melmevik.polydium.mixin.client.perf.iris;

import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MultiBufferSource.BufferSource.class)
public interface BufferSourceAccessor {
    @Accessor("startedBuilders")
    Map<RenderType, BufferBuilder> polydium$startedBuilders();

    @Accessor("lastSharedType")
    void polydium$setLastSharedType(RenderType type);
}
