/*
 * Attaches a model-view matrix slot to each PreparedRenderType, exposed through
 * OutlineScissor.ModelView. The RenderType mixin fills this slot for outline types when prepare
 * returns.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.client.renderer.rendertype.PreparedRenderType;

import org.joml.Matrix4fc;
import org.melmevik.polydium.client.perf.OutlineScissor;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(PreparedRenderType.class)
public abstract class MixinOutlineScissorPreparedType implements OutlineScissor.ModelView {

    /**
     * Null until polydium$setModelView is called. Only the reference is stored.
     */
    @Unique private Matrix4fc polydium$modelView;

    @Override
    public Matrix4fc polydium$modelView() {
        return this.polydium$modelView;
    }

    @Override
    public void polydium$setModelView(Matrix4fc modelView) {
        this.polydium$modelView = modelView;
    }

}
