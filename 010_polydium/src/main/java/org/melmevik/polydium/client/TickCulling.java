/*
 * Holds a static frame counter and the Rendered interface, through which each entity exposes and
 * sets its own rendered flag.
 */
package org.melmevik.polydium.client;

/**
 * Shared state for culling entity work by whether the entity was rendered.
 */
public final class TickCulling {
    public static int frame;

    private TickCulling() {
    }

    /**
     * Per-entity render flag.
     */
    public interface Rendered {
        /**
         * Whether this entity was rendered.
         */
        boolean polydium$wasRendered();

        /**
         * Marks this entity as rendered.
         */
        void polydium$markRendered();
    }
}
