/* Stand-in for Argentum's main class (plain): its config and the storage that saves it. */
package dev.rdh.argentum.impl;

import dev.rdh.argentum.impl.config.ArgentumConfig;

public final class Argentum {
    public static ArgentumConfig CONFIG;
    public static final Storage CONFIG_STORAGE = new Storage();

    private Argentum() {
    }

    /** Argentum's config storage (its class is unnamed in the code). */
    public static final class Storage {
        public void save() {
        }
    }
}
