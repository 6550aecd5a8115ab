/*
 * Answers the picture-in-picture renderer's method_72113 check for the Xaero minimap from a
 * per-renderer cache. Each call hashes the render state's size and scale values into a key and
 * checks whether the minimap zoom is still moving toward its target. The cache then decides from
 * both whether to return true.
 */
package org.melmevik.polydium.mixin.client.perf.xaero;

import java.util.Objects;

import net.minecraft.class_11239;
import net.minecraft.class_11256;
import net.minecraft.class_4597;

import org.melmevik.polydium.compat.XaeroMinimapHudCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;

import xaero.hud.minimap.BuiltInHudModules;
import xaero.hud.minimap.module.MinimapSession;
import xaero.hud.minimap.render.MinimapPipRenderState;

@Pseudo
@Mixin(targets = "xaero.hud.minimap.render.MinimapPipRenderer", remap = false)
public abstract class MixinMinimapPipRenderer extends class_11239<class_11256> {

    /**
     * One cache per renderer instance, so its state carries over from one call to the next.
     */
    @Unique
    private final XaeroMinimapHudCache polydium$hudCache = new XaeroMinimapHudCache();

    protected MixinMinimapPipRenderer(class_4597.class_4598 bufferSource) {
        super(bufferSource);
    }

    @Override
    protected boolean method_72113(class_11256 minimapState) {
        MinimapPipRenderState state = (MinimapPipRenderState) (Object) minimapState;
        return polydium$reuse(state);
    }

    @Unique
    private boolean polydium$reuse(MinimapPipRenderState state) {
        // Objects.hash folds the six values into one int, so different states can share a key.
        int key = Objects.hash(state.getWidth(), state.getHeight(), state.getScale(),
                state.getMinimapScale(), state.getSize(), state.getBoxSize());
        MinimapSession session = (MinimapSession) (Object) BuiltInHudModules.MINIMAP.getCurrentSession();
        // False when there is no session, otherwise true while the current zoom still differs from
        // the target zoom.
        boolean zooming = session != null && session.getProcessor().getMinimapZoom() != session.getProcessor().getTargetZoom();
        if (!polydium$hudCache.reuse(key, zooming)) {
            return false;
        }
        // Reached only after the cache allowed reuse; the zoom update runs here and is skipped
        // without a session.
        if (session != null) {
            session.getProcessor().updateZoom();
        }
        return true;
    }
}
