/* Stand-in for Minecraft's BlockPos (26.x names, plain). */
package net.minecraft.core;

import net.minecraft.class_2338;

public class BlockPos extends class_2338 {
    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public int getX() {
        return method_10263();
    }

    public int getY() {
        return method_10264();
    }

    public int getZ() {
        return method_10260();
    }

    public long asLong() {
        return ((long) getX() & 0x3FFFFFFL) << 38 | ((long) getZ() & 0x3FFFFFFL) << 12 | (long) getY() & 0xFFFL;
    }

    /* A block position that can be moved. */
    public static class MutableBlockPos extends BlockPos {
        private int x;
        private int y;
        private int z;

        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public MutableBlockPos set(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getY() {
            return y;
        }

        @Override
        public int getZ() {
            return z;
        }

        public MutableBlockPos setWithOffset(BlockPos pos, net.minecraft.core.Direction direction) {
            int dx = direction == Direction.EAST ? 1 : direction == Direction.WEST ? -1 : 0;
            int dy = direction == Direction.UP ? 1 : direction == Direction.DOWN ? -1 : 0;
            int dz = direction == Direction.SOUTH ? 1 : direction == Direction.NORTH ? -1 : 0;
            return set(pos.getX() + dx, pos.getY() + dy, pos.getZ() + dz);
        }

        public MutableBlockPos set(double x, double y, double z) {
            return set((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        }

        public MutableBlockPos set(BlockPos pos) {
            return set(pos.getX(), pos.getY(), pos.getZ());
        }
    }
    private int x;
    private int y;
    private int z;
}
