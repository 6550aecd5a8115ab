/* Stand-in for Fabric Loader's ModMetadata (plain). */
package net.fabricmc.loader.api.metadata;

import java.util.Collection;

import net.fabricmc.loader.api.Version;

public interface ModMetadata {
    String getId();

    Version getVersion();

    Collection<String> getProvides();

    default String getName() {
        return getId();
    }
}
