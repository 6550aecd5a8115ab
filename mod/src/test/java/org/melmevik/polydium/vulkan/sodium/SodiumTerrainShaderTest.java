/*
 * Compiles the bundled block_layer_opaque vertex and fragment shaders to SPIR-V with shaderc, both
 * unchanged and after ShineVulkan's vertex and fragment patches, under two sets of defines. read
 * loads each stage from the classpath, reflection reaches the patch methods, and compile fails the
 * test with shaderc's error message on any status other than success.
 */
package org.melmevik.polydium.vulkan.sodium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.lwjgl.util.shaderc.Shaderc.*;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.melmevik.polydium.vulkan.ShineVulkan;

/** The Sodium terrain shader compiles for Vulkan under SodiumVulkan's defines, as shipped and with Shine's patch. */
class SodiumTerrainShaderTest {

    @Test
    void compilesWithAndWithoutShinesPatch() throws Exception {
        String vertex = read("vsh");
        String fragment = read("fsh");
        // The patch methods are private and static, hence setAccessible and invoke with a null
        // receiver.
        Method vertexPatch = ShineVulkan.class.getDeclaredMethod("vertex", String.class);
        Method fragmentPatch = ShineVulkan.class.getDeclaredMethod("fragment", String.class);
        vertexPatch.setAccessible(true);
        fragmentPatch.setAccessible(true);
        // Sodium 0.8 (ChunkData) on a cut-out pass, the older Sodium (u_SectionTimeInfo) on a solid one.
        for (boolean sodium08 : new boolean[] {true, false}) {
            compile(vertex, shaderc_vertex_shader, sodium08);
            compile((String) vertexPatch.invoke(null, vertex), shaderc_vertex_shader, sodium08);
            compile(fragment, shaderc_fragment_shader, sodium08);
            compile((String) fragmentPatch.invoke(null, fragment), shaderc_fragment_shader, sodium08);
        }
    }

    private static String read(String stage) throws Exception {
        // A missing resource gives a null stream, which then fails with a NullPointerException at
        // readAllBytes.
        try (InputStream in = SodiumTerrainShaderTest.class.getResourceAsStream("/assets/polydium/shaders/sodium/block_layer_opaque." + stage)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void compile(String source, int kind, boolean sodium08) {
        // Each call creates and frees its own compiler and options, so nothing carries over
        // between the eight compiles (two define sets times four sources).
        long compiler = shaderc_compiler_initialize();
        long options = shaderc_compile_options_initialize();
        // The target is Vulkan 1.2; auto binding and location mapping assign the binding and
        // location numbers that the source leaves out.
        shaderc_compile_options_set_target_env(options, shaderc_target_env_vulkan, shaderc_env_version_vulkan_1_2);
        shaderc_compile_options_set_auto_bind_uniforms(options, true);
        shaderc_compile_options_set_auto_map_locations(options, true);
        // Both runs define these two macros with no value; the Sodium 0.8 run adds region fade and
        // a 0.5 alpha cutout.
        shaderc_compile_options_add_macro_definition(options, "USE_VERTEX_COMPRESSION", null);
        shaderc_compile_options_add_macro_definition(options, "USE_FOG", null);
        if (sodium08) {
            shaderc_compile_options_add_macro_definition(options, "SODIUM_REGION_FADE", null);
            shaderc_compile_options_add_macro_definition(options, "ALPHA_CUTOUT", "0.5");
        }
        long result = shaderc_compile_into_spv(compiler, source, kind, "block_layer_opaque", "main", options);
        try {
            // The message supplier is only evaluated on failure, which happens before the finally
            // block releases result.
            assertEquals(shaderc_compilation_status_success, shaderc_result_get_compilation_status(result),
                () -> shaderc_result_get_error_message(result));
        } finally {
            // Releasing inside finally frees all three handles even when the assertion throws.
            shaderc_result_release(result);
            shaderc_compile_options_release(options);
            shaderc_compiler_release(compiler);
        }
    }
}
