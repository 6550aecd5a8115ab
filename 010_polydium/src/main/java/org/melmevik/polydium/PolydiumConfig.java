/*
 * Loads the mod's settings once, during class initialisation, from a JSON file in the Fabric
 * config directory, and writes them back with pretty-printed Gson. load reads the file if it
 * exists and falls back to defaults when it is absent, empty or unreadable. Unless the read
 * failed, it then rewrites the file, so every field is written out, including fields missing from
 * the file, which keep their initialiser values. save can be called later through INSTANCE to
 * persist changes; write errors are only logged.
 */
package org.melmevik.polydium;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Polydium's own settings, stored in {@code polydium.json} in the config directory.
 */
public final class PolydiumConfig {
    private static final Logger LOGGER = LogManager.getLogger("Polydium");
    private static final Gson GSON = new GsonBuilder()
        .setPrettyPrinting()
        .create();
    private static final Path PATH = FabricLoader.getInstance()
        .getConfigDir()
        .resolve("polydium.json");

    /**
     * Built during static initialisation, so the first use of the class reads the file; LOGGER,
     * GSON and PATH are declared above it so they are already set when load runs.
     */
    public static final PolydiumConfig INSTANCE = load();

    public boolean particleCollision = true;

    public boolean entityBlockCaching = true;

    /** HUD elements are rendered to a cached framebuffer that is composited every frame. */
    public boolean hudCaching = true;

    /** Maximum rate, in captures per second, at which the cached HUD framebuffer is re-rendered. */
    public int hudFps = 60;

    /** SRV lookups run on a Netty future and cache the answer for the record's TTL. */
    public boolean connectSrvLookup = true;

    public boolean preciseFrameLimiter = true;

    public boolean worldBorderCaching = true;

    public boolean tickCulling = true;

    public boolean hologramFastPath = true;

    public boolean entityShadowCache = true;

    /** GL matrix and viewport state is mirrored on the client side. */
    public boolean glStateMirror = true;

    /** Null until a default is picked on first launch. */
    public Boolean directRenderingAutoValue = null;

    /** True once directRenderingAutoValue was chosen by the player rather than by first launch. */
    public boolean directRenderingUserSet = false;

    private static PolydiumConfig load() {
        PolydiumConfig config = null;
        // An unreadable file keeps its bytes until the player fixes or removes it.
        boolean failed = false;

        if (Files.isRegularFile(PATH)) {
            try (Reader reader = Files.newBufferedReader(PATH)) {
                // Gson returns null for an empty file, and the null check below turns that into
                // defaults.
                config = GSON.fromJson(reader, PolydiumConfig.class);
            } catch (IOException | JsonParseException exception) {
                LOGGER.warn("Could not read Polydium config, using defaults without saving", exception);
                failed = true;
            }
        }

        if (config == null) {
            config = new PolydiumConfig();
        }
        if (!failed) {
            config.save();
        }
        return config;
    }

    public void save() {
        try {
            // Creates the config directory if needed; newBufferedWriter then truncates any
            // existing file before the new JSON is written.
            Files.createDirectories(PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(PATH)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException exception) {
            LOGGER.warn("Could not save Polydium config", exception);
        }
    }
}
