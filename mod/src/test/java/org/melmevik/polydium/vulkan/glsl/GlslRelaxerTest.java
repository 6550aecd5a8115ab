/*
 * Feeds sources to GlslRelaxer and checks the rewritten text: a #version 120 shader is raised to
 * 150, loose uniforms turn into zero-initialised globals, required extensions become enabled ones,
 * and line breaks are kept so that compiler messages still point at the input's lines.
 */
package org.melmevik.polydium.vulkan.glsl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Loose GLSL is rewritten so the Vulkan back-port's compiler accepts it. */
class GlslRelaxerTest {
    @Test
    void legacyShaderIsRelaxed() {
        String out = GlslRelaxer.relax("""
                #version 120
                #extension GL_ARB_foo : require
                #define SIZE 4
                uniform sampler2D tex; // the texture
                uniform float strength;
                uniform vec2 pos[SIZE];
                layout(shared) uniform Block { float y; };
                void main() {
                  gl_FragColor = texture2D(tex, vec2(strength));
                }
                """);
        assertTrue(out.startsWith("#version 150\n"), out);
        assertTrue(out.contains("#define texture2D texture\n"), out);
        assertTrue(out.contains("#extension GL_ARB_foo : enable\n"), out);
        assertTrue(out.contains("\nuniform sampler2D tex;"), out);
        // A non-sampler uniform becomes an ordinary global, with float(0) as its starting value.
        assertTrue(out.contains("\nfloat strength = float(0);\n"), out);
        // The length 4 comes from the #define SIZE, which is why four vec2(0) entries fill the
        // array.
        assertTrue(out.contains("\nvec2 pos[SIZE] = vec2[SIZE](vec2(0), vec2(0), vec2(0), vec2(0));\n"), out);
        assertTrue(out.contains("layout(std140) uniform Block"), out);
        // Comments are removed, including the one after the tex declaration.
        assertFalse(out.contains("the texture"), out);

        // A source already at 330 core keeps its version line as written.
        assertTrue(GlslRelaxer.relax("#version 330 core\nvoid main() {}\n").startsWith("#version 330 core\n"));
    }

    @Test
    void lineNumbersFollowTheInput() {
        // A declaration over two lines keeps its second line as a blank one.
        String out = GlslRelaxer.relax("#version 150\nuniform float a,\n    b;\nvoid main() {}\n");
        assertTrue(out.contains("float a = float(0);float b = float(0);\n\nvoid main() {}"), out);
        // ES 300 numbers the line after #line N as N, like desktop 330.
        out = GlslRelaxer.relax("#version 300 es\nvoid main() {}\n");
        assertTrue(out.contains("\n#line 2\nvoid main() {}"), out);
    }
}
