/* Stand-in for Minecraft's CompoundTag (Mojang names; plain: a string map). */
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class CompoundTag {
    private final Map<String, String> strings = new HashMap<>();

    public Optional<String> getString(String key) {
        return Optional.ofNullable(strings.get(key));
    }

    public void putString(String key, String value) {
        strings.put(key, value);
    }
}
