/* Stand-in for xaero.hud.minimap.render.MinimapPipRenderState (plain). */
package xaero.hud.minimap.render;

public class MinimapPipRenderState {
}
