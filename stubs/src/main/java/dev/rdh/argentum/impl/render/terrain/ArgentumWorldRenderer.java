/* Stand-in for Argentum's world renderer (plain). */
package dev.rdh.argentum.impl.render.terrain;

public class ArgentumWorldRenderer {
    private final EntityInstancing entityInstancing = new EntityInstancing();

    public EntityInstancing getEntityInstancing() {
        return entityInstancing;
    }

    /** Argentum's entity instancing (its class is unnamed in the code). */
    public static class EntityInstancing {
        public boolean isShadowPass() {
            return false;
        }
    }
}
