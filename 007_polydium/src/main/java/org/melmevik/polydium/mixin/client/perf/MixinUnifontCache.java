/*
 * Wraps the call inside UnihexProvider.Definition.load that parses the hex data stream. It reads
 * the stream fully into memory, digests the bytes through UnifontCache, and looks up a provider
 * keyed by this definition's hexFile, sizeOverrides and that digest. On a hit the parse is skipped
 * entirely. On a miss the original parse runs over an in-memory copy and its result is stored
 * under the same key.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.minecraft.client.gui.font.providers.UnihexProvider;
import net.minecraft.resources.Identifier;

import org.melmevik.polydium.client.perf.UnifontCache;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Caches the parsed UnihexProvider by a digest of the raw data, so a later load that hands us
 * a fresh stream with the same bytes reuses the earlier parse instead of rebuilding it.
 */
@Mixin(UnihexProvider.Definition.class)
public abstract class MixinUnifontCache {
    @Shadow
    @Final
    private Identifier hexFile;
    @Shadow
    @Final
    private List<?> sizeOverrides;

    @WrapOperation(method = "load", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/font/providers/UnihexProvider$Definition;loadData(Ljava/io/InputStream;)Lnet/minecraft/client/gui/font/providers/UnihexProvider;"))
    private UnihexProvider polydium$reuseParsedUnifont(UnihexProvider.Definition definition, InputStream zipFile, Operation<UnihexProvider> original) throws IOException {
        // A stream can be consumed only once, so its bytes are buffered here; both the digest and
        // the original parse need the full contents.
        byte[] contents = zipFile.readAllBytes();
        byte[] digest = UnifontCache.digest(contents);
        // The key includes sizeOverrides as well as the file and digest, so the same data loaded
        // with different overrides is parsed and stored separately.
        UnihexProvider cached = UnifontCache.find(this.hexFile, this.sizeOverrides, digest);
        if (cached != null) return cached;
        // A fresh ByteArrayInputStream replaces the consumed stream, so the parser reads the same
        // bytes from the start.
        UnihexProvider provider = original.call(definition, new ByteArrayInputStream(contents));
        UnifontCache.remember(this.hexFile, this.sizeOverrides, digest, provider);
        return provider;
    }
}
