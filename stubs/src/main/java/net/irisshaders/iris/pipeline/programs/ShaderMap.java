/* Stand-in for Iris's ShaderMap (plain). */
package net.irisshaders.iris.pipeline.programs;

import java.util.EnumMap;
import java.util.Map;

import com.mojang.renderpearl.backend.opengl.GlProgram;

public class ShaderMap {
    private final Map<ShaderKey, GlProgram> shaders = new EnumMap<>(ShaderKey.class);

    /**
     * The map is never filled, so every key gives null, unlike Iris's built map.
     */
    public GlProgram getShader(ShaderKey key) {
        return shaders.get(key);
    }
}
