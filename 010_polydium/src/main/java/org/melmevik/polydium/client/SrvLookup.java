/*
 * Decides once, when the class initialises, whether SRV lookups may go through NettySrv. probe
 * requires the sarcio mod and a successful NettySrv.init, and it logs and falls back on any
 * throwable. resolve does not check available itself; it passes the host and callback straight to
 * NettySrv.
 */
package org.melmevik.polydium.client;

import java.util.function.BiConsumer;

import net.fabricmc.loader.api.FabricLoader;

import org.apache.logging.log4j.LogManager;

/**
 * SRV resolution through Sarcio's netty resolver when Sarcio is present, with vanilla SRV lookup as the fallback.
 */
public final class SrvLookup {
    /** Per-thread deferred SRV target. */
    public static final ThreadLocal<String[]> DEFERRED = new ThreadLocal<>();

    /**
     * Because this is a static initialiser, a failing init is attempted only once per run.
     */
    private static final boolean AVAILABLE = probe();

    private SrvLookup() {
    }

    public static boolean available() {
        return AVAILABLE;
    }

    public static void resolve(String host, BiConsumer<String, Integer> done) {
        NettySrv.resolve(host, done);
    }

    private static boolean probe() {
        if (!FabricLoader.getInstance().isModLoaded("sarcio")) {
            return false;
        }
        try {
            NettySrv.init();
            return true;
        } catch (Throwable t) {
            LogManager.getLogger("Polydium")
                    .warn("Sarcio DNS resolver unavailable, using vanilla SRV lookup", t);
            return false;
        }
    }
}
