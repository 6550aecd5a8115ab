/* Stand-in for Minecraft's Resource (26.x names, plain). */
package net.minecraft.server.packs.resources;

public class Resource {
    private final String sourcePackId;

    public Resource(String sourcePackId) {
        this.sourcePackId = sourcePackId;
    }

    public String sourcePackId() {
        return sourcePackId;
    }
}
