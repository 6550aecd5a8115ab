/*
 * Exposes LinkFSPath's own exists method as polydium$exists, for callers that cast a path to this
 * interface.
 */
package org.melmevik.polydium.mixin.client.perf;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(targets = "net.minecraft.server.packs.linkfs.LinkFSPath")
public interface MixinLinkFsExistsPath {
    @Invoker("exists")
    boolean polydium$exists();
}
