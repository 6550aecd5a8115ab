/* Stand-in for Minecraft's GizmoFeatureRenderer (26.x names, plain). */
package net.minecraft.client.renderer.feature;

public class GizmoFeatureRenderer extends RenderTypeFeatureRenderer<GizmoFeatureRenderer.Submit> {
    public static class Submit {
    }
}
