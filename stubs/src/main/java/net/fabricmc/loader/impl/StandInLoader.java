/* Stand-in for Fabric Loader's loader state (plain): holds the game dir and the mods the host says are present. */
package net.fabricmc.loader.impl;

import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class StandInLoader implements FabricLoader {
    public static final StandInLoader INSTANCE = new StandInLoader();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private Path gameDir = Path.of(".");

    private StandInLoader() {
    }

    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir;
    }

    /** Makes a mod with this id and version present. */
    public void addMod(String id, String version) throws VersionParsingException {
        Version parsed = Version.parse(version);
        ModMetadata metadata = new ModMetadata() {
            public String getId() { return id; }
            public Version getVersion() { return parsed; }
            public Collection<String> getProvides() { return List.of(); }
        };
        mods.put(id, () -> metadata);
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    @Override
    public boolean isModLoaded(String id) {
        // Matches only ids added through addMod, since getProvides is always empty; Fabric's
        // loader also answers for ids that a mod lists as provided.
        return mods.containsKey(id);
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    @Override
    public Collection<ModContainer> getAllMods() {
        return mods.values();
    }
}
