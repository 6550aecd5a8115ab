/* Stand-in for Iris (plain). */
package net.irisshaders.iris;

import net.irisshaders.iris.config.IrisConfig;
import java.util.Optional;
import net.irisshaders.iris.pipeline.PipelineManager;

public class Iris {
    private static final PipelineManager PIPELINE_MANAGER = new PipelineManager();

    public static PipelineManager getPipelineManager() {
        return PIPELINE_MANAGER;
    }

    /**
     * Null here, where Iris returns its loaded configuration.
     */
    public static IrisConfig getIrisConfig() {
        return null;
    }

    public static Optional<Object> getCurrentPack() {
        return Optional.empty();
    }

    public static boolean isFallback() {
        return false;
    }

    public static boolean isPackInUseQuick() {
        return false;
    }
}
