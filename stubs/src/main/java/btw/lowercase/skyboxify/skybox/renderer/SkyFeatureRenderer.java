/* Stand-in for Skyboxify's SkyFeatureRenderer (plain). */
package btw.lowercase.skyboxify.skybox.renderer;

public class SkyFeatureRenderer {
    public void clear() {
    }
}
