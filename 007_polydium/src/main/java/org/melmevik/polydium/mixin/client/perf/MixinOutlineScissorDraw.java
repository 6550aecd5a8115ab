/*
 * Gives each StagedVertexBuffer.Draw an optional list of boxes that grows as meshes are appended.
 * Tracking stays off until polydium$trackOutline allocates the array. After that, every append
 * records the mesh's extents through OutlineScissor.measureVertices, and the array is exposed
 * together with its filled count for OutlineScissor to read.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.mojang.blaze3d.vertex.MeshData;

import java.util.Arrays;

import net.minecraft.client.renderer.StagedVertexBuffer;

import org.melmevik.polydium.client.perf.OutlineScissor;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(StagedVertexBuffer.Draw.class)
public abstract class MixinOutlineScissorDraw implements OutlineScissor.Draw {

    /**
     * Null means the draw is not tracked.
     */
    @Unique private float[] polydium$outlineBoxes;
    /**
     * Number of floats in use. It grows by six per append, and the array may be longer than this.
     */
    @Unique private int polydium$outlineBoxValues;

    @Override
    public void polydium$trackOutline() {
        // Twelve floats hold two boxes before the first growth.
        this.polydium$outlineBoxes = new float[2 * OutlineScissor.BOX_VALUES];
    }

    @Override
    public float[] polydium$outlineBoxes() {
        return this.polydium$outlineBoxes;
    }

    @Override
    public int polydium$outlineBoxValues() {
        return this.polydium$outlineBoxValues;
    }

    // each appended mesh adds one box of six values, growing the array when full
    @Inject(method = "append", at = @At("RETURN"))
    private void polydium$measureOutline(MeshData mesh, CallbackInfo ci) {
        var boxes = this.polydium$outlineBoxes;
        if (boxes == null) return;
        // Example: after two appends the count is 12, which equals the length, so the third append
        // doubles the array to 24 before writing at offset 12.
        if (this.polydium$outlineBoxValues == boxes.length) boxes = this.polydium$outlineBoxes = Arrays.copyOf(boxes, boxes.length * 2);
        OutlineScissor.measureVertices(mesh, boxes, this.polydium$outlineBoxValues);
        this.polydium$outlineBoxValues += OutlineScissor.BOX_VALUES;
    }

}
