/*
 * Avoids reparsing a unifont hex file whose bytes have already been parsed. The stream handed to
 * loadData is read fully and hashed with UnifontCache.digest, then looked up together with the hex
 * file id and size overrides. A hit returns the earlier provider without calling loadData. A miss
 * parses a fresh stream over the same bytes and stores the result under that key.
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
        // The whole stream is buffered so the same bytes can be both hashed and parsed; an
        // IOException while reading propagates out of load.
        final byte[] contents = zipFile.readAllBytes();
        final byte[] digest = UnifontCache.digest(contents);
        final UnihexProvider cached = UnifontCache.find(this.hexFile, this.sizeOverrides, digest);
        if (cached != null) {
            return cached;
        }
        // the original stream is consumed, so parse from the bytes read above
        final UnihexProvider provider = original.call(definition, new ByteArrayInputStream(contents));
        UnifontCache.remember(this.hexFile, this.sizeOverrides, digest, provider);
        return provider;
    }
}
