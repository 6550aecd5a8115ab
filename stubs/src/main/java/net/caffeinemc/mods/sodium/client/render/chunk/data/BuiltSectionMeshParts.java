/* Stand-in for Sodium's BuiltSectionMeshParts (plain). */
package net.caffeinemc.mods.sodium.client.render.chunk.data;

public class BuiltSectionMeshParts {
}
