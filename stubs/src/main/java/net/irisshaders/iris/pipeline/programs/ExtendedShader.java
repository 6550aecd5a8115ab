/* Stand-in for Iris's ExtendedShader (plain). */
package net.irisshaders.iris.pipeline.programs;

public class ExtendedShader {
    public boolean usesTessellation() {
        return false;
    }
}
