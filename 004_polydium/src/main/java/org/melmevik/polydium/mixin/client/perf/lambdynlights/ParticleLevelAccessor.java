/*
 * Exposes the class_638 stored on each class_703, so particle-light code can read a particle's
 * level directly.
 */
package org.melmevik.polydium.mixin.client.perf.lambdynlights;

import net.minecraft.class_638;
import net.minecraft.class_703;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_703.class)
public interface ParticleLevelAccessor {
    @Accessor("field_3851")
    class_638 polydium$level();
}
