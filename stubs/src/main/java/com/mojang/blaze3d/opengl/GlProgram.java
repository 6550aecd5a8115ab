/* Stand-in for Minecraft's GlProgram (Mojang names; plain). */
package com.mojang.blaze3d.opengl;

import java.util.List;

public class GlProgram {
    public static final List<String> BUILT_IN_UNIFORMS = List.of("Projection", "Fog", "Lighting", "Globals");
}
