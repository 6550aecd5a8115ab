/*
 * Answers which mods the Fabric loader has loaded; the constant flags are read once when the class
 * initializes and do not change afterward.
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
     * True if any one of the three ids is loaded.
     */
    public static final boolean DYNAMIC_LIGHTS = loaded("lambdynlights") || loaded("sodiumdynamiclights") || loaded("ryoamiclights");

    private Mods() {
    }

    public static boolean loaded(String id) {
        return FabricLoader.getInstance().isModLoaded(id);
    }

    /**
     * True only when the mod is present and its version is strictly lower; a missing mod gives
     * false. Example: loaded 1.2.0 against "1.3.0" gives true, against "1.2.0" false.
     */
    public static boolean loadedBefore(String id, String version) {
        try {
            Version fixed = Version.parse(version);
            return FabricLoader.getInstance().getModContainer(id)
                .map(mod -> mod.getMetadata().getVersion().compareTo(fixed) < 0)
                .orElse(false);
        } catch (VersionParsingException e) {
            // An unparsable version argument surfaces as an unchecked exception.
            throw new IllegalArgumentException(e);
        }
    }
}
