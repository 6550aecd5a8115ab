/* Stand-in for Iris's IrisApi (plain). */
package net.irisshaders.iris.api.v0;

public interface IrisApi {
    static IrisApi getInstance() {
        return new IrisApi() {
        };
    }

    /**
     * Always false here, where Iris reports an active pack.
     */
    default boolean isShaderPackInUse() {
        return false;
    }

    default boolean isRenderingShadowPass() {
        return false;
    }
}
