/* Stand-in for Xaero's Minimap's MinimapPipRenderState (plain). */
package xaero.hud.minimap.render;

public class MinimapPipRenderState {
}
