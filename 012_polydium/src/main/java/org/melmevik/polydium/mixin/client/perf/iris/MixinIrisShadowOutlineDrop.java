/*
 * Runs at the RETURN of Iris's renderShadows. It reaches the outline source's inner BufferSource
 * through the two accessor interfaces and empties the started builders without drawing them.
 */
package org.melmevik.polydium.mixin.client.perf.iris;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;

import java.util.Map;

import net.minecraft.client.renderer.OutlineBufferSource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// After Iris's shadow pass, discards whatever was left in the outline buffer
// source's started builders instead of drawing it.
@Pseudo
@Mixin(targets = "net.irisshaders.iris.shadows.ShadowRenderer", remap = false)
public abstract class MixinIrisShadowOutlineDrop {
    @Shadow
    @Final
    private OutlineBufferSource outlineBuffers;

    @Inject(method = "renderShadows", at = @At("RETURN"), require = 0)
    private void polydium$dropShadowOutlines(CallbackInfo ci) {
        // The casts rely on the accessor mixins being applied to OutlineBufferSource and to
        // BufferSource.
        BufferSourceAccessor source = (BufferSourceAccessor) ((OutlineBufferSourceAccessor) this.outlineBuffers)
                .polydium$bufferSource();
        Map<?, BufferBuilder> started = source.polydium$startedBuilders();
        for (BufferBuilder builder : started.values()) {
            // Each builder is built and its mesh closed rather than drawn; a null result has
            // nothing to close and is skipped.
            MeshData mesh = builder.build();
            if (mesh != null) mesh.close();
        }
        // The map is cleared after the loop, not during it, so iterating over its values is not
        // disturbed.
        started.clear();
        // Forget the last shared layer, since its builder was dropped.
        source.polydium$setLastSharedType(null);
    }
}
