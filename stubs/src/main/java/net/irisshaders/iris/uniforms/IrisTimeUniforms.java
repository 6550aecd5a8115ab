/* Stand-in for Iris's IrisTimeUniforms (plain). */
package net.irisshaders.iris.uniforms;

public class IrisTimeUniforms {
    public static void updateTime() {
    }
}
