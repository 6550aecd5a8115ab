/*
 * After Iris's renderShadows returns, discards everything still buffered in the outline buffer
 * source. It reaches the inner class_4597.class_4598 through OutlineBufferSourceAccessor, closes
 * the mesh built from each started builder, empties the map and clears the last shared type.
 */
package org.melmevik.polydium.mixin.client.perf.iris;

import java.util.Map;

import net.minecraft.class_287;
import net.minecraft.class_4618;
import net.minecraft.class_9801;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net/irisshaders/iris/shadows/ShadowRenderer", remap = false)
public abstract class MixinIrisShadowOutlineDrop {
    @Shadow @Final private class_4618 outlineBuffers;

    /**
     * require = 0 makes Mixin skip this injector, without failing, when the pseudo target or
     * method is absent.
     */
    @Inject(method = "renderShadows", at = @At("RETURN"), require = 0)
    private void polydium$dropShadowOutlines(CallbackInfo ci) {
        BufferSourceAccessor source = (BufferSourceAccessor) ((OutlineBufferSourceAccessor) outlineBuffers).polydium$bufferSource();
        Map<?, class_287> started = source.polydium$startedBuilders();
        for (class_287 builder : started.values()) {
            class_9801 mesh = builder.method_60794();
            // A null mesh has nothing to close, so it is skipped.
            if (mesh != null) mesh.close();
        }
        // The map is cleared after the loop, so no entry points at a builder whose mesh was just
        // closed.
        started.clear();
        source.polydium$setLastSharedType(null);
    }
}
