/* Stand-in for Sodium's BuiltSectionInfo (plain). */
package net.caffeinemc.mods.sodium.client.render.chunk.data;

public class BuiltSectionInfo {
    public static BuiltSectionInfo EMPTY;
}
