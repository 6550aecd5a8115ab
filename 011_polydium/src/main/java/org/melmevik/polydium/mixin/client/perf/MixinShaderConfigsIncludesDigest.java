/*
 * Stores a per-Configs byte array behind the ShaderIncludesDigest interface, with plain get and
 * set and no computation of its own.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.client.renderer.ShaderManager;

import org.melmevik.polydium.client.perf.ShaderIncludesDigest;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Backs ShaderIncludesDigest on ShaderManager.Configs.
 */
@Mixin(ShaderManager.Configs.class)
public abstract class MixinShaderConfigsIncludesDigest implements ShaderIncludesDigest {
    /**
     * Volatile, so a set on one thread is visible to reads on any other thread. It stays null
     * until set.
     */
    @Unique
    private volatile byte[] polydium$includesDigest;

    @Override
    public byte[] polydium$includesDigest() {
        return polydium$includesDigest;
    }

    @Override
    public void polydium$setIncludesDigest(final byte[] digest) {
        polydium$includesDigest = digest;
    }
}
