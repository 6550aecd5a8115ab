/*
 * Exposes StagedVertexBuffer's staging byte buffer, its draws list and its last vertex builder. It
 * also adds setters for lastVertexBuilder and lastBuildingDraw, so outside code can change which
 * builder and draw the buffer treats as current.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import java.util.List;

import net.minecraft.client.renderer.StagedVertexBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(StagedVertexBuffer.class)
public interface StagedVertexBufferAccessor {
    @Accessor("stagingBuffer")
    ByteBufferBuilder polydium$stagingBuffer();

    /**
     * Returned as List<?>, so callers cast the entries themselves.
     */
    @Accessor("draws")
    List<?> polydium$draws();

    @Accessor("lastVertexBuilder")
    BufferBuilder polydium$lastVertexBuilder();

    @Accessor("lastVertexBuilder")
    void polydium$setLastVertexBuilder(BufferBuilder value);

    @Accessor("lastBuildingDraw")
    void polydium$setLastBuildingDraw(StagedVertexBuffer.Draw value);
}
