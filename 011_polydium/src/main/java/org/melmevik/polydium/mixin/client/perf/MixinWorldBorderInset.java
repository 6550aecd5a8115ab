/*
 * Two expression modifiers on WorldBorderRenderer change each read of the border render state's
 * min and max X/Z fields in rebuildWorldBorderBuffer and shouldRebuildWorldBorderBuffer, pulling
 * every bound toward the interior.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.client.renderer.WorldBorderRenderer;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// Insets the world border's bounds by 0.01 on each side when its buffer is built and when the rebuild check reads them.
@Mixin(WorldBorderRenderer.class)
public abstract class MixinWorldBorderInset {
    /**
     * Both methods are targeted so the rebuild check reads the same inset values the buffer is
     * built from.
     */
    @ModifyExpressionValue(
        method = {"rebuildWorldBorderBuffer", "shouldRebuildWorldBorderBuffer"},
        at = {
            @At(value = "FIELD", opcode = Opcodes.GETFIELD,
                target = "Lnet/minecraft/client/renderer/state/level/WorldBorderRenderState;minX:D"),
            @At(value = "FIELD", opcode = Opcodes.GETFIELD,
                target = "Lnet/minecraft/client/renderer/state/level/WorldBorderRenderState;minZ:D")
        }
    )
    private double polydium$insetMin(final double bound) {
        // Example: a min bound of -100.0 is read as -99.99.
        return bound + 0.01;
    }

    /**
     * Each max bound gets the opposite offset, so the box shrinks on both sides.
     */
    @ModifyExpressionValue(
        method = {"rebuildWorldBorderBuffer", "shouldRebuildWorldBorderBuffer"},
        at = {
            @At(value = "FIELD", opcode = Opcodes.GETFIELD,
                target = "Lnet/minecraft/client/renderer/state/level/WorldBorderRenderState;maxX:D"),
            @At(value = "FIELD", opcode = Opcodes.GETFIELD,
                target = "Lnet/minecraft/client/renderer/state/level/WorldBorderRenderState;maxZ:D")
        }
    )
    private double polydium$insetMax(final double bound) {
        // Example: a max bound of 100.0 is read as 99.99, so a border 200 wide is built 199.98
        // wide.
        return bound - 0.01;
    }
}
