package org.melmevik.polydium.mixin.client.perf.gammautils;

import net.minecraft.class_7172;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Mixin on the option class with no injections of its own.
 */
@Mixin(value = class_7172.class, priority = 1100)
public abstract class MixinGammaOptionGate {
}
