/*
 * Replaces Camera.getFluidInCamera with a memoised version. It returns the last fog type while the
 * frame, tick and every camera input that affects the result are unchanged. Otherwise it
 * recomputes the result. First it checks water at the camera block. Then it samples five points on
 * the near plane for lava or powder snow. A result is stored as valid only by polydium$cache,
 * which writes the fog type together with the frame.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Projection;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.melmevik.polydium.client.perf.PerfClock;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = Camera.class, priority = 999)
public abstract class MixinCameraFluidCache {
    @Unique
    private static final int NEAR_PLANE_POINTS = 5;

    @Shadow private boolean initialized;
    @Shadow private Level level;
    @Shadow private Vec3 position;
    @Shadow @Final private BlockPos.MutableBlockPos blockPosition;
    @Shadow @Final private Vector3f forwards;
    @Shadow @Final private Vector3f up;
    @Shadow @Final private Vector3f left;
    @Shadow @Final private Projection projection;
    @Shadow @Final private Minecraft minecraft;

    @Unique
    private final BlockPos.MutableBlockPos polydium$checkPos = new BlockPos.MutableBlockPos();

    @Unique
    private long polydium$fluidFrame = -1L;

    @Unique
    private long polydium$fluidTick;

    @Unique
    private boolean polydium$fluidInitialized;

    @Unique
    private Level polydium$fluidLevel;

    /**
     * The position is compared by reference, so any new Vec3 assigned to the camera forces a
     * recompute, even one with equal coordinates.
     */
    @Unique
    private Vec3 polydium$fluidPosition;

    @Unique
    private long polydium$fluidBlockPos;

    @Unique
    private final Vector3f polydium$fluidForwards = new Vector3f();

    @Unique
    private final Vector3f polydium$fluidUp = new Vector3f();

    @Unique
    private final Vector3f polydium$fluidLeft = new Vector3f();

    @Unique
    private float polydium$fluidWidth;

    @Unique
    private float polydium$fluidHeight;

    @Unique
    private float polydium$fluidZNear;

    @Unique
    private int polydium$fluidFov;

    @Unique
    private FogType polydium$fluid;

    @Shadow
    public abstract Camera.NearPlane getNearPlane(float fov);

    // Reuses the cached fog type only when the frame and every input value are unchanged.
    @Overwrite
    public FogType getFluidInCamera() {
        long frame = PerfClock.frame;
        long tick = PerfClock.tick;
        long blockPos = this.blockPosition.asLong();
        float width = this.projection.width();
        float height = this.projection.height();
        float zNear = this.projection.zNear();
        int fov = this.minecraft.options.fov().get();
        // Every value that feeds the computation is part of the key, including the projection size
        // and the fov option that shape the near plane.
        if (this.polydium$fluidFrame == frame
                && this.polydium$fluidTick == tick
                && this.polydium$fluidInitialized == this.initialized
                && this.polydium$fluidLevel == this.level
                && this.polydium$fluidPosition == this.position
                && this.polydium$fluidBlockPos == blockPos
                && this.polydium$fluidWidth == width
                && this.polydium$fluidHeight == height
                && this.polydium$fluidZNear == zNear
                && this.polydium$fluidFov == fov
                && this.polydium$fluidForwards.equals(this.forwards)
                && this.polydium$fluidUp.equals(this.up)
                && this.polydium$fluidLeft.equals(this.left)) {
            return this.polydium$fluid;
        }

        // The frame is cleared first and restored only by polydium$cache. If the computation
        // throws part way, the half-updated key cannot produce a cache hit.
        this.polydium$fluidFrame = -1L;
        this.polydium$fluidTick = tick;
        this.polydium$fluidInitialized = this.initialized;
        this.polydium$fluidLevel = this.level;
        this.polydium$fluidPosition = this.position;
        this.polydium$fluidBlockPos = blockPos;
        this.polydium$fluidWidth = width;
        this.polydium$fluidHeight = height;
        this.polydium$fluidZNear = zNear;
        this.polydium$fluidFov = fov;
        // The camera's vectors are final and change in place, so the key keeps copies instead of
        // references.
        this.polydium$fluidForwards.set(this.forwards);
        this.polydium$fluidUp.set(this.up);
        this.polydium$fluidLeft.set(this.left);

        if (!this.initialized) {
            return this.polydium$cache(FogType.NONE, frame);
        }

        FluidState cameraFluid = this.level.getFluidState(this.blockPosition);
        // Water counts only when the eye is below the fluid surface in its own block. For example,
        // at block y 62 with a height of 0.875, the eye must be below 62.875.
        if (cameraFluid.is(FluidTags.WATER) && this.position.y < this.blockPosition.getY() + this.polydium$height(cameraFluid, this.blockPosition)) {
            return this.polydium$cache(FogType.WATER, frame);
        }

        // The near-plane vectors are offsets from the camera position. Top and bottom are forward
        // plus or minus up, and the corners add or subtract left.
        CameraNearPlaneAccessor plane = (CameraNearPlaneAccessor) (Object) this.polydium$nearPlane();
        Vec3 forward = plane.polydium$forward();
        Vec3 left = plane.polydium$left();
        Vec3 up = plane.polydium$up();
        double topX = forward.x + up.x;
        double topY = forward.y + up.y;
        double topZ = forward.z + up.z;
        double bottomX = forward.x + -up.x;
        double bottomY = forward.y + -up.y;
        double bottomZ = forward.z + -up.z;
        // Lookups start from the camera block and its fluid state, so a sample point inside that
        // block needs no new world lookup.
        BlockPos.MutableBlockPos checkPos = this.polydium$checkPos.set(this.blockPosition);
        FluidState fluid = cameraFluid;
        BlockState block = null;

        for (int point = 0; point < NEAR_PLANE_POINTS; point++) {
            double x = this.position.x + switch (point) {
                case 0 -> forward.x;
                case 1 -> topX + left.x;
                case 2 -> topX + -left.x;
                case 3 -> bottomX + left.x;
                default -> bottomX + -left.x;
            };
            double y = this.position.y + switch (point) {
                case 0 -> forward.y;
                case 1 -> topY + left.y;
                case 2 -> topY + -left.y;
                case 3 -> bottomY + left.y;
                default -> bottomY + -left.y;
            };
            double z = this.position.z + switch (point) {
                case 0 -> forward.z;
                case 1 -> topZ + left.z;
                case 2 -> topZ + -left.z;
                case 3 -> bottomZ + left.z;
                default -> bottomZ + -left.z;
            };

            int blockX = Mth.floor(x);
            int blockY = Mth.floor(y);
            int blockZ = Mth.floor(z);
            // Fluid is looked up only when the point falls in a different block from the previous
            // one. The block state is cleared and fetched lazily.
            if (blockX != checkPos.getX() || blockY != checkPos.getY() || blockZ != checkPos.getZ()) {
                checkPos.set(blockX, blockY, blockZ);
                fluid = this.level.getFluidState(checkPos);
                block = null;
            }

            if (fluid.is(FluidTags.LAVA)) {
                // A point in lava counts only at or below the lava surface. A point above it skips
                // the powder snow check and goes on to the next point.
                if (y <= this.polydium$height(fluid, checkPos) + checkPos.getY()) {
                    return this.polydium$cache(FogType.LAVA, frame);
                }
                continue;
            }

            if (block == null) {
                block = this.level.getBlockState(checkPos);
            }
            if (block.is(Blocks.POWDER_SNOW)) {
                return this.polydium$cache(FogType.POWDER_SNOW, frame);
            }
        }

        // The first matching point decides the result, so lava at an earlier point wins over
        // powder snow at a later one.
        return this.polydium$cache(FogType.NONE, frame);
    }

    @Unique
    private FogType polydium$cache(FogType fluid, long frame) {
        this.polydium$fluid = fluid;
        this.polydium$fluidFrame = frame;
        return fluid;
    }

    @Unique
    private Camera.NearPlane polydium$nearPlane() {
        // This reads the same fov option that is part of the cache key.
        return this.getNearPlane(this.minecraft.options.fov().get());
    }

    @Unique
    private float polydium$height(FluidState fluid, BlockPos pos) {
        return fluid.getHeightForCamera(this.level, pos);
    }
}
