/* Stand-in for Minecraft's AABB (26.x names, plain). */
package net.minecraft.world.phys;

public class AABB {
    public final double minX;

    public final double minY;

    public final double minZ;

    public final double maxX;

    public final double maxY;

    public final double maxZ;

    /**
     * Keeps the corners exactly as given, while Minecraft's AABB sorts each axis so that min never
     * exceeds max.
     */
    public AABB(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    public AABB move(double dx, double dy, double dz) {
        return new AABB(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    public AABB expandTowards(Vec3 movement) {
        return new AABB(Math.min(minX, minX + movement.x), Math.min(minY, minY + movement.y), Math.min(minZ, minZ + movement.z),
            Math.max(maxX, maxX + movement.x), Math.max(maxY, maxY + movement.y), Math.max(maxZ, maxZ + movement.z));
    }

    public boolean intersects(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return this.minX < maxX && this.maxX > minX && this.minY < maxY && this.maxY > minY && this.minZ < maxZ && this.maxZ > minZ;
    }

    public AABB inflate(double amount) {
        return new AABB(minX - amount, minY - amount, minZ - amount, maxX + amount, maxY + amount, maxZ + amount);
    }
}
