/* Stand-in for Iris's PipelineManager (plain). */
package net.irisshaders.iris.pipeline;

import java.util.HashMap;
import java.util.Map;

public class PipelineManager {
    private final Map<Object, Object> pipelinesPerDimension = new HashMap<>();
    private Object pipeline;

    /**
     * The pipeline field is never set, so this is always null, where Iris returns the current
     * pipeline.
     */
    public Object getPipelineNullable() {
        return pipeline;
    }
}
