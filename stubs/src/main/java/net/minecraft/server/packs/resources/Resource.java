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

    private String contents = "";

    public Resource(String sourcePackId, String contents) {
        this(sourcePackId);
        this.contents = contents;
    }

    /**
     * Returns the stored contents rather than reading a pack stream.
     */
    public String readAllAsString() throws java.io.IOException {
        return contents;
    }
}
