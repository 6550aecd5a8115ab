/* Stand-in for Minecraft's BlockPos (26.x names, plain). */
package net.minecraft.core;

import net.minecraft.class_2338;

public class BlockPos extends class_2338 {
    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    /**
     * A hash-style mix here, not Minecraft's bit-packed coordinates, so values differ and can
     * collide; e.g. (0,0,31) and (0,1,0) both give 31.
     */
    public long asLong() {
        return ((long) x * 31L + y) * 31L + z;
    }

    public BlockPos offset(Vec3i vec) {
        return new BlockPos(x + vec.getX(), y + vec.getY(), z + vec.getZ());
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public MutableBlockPos set(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public MutableBlockPos set(double x, double y, double z) {
            return set((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        }

        public MutableBlockPos set(BlockPos pos) {
            return set(pos.getX(), pos.getY(), pos.getZ());
        }

        public MutableBlockPos setWithOffset(Vec3i pos, Vec3i offset) {
            return set(pos.getX() + offset.getX(), pos.getY() + offset.getY(), pos.getZ() + offset.getZ());
        }

        public MutableBlockPos setWithOffset(BlockPos pos, net.minecraft.core.Direction direction) {
            int dx = direction == Direction.EAST ? 1 : direction == Direction.WEST ? -1 : 0;
            int dy = direction == Direction.UP ? 1 : direction == Direction.DOWN ? -1 : 0;
            int dz = direction == Direction.SOUTH ? 1 : direction == Direction.NORTH ? -1 : 0;
            return set(pos.getX() + dx, pos.getY() + dy, pos.getZ() + dz);
        }
    }
}
