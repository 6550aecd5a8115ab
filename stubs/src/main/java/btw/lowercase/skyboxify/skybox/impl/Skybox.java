/* Stand-in for Skyboxify's Skybox (plain). */
package btw.lowercase.skyboxify.skybox.impl;

public class Skybox {
    public net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension() {
        return null;
    }
}
