/* Stand-in for Sodium's RenderRegion (plain): a region of 8x4x8 sections at a block origin. */
package net.caffeinemc.mods.sodium.client.render.chunk.region;

import net.caffeinemc.mods.sodium.client.gl.device.CommandList;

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

    /**
     * Returns 0 for every coordinate, so all regions share one key; Sodium packs the coordinates
     * into the long.
     */
    public static long key(int x, int y, int z) {
        return 0L;
    }

    public void update(CommandList commandList) {
    }

    public boolean isEmpty() {
        return true;
    }

    public void delete(CommandList commandList) {
    }

    /**
     * Always 0 here, whatever the origin, where Sodium returns the region's own coordinates.
     */
    public int getX() {
        return 0;
    }

    public int getY() {
        return 0;
    }

    public int getZ() {
        return 0;
    }

    private final long creationTime = System.currentTimeMillis();

    public net.caffeinemc.mods.sodium.client.render.chunk.data.SectionRenderDataStorage getStorage(net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass pass) {
        return null;
    }

    public DeviceResources getResources() {
        return null;
    }

    public net.caffeinemc.mods.sodium.client.gl.device.MultiDrawBatch getCachedBatch(net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass pass) {
        return new net.caffeinemc.mods.sodium.client.gl.device.MultiDrawBatch();
    }

    public void clearCachedBatchFor(net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass pass) {
    }

    public long getCreationTime() {
        return creationTime;
    }

    /* A region's buffers on the device. */
    public static class DeviceResources {
        public net.caffeinemc.mods.sodium.client.gl.buffer.GlBuffer getGeometryBuffer() {
            return null;
        }

        public net.caffeinemc.mods.sodium.client.gl.buffer.GlBuffer getIndexBuffer() {
            return null;
        }
    }
}
