/* Stand-in for Sodium's RenderRegion (plain): a region of 8x4x8 sections at a block origin. */
package net.caffeinemc.mods.sodium.client.render.chunk.region;

public class RenderRegion {
    private final int originX;
    private final int originY;
    private final int originZ;

    public RenderRegion(int originX, int originY, int originZ) {
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
    }

    public int getOriginX() {
        return originX;
    }

    public int getOriginY() {
        return originY;
    }

    public int getOriginZ() {
        return originZ;
    }
}
