/* Stand-in for Xaero's Minimap's MinimapPipRenderState (plain). */
package xaero.hud.minimap.render;

public class MinimapPipRenderState {
    public int getWidth() {
        return 0;
    }

    public int getHeight() {
        return 0;
    }

    public double getScale() {
        return 1.0;
    }

    public double getMinimapScale() {
        return 1.0;
    }

    public int getSize() {
        return 0;
    }

    public int getBoxSize() {
        return 0;
    }
}
