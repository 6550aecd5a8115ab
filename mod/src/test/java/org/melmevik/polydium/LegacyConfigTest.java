package org.melmevik.polydium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.impl.StandInLoader;

import org.junit.jupiter.api.Test;

/** The legacy settings: polydium.json in the loader's config dir, its fallbacks, and save(). */
class LegacyConfigTest {
    @Test
    void loadsFallsBackAndSaves() throws Exception {
        Path gameDir = Files.createTempDirectory("polydium-legacy-config");
        StandInLoader.INSTANCE.setGameDir(gameDir);
        Path file = gameDir.resolve("config").resolve("polydium.json");

        // Absent file: defaults, and every field is written out (Gson leaves out the null one).
        PolydiumConfig config = PolydiumConfig.INSTANCE;
        assertEquals(60, config.hudFps);
        assertNull(config.directRenderingAutoValue);
        Set<String> fields = Arrays.stream(PolydiumConfig.class.getDeclaredFields())
                .filter(f -> !Modifier.isStatic(f.getModifiers())).map(Field::getName).filter(n -> !n.equals("directRenderingAutoValue")).collect(Collectors.toSet());
        assertEquals(fields, JsonParser.parseString(Files.readString(file)).getAsJsonObject().keySet());

        // save() persists a change.
        config.hudFps = 24;
        config.directRenderingAutoValue = true;
        config.save();
        PolydiumConfig reread = load();
        assertEquals(24, reread.hudFps);
        assertTrue(reread.directRenderingAutoValue);

        // A file with some fields: those are read, the rest keep their defaults and are written back.
        Files.writeString(file, "{\"hudCaching\": false}");
        PolydiumConfig partial = load();
        assertFalse(partial.hudCaching);
        assertEquals(60, partial.hudFps);
        JsonObject written = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals(fields, written.keySet());
        assertFalse(written.get("hudCaching").getAsBoolean());

        // An empty file gives defaults and is rewritten.
        Files.writeString(file, "");
        assertEquals(60, load().hudFps);
        assertTrue(Files.readString(file).contains("\"hudFps\": 60"));

        // An unreadable file gives defaults and keeps its bytes.
        Files.writeString(file, "{ not json");
        PolydiumConfig broken = load();
        assertTrue(broken.hudCaching);
        assertEquals("{ not json", Files.readString(file));
    }

    private static PolydiumConfig load() throws Exception {
        Method load = PolydiumConfig.class.getDeclaredMethod("load");
        load.setAccessible(true);
        return (PolydiumConfig) load.invoke(null);
    }
}
