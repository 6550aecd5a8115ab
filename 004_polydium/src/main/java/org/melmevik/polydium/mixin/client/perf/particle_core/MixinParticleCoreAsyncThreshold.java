/*
 * Registers an empty mixin on class_702 at priority 200003, with no members.
 */
package org.melmevik.polydium.mixin.client.perf.particle_core;

import net.minecraft.class_702;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = class_702.class, priority = 200003)
public abstract class MixinParticleCoreAsyncThreshold {
}
