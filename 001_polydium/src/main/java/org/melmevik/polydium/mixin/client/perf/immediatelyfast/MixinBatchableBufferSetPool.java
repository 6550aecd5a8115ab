package org.melmevik.polydium.mixin.client.perf.immediatelyfast;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Placeholder mixin for ImmediatelyFast's BatchableBufferSource. It is applied
 * with @Pseudo and adds no behaviour.
 */
@Pseudo
@Mixin(targets = "net/raphimc/immediatelyfast/feature/core/BatchableBufferSource", remap = false)
public abstract class MixinBatchableBufferSetPool {}
