/*
 * Wraps GlslCompiler.compileToSpv with an on-disk SPIR-V cache whose file path comes from
 * SpirvCache.file. The shadowed compiler flags isZeroToOne and shaderDrawParameters are passed
 * into that lookup, so modules built under different settings map to different files. On a hit,
 * the bytes read are wrapped in a SPIRVModule of the requested type. On a miss, the shader
 * compiles normally and the result's bytes are written to that file.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.mojang.renderpearl.backend.api.SpvModule;
import com.mojang.renderpearl.frontend.shaders.GlslCompiler;
import com.mojang.renderpearl.frontend.shaders.SPIRVModule;

import java.nio.ByteBuffer;
import java.nio.file.Path;

import net.minecraft.client.renderer.ShaderDefines;
import net.minecraft.client.renderer.ShaderManager;

import org.melmevik.polydium.client.perf.SpirvCache;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Persists each shader's compiled SPIR-V through {@link SpirvCache}, so a cached module is read from its
 * file instead of invoking the compiler again.
 *
 * <p>Only {@code ShaderManager.Configs} sources are eligible. {@link SpirvCache#file} picks the cache file
 * from the compiler settings, the shader name, source, type, defines and configs; when it returns
 * {@code null}, the shader is compiled without caching. On a cache miss the compiled module is written
 * back.
 */
@Mixin(GlslCompiler.class)
public abstract class MixinSpirvCache {

    @Shadow
    @Final
    private boolean isZeroToOne;
    @Shadow
    @Final
    private boolean shaderDrawParameters;

    @WrapMethod(method = "compileToSpv")
    private SpvModule polydium$cacheSpirv(
        String name, String sources, ShaderType type, ShaderDefines compilerDefines, ShaderSource source,
        Operation<SpvModule> original
    ) {
        // Any source that is not a ShaderManager.Configs compiles with no cache lookup.
        if (!((Object) source instanceof ShaderManager.Configs configs)) return original.call(name, sources, type, compilerDefines, source);

        Path file = SpirvCache.file(
            isZeroToOne, shaderDrawParameters, name, sources, type, compilerDefines, configs
        );
        // A null path means this shader has no cache location, so it compiles with nothing read or
        // written.
        if (file == null) return original.call(name, sources, type, compilerDefines, source);

        ByteBuffer cached = SpirvCache.read(file);
        // A null read counts as a miss and falls through to compile and then write the file.
        if (cached != null) return new SPIRVModule(cached, type);

        SpvModule spv = original.call(name, sources, type, compilerDefines, source);
        // The write happens only after the compile returns, so a compile that throws writes
        // nothing.
        SpirvCache.write(file, spv.spv());

        return spv;
    }
}
