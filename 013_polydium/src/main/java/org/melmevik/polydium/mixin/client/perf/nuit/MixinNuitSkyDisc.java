/*
 * Empty mixin on Nuit's anonymous SkyboxManager class; being a pseudo mixin, it is skipped when
 * that class is absent.
 */
package org.melmevik.polydium.mixin.client.perf.nuit;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "me.flashyreese.mods.nuit.SkyboxManager$1", remap = false)
public class MixinNuitSkyDisc {
}
