/* Stand-in for Iris's WorldRenderingPipeline (plain). */
package net.irisshaders.iris.pipeline;

public interface WorldRenderingPipeline {
}
