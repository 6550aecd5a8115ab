/* Stand-in for Fabric Loader's FabricLoader (plain): the host sets the game dir and the mods present through StandInLoader. */
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Optional;

import net.fabricmc.loader.impl.StandInLoader;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return StandInLoader.INSTANCE;
    }

    Path getGameDir();

    Path getConfigDir();

    boolean isModLoaded(String id);

    Optional<ModContainer> getModContainer(String id);

    Collection<ModContainer> getAllMods();
}
