/* Stand-in for Minecraft's ShaderManager (26.x names, plain). */
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.ShaderSource;

import java.util.Map;

public class ShaderManager {

    /* The loaded shader sources, includes among them, by their location. */
    public static class Configs implements ShaderSource {
        private final Map<String, String> shaderSources;

        public Configs(Map<String, String> shaderSources) {
            this.shaderSources = shaderSources;
        }

        public Map<String, String> shaderSources() {
            return shaderSources;
        }
    }
}
