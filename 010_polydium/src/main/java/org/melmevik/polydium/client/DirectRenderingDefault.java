/*
 * Picks the first-launch Direct Rendering default from the GL renderer string: on when it matches
 * any of a list of integrated and low-end GPU patterns, off otherwise, and off on macOS whatever
 * the renderer.
 */
package org.melmevik.polydium.client;

import java.util.regex.Pattern;

/** Whether a GPU's first-launch Direct Rendering default enables it. */
public final class DirectRenderingDefault {
    // Matched case-insensitively against the GL_RENDERER string.
    private static final Pattern LOW_BANDWIDTH = Pattern.compile(String.join("|",
        "intel(?!.*(arc\\W*(tm\\W*)?(pro )?(a\\d{2,3}|b[5-9]\\d{1,2})|\\((dg2|bmg)\\b))",
        "radeon(?!.*\\brx ?\\d).*graphics(?!.*\\b(llvm|drm)\\b)",
        "\\b(raven2?|picasso|renoir|cezanne|lucienne|barcelo|vangogh|rembrandt|raphael|mendocino|phoenix|strix|krackan|carrizo|stoney|kaveri|kabini|mullins|gfx90[29c]|gfx103[3567]|gfx1103|gfx115\\d)",
        "radeon\\W*(tm\\W*)?\\d{3}m\\b",
        "rx ?5[56]0\\b",
        "rx ?6[45]00\\b",
        "\\bgt \\d",
        "geforce \\d{3}m\\b",
        "\\bmx ?\\d",
        "\\d{3}mx\\b",
        "gtx (\\d{3}m?\\b|1050|1630|1650)"
    ), Pattern.CASE_INSENSITIVE);

    private DirectRenderingDefault() {
    }

    /**
     * Enabled where the renderer matches one of the low-bandwidth GPU
     * patterns. Left off where the renderer is unknown, and always on macOS.
     */
    public static boolean shouldEnable(String renderer) {
        // The macOS check short-circuits, so the pattern is never run there.
        return !System.getProperty("os.name").startsWith("Mac") && isLowBandwidth(renderer);
    }

    static boolean isLowBandwidth(String renderer) {
        // find, not matches, so a pattern may hit anywhere; for example "Intel(R) UHD Graphics
        // 620" matches the intel branch because no Arc model follows, and "GeForce GT 730" matches
        // through \bgt \d.
        return renderer != null && LOW_BANDWIDTH.matcher(renderer).find();
    }
}
