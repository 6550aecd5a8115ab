/*
 * Calls MixinFpsLimitOptions' private static polydium$readFramerateLimit through reflection
 * against fpslimit.txt in the loader's config directory, first with no file and then with one
 * rewritten for each case.
 */
package org.melmevik.polydium.mixin.client.perf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.impl.StandInLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The exact framerate limit kept in config/fpslimit.txt beside options.txt. */
class FpsLimitFileTest {
    @TempDir
    Path gameDir;

    @Test
    void readsTheStoredLimitClampedTo10Through1500AndZeroWhenThereIsNone() throws Exception {
        StandInLoader.INSTANCE.setGameDir(gameDir);
        // The config directory is taken from the game directory set on the line above.
        Path file = StandInLoader.INSTANCE.getConfigDir().resolve("fpslimit.txt");
        Files.createDirectories(file.getParent());
        Method read = MixinFpsLimitOptions.class.getDeclaredMethod("polydium$readFramerateLimit");
        read.setAccessible(true);

        assertEquals(0, (int) read.invoke(null), "no file yet");
        // Worked cases: surrounding whitespace is ignored, "unlimited" maps to the 1500 ceiling, 5
        // is raised to 10, 2000 is lowered to 1500, and unparsable text gives 0, the same as a
        // missing file.
        String[][] cases = {{"300\n", "300"}, {" unlimited \n", "1500"}, {"5", "10"}, {"2000", "1500"}, {"abc", "0"}};
        for (String[] c : cases) {
            // Each case overwrites the file, and the next read returns the new value.
            Files.writeString(file, c[0]);
            assertEquals(Integer.parseInt(c[1]), (int) read.invoke(null), c[0]);
        }
    }
}
