/* Stand-in for xaero.hud.minimap.module.MinimapSession (plain). */
package xaero.hud.minimap.module;

public class MinimapSession {
}
