package org.melmevik.polydium.vulkan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.impl.StandInLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.melmevik.polydium.early.EarlyVulkan;

/** The Default/OpenGL/Vulkan option: a choice is saved in polydium/graphics-api and read back at the next start. */
class GraphicsApiTest {
    @TempDir
    Path gameDir;

    @Test
    void choiceIsSavedAndReadBack() throws Exception {
        StandInLoader.INSTANCE.setGameDir(gameDir);
        Files.createDirectories(gameDir.resolve("polydium"));
        Files.writeString(gameDir.resolve("polydium/graphics-api"), "vulkan\n");
        // the option starts at the saved choice
        assertEquals(GraphicsApi.VULKAN, GraphicsApi.OPTION.method_41753());

        GraphicsApi.OPTION.method_41748(GraphicsApi.OPENGL);
        assertEquals("opengl", Files.readString(gameDir.resolve("polydium/graphics-api")));
        assertEquals("opengl", EarlyVulkan.graphicsApi());
    }
}
