/* Stand-in for xaero.hud.minimap.BuiltInHudModules (plain). */
package xaero.hud.minimap;

public class BuiltInHudModules {
}
