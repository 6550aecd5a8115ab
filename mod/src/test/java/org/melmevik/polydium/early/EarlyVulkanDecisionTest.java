/*
 * Checks the decision EarlyVulkan's constructor makes from a game directory's options.txt and a
 * recorded GPU kind. With a discrete GPU it rewrites the backend line to "vulkan" and leaves an
 * empty auto-vulkan marker; with an integrated one it leaves options.txt alone and writes "no"
 * into that marker. Options whose version line is below the cutoff get neither. A second test
 * shows a saved graphics API being written into an options.txt that did not exist yet.
 */
package org.melmevik.polydium.early;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.impl.StandInLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The early auto-Vulkan decision that the language adapter's constructor makes on options.txt. */
class EarlyVulkanDecisionTest {
    @TempDir
    Path root;

    /**
     * Order matters here: the game directory, the options file and the GPU flag must all be in
     * place before the constructor runs, because construction is what makes the decision. With no
     * options given no options.txt is written, which the second test relies on.
     */
    private Path game(String name, boolean discrete, String... options) throws Exception {
        Path dir = Files.createDirectories(root.resolve(name));
        StandInLoader.INSTANCE.setGameDir(dir);
        if (options.length > 0) Files.write(dir.resolve("options.txt"), List.of(options));
        EarlyVulkan.recordDiscreteGpu(discrete);
        new EarlyVulkan();
        return dir;
    }

    @Test
    void discreteGpuSwitchesToVulkanOthersAreLeftAlone() throws Exception {
        Path discrete = game("discrete", true, "version:4892", "preferredGraphicsBackend:\"default\"", "fov:0.5");
        // The "default" backend line is dropped from its place and a vulkan line is appended last,
        // while the version and fov lines keep their order.
        assertEquals(List.of("version:4892", "fov:0.5", "preferredGraphicsBackend:\"vulkan\""),
                Files.readAllLines(discrete.resolve("options.txt")));
        assertEquals("", Files.readString(discrete.resolve("polydium/auto-vulkan")));
        assertTrue(EarlyVulkan.switchPending());

        Path integrated = game("integrated", false, "version:4892", "fov:0.5");
        assertEquals(List.of("version:4892", "fov:0.5"), Files.readAllLines(integrated.resolve("options.txt")));
        // An integrated GPU still leaves a marker, unlike the old-version case below, where no
        // marker is written.
        assertEquals("no", Files.readString(integrated.resolve("polydium/auto-vulkan")));
        assertFalse(EarlyVulkan.switched());

        // options written before the backend fix version are not touched and nothing is decided
        Path old = game("old", true, "version:4000", "fov:0.5");
        assertEquals(List.of("version:4000", "fov:0.5"), Files.readAllLines(old.resolve("options.txt")));
        assertFalse(Files.exists(old.resolve("polydium/auto-vulkan")));
    }

    @Test
    void savedGraphicsApiIsWrittenIntoNewOptions() throws Exception {
        Path dir = Files.createDirectories(root.resolve("saved"));
        StandInLoader.INSTANCE.setGameDir(dir);
        assertEquals("default", EarlyVulkan.graphicsApi());
        EarlyVulkan.setGraphicsApi("opengl");
        assertEquals("opengl", EarlyVulkan.graphicsApi());
        // The same "saved" directory is reused, and createDirectories accepts an existing one, so
        // the constructor sees the opengl choice saved just above.
        game("saved", true);
        assertEquals(List.of("version:4892", "preferredGraphicsBackend:\"opengl\""), Files.readAllLines(dir.resolve("options.txt")));
    }
}
