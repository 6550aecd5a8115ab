/* Stand-in for Xaero's Minimap's MinimapSession (plain). */
package xaero.hud.minimap.module;

public class MinimapSession {
    public Processor getProcessor() {
        return new Processor();
    }

    public static class Processor {
        public double getMinimapZoom() {
            return 1.0;
        }

        public double getTargetZoom() {
            return 1.0;
        }

        public void updateZoom() {
        }
    }
}
