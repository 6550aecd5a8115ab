package org.melmevik.polydium.mixin.client.perf.immediatelyfast;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Targets ImmediatelyFast's {@code BatchableBufferSource} without remapping;
 * it has no handlers.
 */
@Pseudo
@Mixin(targets = "net.raphimc.immediatelyfast.feature.core.BatchableBufferSource", remap = false)
public abstract class MixinBatchableBufferSetPool {
}
