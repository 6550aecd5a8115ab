package org.melmevik.polydium.mixin.client.perf.nuit;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Placeholder mixin for Nuit's SkyboxManager$1. It is applied with @Pseudo and
 * adds no behaviour.
 */
@Pseudo
@Mixin(targets = "me/flashyreese/mods/nuit/SkyboxManager$1", remap = false)
public class MixinNuitSkyDisc {}
