/*
 * Answers which other mods are loaded by asking the Fabric loader, and caches common checks in
 * constants evaluated once at class load.
 */
package org.melmevik.polydium.compat;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;

public final class Mods {

    public static final boolean PARTICLE_CORE = loaded("particle_core");
    public static final boolean SERENE_SEASONS = loaded("sereneseasons");

    public static final boolean VULKANMOD = loaded("vulkanmod");
    /**
     * True when any one of the three dynamic-lights mods is present.
     */
    public static final boolean DYNAMIC_LIGHTS =
            loaded("lambdynlights") || loaded("sodiumdynamiclights") || loaded("ryoamiclights");

    private Mods() {
    }

    public static boolean loaded(String id) {
        return FabricLoader.getInstance().isModLoaded(id);
    }

    /**
     * True only when the mod is present and its version sorts strictly below the given one. An
     * absent mod gives false. An unparsable version string is treated as a caller error and
     * rethrown as IllegalArgumentException.
     */
    public static boolean loadedBefore(String id, String version) {
        try {
            Version fixed = Version.parse(version);
            // Example: installed 1.2.0 checked against 1.2.1 gives true, while 1.2.1 against 1.2.1
            // gives false.
            return FabricLoader.getInstance().getModContainer(id)
                    .map(mod -> mod.getMetadata().getVersion().compareTo(fixed) < 0)
                    .orElse(false);
        } catch (VersionParsingException exception) {
            throw new IllegalArgumentException(exception);
        }
    }
}
