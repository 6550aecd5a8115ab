/*
 * Exercises SkyFarPlane through its static entry points. patch rewrites only sky vertex shaders
 * that contain the exact position line, and isPatched reports the result of the latest patch for
 * that shader. canDefer, defer and drawDeferred together decide whether the sky is drawn later and
 * run it. Both tests work on the same static state, so what one test patches or unpatches is still
 * there when the other runs.
 */
package org.melmevik.polydium.client.perf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_12076;
import net.minecraft.class_2874;
import net.minecraft.class_2960;

import org.junit.jupiter.api.Test;

/** The far-plane sky: its vertex shader patch and the deferral rules. */
class SkyFarPlaneTest {
    /**
     * The exact text patch searches for. The depth blocks are inserted right after it, so a shader
     * whose line differs in any character is returned unchanged.
     */
    private static final String LINE = "gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);";

    @Test
    void skyShadersGetTheFarPlaneDepthAfterTheirPositionLine() {
        class_2960 sky = class_2960.method_60655("minecraft", "shaders/core/sky.vsh");
        // LINE is wrapped in a main body so the check below can see that both blocks follow LINE
        // directly.
        String source = "void main() {\n    " + LINE + "\n}\n";
        String patched = SkyFarPlane.patch(sky, source);
        // Both define-guarded blocks copy w into z. After the perspective divide this gives a
        // depth of 1.0, the far plane.
        assertTrue(patched.contains(LINE + "\n#ifdef POLYDIUM_FAR_PLANE\n    gl_Position.z = gl_Position.w;\n#endif\n"
            + "#ifdef POLYDIUM_FAR_PLANE_EXACT\n    gl_Position.z = gl_Position.w;\n#endif"), patched);
        // isPatched is looked up by the string form of the same class_2960 value that was passed
        // to patch.
        assertTrue(SkyFarPlane.isPatched(sky.toString()));
        // A pack that rewrote the line is left alone and no longer counts as patched.
        assertEquals("void main() {}", SkyFarPlane.patch(sky, "void main() {}"));
        // A failed patch records the shader as unpatched, replacing the earlier success.
        assertFalse(SkyFarPlane.isPatched(sky.toString()));
        class_2960 terrain = class_2960.method_60655("minecraft", "shaders/core/terrain.vsh");
        // assertSame shows that a non-sky shader comes back as the very same String instance.
        assertSame(source, SkyFarPlane.patch(terrain, source), "other shaders are not touched");
    }

    @Test
    void skyIsDeferredOnceUnlessBlocked() {
        class_12076 overworld = new class_12076();
        // A fresh class_12076 is refused until all four shaders in the loop below have been
        // patched.
        assertFalse(SkyFarPlane.canDefer(overworld, false), "not before every sky shader is patched");
        for (String shader : new String[]{"sky", "stars", "position_color", "position_tex"}) {
            // The bare LINE is enough source for each shader to count as patched.
            SkyFarPlane.patch(class_2960.method_60655("minecraft", "shaders/core/" + shader + ".vsh"), LINE);
        }
        assertTrue(SkyFarPlane.canDefer(overworld, false));
        // Passing true refuses deferral even when every other condition allows it.
        assertFalse(SkyFarPlane.canDefer(overworld, true), "improved transparency draws the sky first");
        SkyFarPlane.blockNextDefer();
        // blockNextDefer makes only the next canDefer call false. The call after it is allowed
        // again.
        assertFalse(SkyFarPlane.canDefer(overworld, false));
        assertTrue(SkyFarPlane.canDefer(overworld, false), "the block lasts one frame");
        class_12076 end = new class_12076();
        // With field_64464 set to class_2874.class_12326.field_64387, canDefer refuses.
        end.field_64464 = class_2874.class_12326.field_64387;
        assertFalse(SkyFarPlane.canDefer(end, false), "only the normal sky");
        int[] drawn = {0};
        // The task adds 1 if isDrawing is true while it runs and 100 if not. A total of 1
        // therefore shows that drawDeferred sets the drawing flag around the task.
        SkyFarPlane.defer(() -> drawn[0] += SkyFarPlane.isDrawing() ? 1 : 100);
        assertTrue(SkyFarPlane.hasDeferred());
        SkyFarPlane.drawDeferred();
        assertEquals(1, drawn[0]);
        // drawDeferred empties the queue and clears the drawing flag when it is done.
        assertFalse(SkyFarPlane.hasDeferred());
        assertFalse(SkyFarPlane.isDrawing());
    }
}
