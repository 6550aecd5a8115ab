/*
 * Both queries check the cached IRIS flag first. Because && short-circuits, the nested Api class,
 * and with it IrisApi, is only loaded when the mod is present.
 */
package org.melmevik.polydium.client.perf;

import net.fabricmc.loader.api.FabricLoader;
import net.irisshaders.iris.api.v0.IrisApi;

/**
 * Isolates the optional Iris API in a nested class, so that no reference to Iris gets resolved
 * when Iris is absent.
 */
public final class IrisShaders {
    /**
     * Evaluated once, when this class initializes.
     */
    private static final boolean IRIS = FabricLoader.getInstance().isModLoaded("iris");

    private IrisShaders() {
    }

    public static boolean packInUse() {
        return IRIS && Api.packInUse();
    }

    public static boolean shadowPass() {
        return IRIS && Api.shadowPass();
    }

    private static final class Api {
        static boolean packInUse() {
            return IrisApi.getInstance().isShaderPackInUse();
        }

        static boolean shadowPass() {
            return IrisApi.getInstance().isRenderingShadowPass();
        }
    }
}
