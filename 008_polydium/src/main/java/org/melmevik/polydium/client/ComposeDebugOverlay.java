/*
 * Resolves a method handle once, when the class loads, and lets defer pass the F3 overlay object
 * through it. find runs only from the static initializer. If the mod is not loaded or the lookup
 * fails, DEFER stays null for the session and every defer call returns at once.
 * HudCache.renderDebugOverlay calls defer when no vanilla debug draw was deferred during the last
 * capture.
 */
package org.melmevik.polydium.client;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.unmapped.C_53551716;

import org.apache.logging.log4j.LogManager;

/**
 * Bridge to the optional PolyCompose mod, looked up reflectively so no PolyCompose type is referenced. Hands the F3 overlay
 * to PolyCompose; if the mod or its method is absent, this is a no-op.
 */
final class ComposeDebugOverlay {
    private static final MethodHandle DEFER = find();

    private ComposeDebugOverlay() {}

    static void defer(C_53551716 overlay) {
        if (DEFER == null) return;
        try {
            DEFER.invoke(overlay);
        } catch (Throwable t) {
            LogManager.getLogger("Polydium").error("Could not hand F3 to PolyCompose", t);
        }
    }

    private static MethodHandle find() {
        if (!FabricLoader.getInstance().isModLoaded("polycompose")) return null;
        try {
            Class<?> host = Class.forName("org.melmevik.compose.minecraft.render.gl.GlHost");
            Object instance = host.getField("INSTANCE").get(null);
            // Binding the handle to the INSTANCE object means invoke takes only the overlay, and
            // defer discards the boolean the target method returns.
            return MethodHandles.publicLookup().findVirtual(host, "deferDebugScreen", MethodType.methodType(boolean.class, C_53551716.class)).bindTo(instance);
        } catch (ReflectiveOperationException | LinkageError e) {
            LogManager.getLogger("Polydium").warn("PolyCompose F3 hand-off unavailable", e);
            return null;
        }
    }
}
