/* Stand-in for Iris's IrisRenderingPipeline (plain). */
package net.irisshaders.iris.pipeline;

import net.irisshaders.iris.pipeline.programs.ShaderMap;

public class IrisRenderingPipeline {
    /**
     * Created empty here, while Iris builds this map from the loaded pack.
     */
    private final ShaderMap shaderMap = new ShaderMap();

    public ShaderMap getShaderMap() {
        return shaderMap;
    }
}
