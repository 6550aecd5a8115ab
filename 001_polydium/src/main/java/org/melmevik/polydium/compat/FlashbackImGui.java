/*
 * Probes once, during class initialization, whether the ImGui classes needed by Flashback's replay
 * editor load, and caches the answer in AVAILABLE. When they do not load, it logs a warning
 * instead of failing.
 */
package org.melmevik.polydium.compat;

import org.slf4j.LoggerFactory;

public final class FlashbackImGui {
    public static final boolean AVAILABLE = load();

    private FlashbackImGui() { }

    private static boolean load() {
        try {
            Class.forName("imgui.moulberry90.ImGui");
            return true;
        } catch (ClassNotFoundException | LinkageError failure) {
            LoggerFactory.getLogger("Polydium").warn(
                    "Flashback's replay editor is unavailable, its ImGui library could not be loaded", failure);
            return false;
        }
    }
}
