/*
 * Wraps compileToSpv so that shaders from ShaderManager.Configs sources are served from a SPIR-V
 * file cache. SpirvCache.file builds the cache path from both compiler flags and all compile
 * inputs. A readable file is turned straight into a SPIRVModule, skipping compilation. On a miss,
 * the original compiles the shader and its bytes are written to that path.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.mojang.renderpearl.backend.api.SpvModule;
import com.mojang.renderpearl.frontend.shaders.GlslCompiler;
import com.mojang.renderpearl.frontend.shaders.SPIRVModule;

import java.nio.file.Path;

import net.minecraft.client.renderer.ShaderDefines;
import net.minecraft.client.renderer.ShaderManager;

import org.melmevik.polydium.client.perf.SpirvCache;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(GlslCompiler.class)
public abstract class MixinSpirvCache {
    /**
     * Both flags feed into the cache path, so output from differently set-up compilers does not
     * share a file.
     */
    @Shadow
    @Final
    private boolean isZeroToOne;
    @Shadow
    @Final
    private boolean shaderDrawParameters;

    @WrapMethod(method = "compileToSpv")
    private SpvModule polydium$cacheSpirv(
        final String name,
        final String contents,
        final ShaderType type,
        final ShaderDefines defines,
        final ShaderSource source,
        final Operation<SpvModule> original) {
        // Only sources backed by ShaderManager.Configs are cached.
        if ((Object) source instanceof ShaderManager.Configs configs) {
            final Path cached = SpirvCache.file(
                isZeroToOne,
                shaderDrawParameters,
                name,
                contents,
                type,
                defines,
                configs
            );
            // A null path means no cache entry applies, so the shader is compiled without reading
            // or writing any file.
            if (cached == null) {
                return original.call(name, contents, type, defines, source);
            }

            final var bytes = SpirvCache.read(cached);
            // A null result from SpirvCache.read counts as a miss and falls through to compiling.
            if (bytes != null) {
                return new SPIRVModule(bytes, type);
            }

            final SpvModule compiled = original.call(name, contents, type, defines, source);
            // The freshly compiled module is returned whatever the write does, so a later call
            // reads this file.
            SpirvCache.write(cached, compiled.spv());
            return compiled;
        }

        return original.call(name, contents, type, defines, source);
    }
}
