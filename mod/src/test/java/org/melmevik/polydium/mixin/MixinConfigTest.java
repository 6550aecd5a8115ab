/*
 * Compares two sets. The first holds the compiled classes carrying @Mixin in the directory holding
 * PolydiumMixinPlugin. The second holds the names listed in each *mixins*.json at that directory's
 * root. Every config must name PolydiumMixinPlugin as its plugin, and its "package" value is
 * prefixed to each entry of its "mixins" and "client" arrays. The test fails on a name listed
 * twice, on any difference between the built and listed sets, or when nothing with @Mixin was
 * found.
 */
package org.melmevik.polydium.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

/** Every built mixin, accessor and invoker is listed in exactly one mixin config, and every listed one is built. */
class MixinConfigTest {
    @Test
    void everyBuiltMixinIsListedOnceAndEveryListedMixinIsBuilt() throws Exception {
        // The code source of the plugin class is the root of the compiled classes, and the JSON
        // configs also sit there.
        Path classes = Path.of(PolydiumMixinPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Set<String> built = new TreeSet<>();
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                // A relative path becomes a class name: "org/x/Foo.class" turns into "org.x.Foo".
                if (isMixin(file)) built.add(classes.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", ""));
            }
        }
        List<String> listed = new ArrayList<>();
        // Files.list is not recursive, so only configs at the root are read, while the class walk
        // above does descend.
        try (Stream<Path> files = Files.list(classes)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.getFileName().toString().matches(".*mixins.*\\.json"))::iterator) {
                JsonObject config = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                assertEquals(PolydiumMixinPlugin.class.getName(), config.get("plugin").getAsString(), file.toString());
                String pkg = config.get("package").getAsString();
                // Only these two arrays are collected; any other array in a config does not count
                // as listed.
                for (String list : new String[]{"mixins", "client"}) {
                    if (!config.has(list)) continue;
                    for (JsonElement name : config.getAsJsonArray(list)) listed.add(pkg + "." + name.getAsString());
                }
            }
        }
        // The list's size is compared with its set's size first, because the set comparison below
        // would hide a duplicate, including one split across two configs.
        assertEquals(listed.size(), new TreeSet<>(listed).size(), "a mixin is listed twice: " + listed);
        assertEquals(built, new TreeSet<>(listed));
        assertTrue(built.size() > 0);
    }

    private static boolean isMixin(Path file) throws IOException {
        ClassNode node = new ClassNode();
        try (InputStream in = Files.newInputStream(file)) {
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        return node.invisibleAnnotations != null && node.invisibleAnnotations.stream()
                .anyMatch(a -> a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;"));
    }
}
