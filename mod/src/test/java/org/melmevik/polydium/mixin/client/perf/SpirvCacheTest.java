/*
 * Tests the cache key that SpirvCache builds and the compile wrapper in MixinSpirvCache. The key
 * test computes SpirvCache.file from seven inputs: two flags, the shader name, the source, the
 * shader type, the defines and the fog include inside the configs. It requires equal inputs to
 * give the same path and any single change to give a different one. The second test calls
 * polydium$cacheSpirv twice with a counting compile operation, so the second call has to be
 * answered from what the first one stored. Both tests share one game directory, set once before
 * any test runs.
 */
package org.melmevik.polydium.mixin.client.perf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.mojang.renderpearl.backend.api.SpvModule;
import com.mojang.renderpearl.frontend.shaders.SPIRVModule;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.impl.StandInLoader;
import net.minecraft.client.renderer.ShaderDefines;
import net.minecraft.client.renderer.ShaderManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.melmevik.polydium.client.perf.ShaderIncludesDigest;
import org.melmevik.polydium.client.perf.SpirvCache;

/** The SPIR-V cache that MixinSpirvCache puts around GlslCompiler.compileToSpv. */
class SpirvCacheTest {
    @TempDir
    static Path gameDir;

    /** The game's configs, with the digest slot that MixinShaderConfigsIncludesDigest adds. */
    static final class Configs extends ShaderManager.Configs implements ShaderIncludesDigest {
        /**
         * The digest starts null, and only the code under test can set it through the setter.
         */
        byte[] digest;

        Configs(String fog) {
            // fog.glsl is the configs' only include, so changing its text is the seventh key
            // input.
            super(Map.of("include/fog.glsl", fog));
        }

        public byte[] polydium$includesDigest() {
            return digest;
        }

        public void polydium$setIncludesDigest(byte[] digest) {
            this.digest = digest;
        }
    }

    /**
     * The key test swaps FOG to "2" to show that define values are part of the key.
     */
    static final ShaderDefines DEFINES = new ShaderDefines(Map.of("FOG", "1"), Set.of());

    @BeforeAll
    static void gameDir() {
        StandInLoader.INSTANCE.setGameDir(gameDir);
    }

    private static Path file(boolean zeroToOne, boolean drawParameters, String name, String source, ShaderType type,
            ShaderDefines defines, String fog) {
        // Each call builds fresh configs with a null digest, so equal paths cannot come from
        // sharing one configs object.
        return SpirvCache.file(zeroToOne, drawParameters, name, source, type, defines, new Configs(fog));
    }

    @Test
    void eachOfTheSevenInputsIsInTheKey() {
        Path base = file(false, false, "core/terrain", "void main() {}", ShaderType.VERTEX, DEFINES, "fog");
        assertEquals(base, file(false, false, "core/terrain", "void main() {}", ShaderType.VERTEX, DEFINES, "fog"));
        List<Path> files = List.of(base,
                file(true, false, "core/terrain", "void main() {}", ShaderType.VERTEX, DEFINES, "fog"),
                file(false, true, "core/terrain", "void main() {}", ShaderType.VERTEX, DEFINES, "fog"),
                file(false, false, "core/sky", "void main() {}", ShaderType.VERTEX, DEFINES, "fog"),
                file(false, false, "core/terrain", "void main() { }", ShaderType.VERTEX, DEFINES, "fog"),
                file(false, false, "core/terrain", "void main() {}", ShaderType.FRAGMENT, DEFINES, "fog"),
                file(false, false, "core/terrain", "void main() {}", ShaderType.VERTEX, new ShaderDefines(Map.of("FOG", "2"), Set.of()), "fog"),
                file(false, false, "core/terrain", "void main() {}", ShaderType.VERTEX, DEFINES, "no fog"));
        // Eight paths, each differing from the base in one input, must all be distinct. Even a
        // single added space in the source changes the key, so the source text is keyed as given.
        assertEquals(files.size(), new HashSet<>(files).size());
    }

    @Test
    void aCompiledModuleIsWrittenAndReadBackInsteadOfCompiling() throws Exception {
        Method cache = MixinSpirvCache.class.getDeclaredMethod("polydium$cacheSpirv",
                String.class, String.class, ShaderType.class, ShaderDefines.class, ShaderSource.class, Operation.class);
        cache.setAccessible(true);
        // The empty anonymous subclass provides an instance to invoke the non-static method on.
        MixinSpirvCache compiler = new MixinSpirvCache() {
        };
        // A 24-byte little-endian module with a header word at byte 0 and the marker 42 at byte
        // 20; the read-back check looks for that marker.
        ByteBuffer spirv = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putInt(0, 0x07230203).putInt(20, 42);
        int[] compiles = {0};
        // Counts the calls, and builds the module from the shader type, which is the third
        // argument.
        Operation<SpvModule> compile = args -> {
            compiles[0]++;
            return new SPIRVModule(spirv, (ShaderType) args[2]);
        };
        Configs configs = new Configs("fog");

        SpvModule compiled = (SpvModule) cache.invoke(compiler, "core/sky", "void main() {}", ShaderType.FRAGMENT, DEFINES, configs, compile);
        SpvModule read = (SpvModule) cache.invoke(compiler, "core/sky", "void main() {}", ShaderType.FRAGMENT, DEFINES, configs, compile);

        // One compile across two calls shows the second call was served from the cache.
        assertEquals(1, compiles[0]);
        // A different instance shows the second result was built anew, not the first object
        // returned again.
        assertNotSame(compiled, read);
        // The buffer's order is set explicitly, since a ByteBuffer defaults to big-endian and the
        // marker was written little-endian.
        assertEquals(42, read.spv().order(ByteOrder.LITTLE_ENDIAN).getInt(20));
    }
}
