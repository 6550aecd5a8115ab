/* Stand-in for Xaero's Minimap's BuiltInHudModules (plain). */
package xaero.hud.minimap;

public class BuiltInHudModules {
    public static final Module MINIMAP = new Module();

    public static class Module {
        public Object getCurrentSession() {
            return null;
        }
    }
}
