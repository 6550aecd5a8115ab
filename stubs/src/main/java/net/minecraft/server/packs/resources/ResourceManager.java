/* Stand-in for Minecraft's ResourceManager (26.x names, plain). */
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.Identifier;

public interface ResourceManager {
    default Optional<Resource> getResource(Identifier id) {
        return Optional.empty();
    }

    default java.util.List<Resource> getResourceStack(Identifier id) {
        return java.util.List.of();
    }
}
