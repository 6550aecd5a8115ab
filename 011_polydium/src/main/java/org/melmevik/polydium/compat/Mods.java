package org.melmevik.polydium.compat;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Optional-mod presence, resolved once at class init.
 */
public final class Mods {
    public static final boolean PARTICLE_CORE = loaded("particle_core");
    public static final boolean SERENE_SEASONS = loaded("sereneseasons");
    /** Any of LambDynamicLights, Sodium Dynamic Lights or RyoamicLights. */
    public static final boolean DYNAMIC_LIGHTS = loaded("lambdynlights")
        || loaded("sodiumdynamiclights") || loaded("ryoamiclights");

    private Mods() {
    }

    public static boolean loaded(String id) {
        return FabricLoader.getInstance().isModLoaded(id);
    }
}
