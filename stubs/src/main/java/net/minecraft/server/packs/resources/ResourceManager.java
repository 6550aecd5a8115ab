/* Stand-in for Minecraft's ResourceManager (26.x names, plain). */
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.Identifier;

public class ResourceManager {
    public Optional<Resource> getResource(Identifier location) {
        return Optional.empty();
    }
}
