/* Stand-in for Fabric Loader's ModContainer (plain). */
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

public interface ModContainer {
    ModMetadata getMetadata();

    /**
     * Always empty here, since no container in this code overrides it; Fabric looks the file up in
     * the mod's root paths.
     */
    default java.util.Optional<java.nio.file.Path> findPath(String file) {
        return java.util.Optional.empty();
    }
}
