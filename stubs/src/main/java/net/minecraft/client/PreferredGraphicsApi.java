/* Stand-in for Minecraft's PreferredGraphicsApi (plain). */
package net.minecraft.client;

public enum PreferredGraphicsApi {
    DEFAULT, OPENGL, VULKAN
    ;

    public String getSerializedName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
