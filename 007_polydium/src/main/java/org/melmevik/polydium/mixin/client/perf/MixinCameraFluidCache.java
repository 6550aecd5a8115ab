/*
 * Replaces Camera.getFluidInCamera with a memoized version. getFluidInCamera snapshots the
 * PerfClock frame and tick counters plus each camera field and projection value the lookup reads,
 * and calls polydium$findFluid only when one of them differs. polydium$findFluid checks water at
 * the camera block, then samples the near plane's centre and four corners for lava or powder snow.
 * The snapshot fields and the scratch checkPos belong to one Camera instance and use no locking.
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

// Caches the camera's fog type and reuses it while the frame, tick and every camera input it depends on are unchanged.
@Mixin(value = Camera.class, priority = 999)
public abstract class MixinCameraFluidCache {
    /**
     * Sample count for the near plane: the centre plus four corners, matching the five branches of
     * the point selector in polydium$findFluid.
     */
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

    /**
     * Scratch position reused across lookups, so polydium$findFluid allocates no BlockPos per
     * sample.
     */
    @Unique private final BlockPos.MutableBlockPos polydium$checkPos = new BlockPos.MutableBlockPos();

    /**
     * The -1 start value marks that no frame is cached yet, so a first call with a non-negative
     * frame counter recomputes.
     */
    @Unique private long polydium$fluidFrame = -1;
    @Unique private long polydium$fluidTick;
    @Unique private boolean polydium$fluidInitialized;
    @Unique private Level polydium$fluidLevel;
    /**
     * Compared by reference in getFluidInCamera, so a new Vec3 instance forces a recompute even
     * when its coordinates are equal.
     */
    @Unique private Vec3 polydium$fluidPosition;
    /**
     * Packed form of blockPosition from BlockPos.asLong, compared as one long instead of three
     * ints.
     */
    @Unique private long polydium$fluidBlockPos;
    /**
     * These are copies filled with set. The camera's vectors are final fields and can only change
     * in place, so keeping references to the same objects would always compare equal.
     */
    @Unique private final Vector3f polydium$fluidForwards = new Vector3f();
    @Unique private final Vector3f polydium$fluidUp = new Vector3f();
    @Unique private final Vector3f polydium$fluidLeft = new Vector3f();
    @Unique private float polydium$fluidWidth;
    @Unique private float polydium$fluidHeight;
    @Unique private float polydium$fluidZNear;
    /**
     * Field-of-view option value, snapshotted because polydium$nearPlane passes it to
     * getNearPlane.
     */
    @Unique private int polydium$fluidFov;
    /**
     * Cached result, returned as long as every snapshot field above still matches.
     */
    @Unique private FogType polydium$fluid;

    @Shadow
    public abstract Camera.NearPlane getNearPlane(float fov);

    /**
     * Reads all inputs first, so the same values are both compared and stored. The frame and tick
     * counters bound the cache to one frame and one tick even when nothing else moved.
     */
    @Overwrite
    public FogType getFluidInCamera() {
        long frame = PerfClock.frame;
        long tick = PerfClock.tick;
        long blockPos = this.blockPosition.asLong();
        float width = this.projection.width();
        float height = this.projection.height();
        float zNear = this.projection.zNear();
        int fov = this.minecraft.options.fov().get();

        // Any single mismatch triggers a full recompute. Primitives, Level and Vec3 are compared
        // with ==, while the three vectors use Vector3f.equals for a component-wise comparison.
        if (this.polydium$fluidFrame != frame || this.polydium$fluidTick != tick
            || this.polydium$fluidInitialized != this.initialized || this.polydium$fluidLevel != this.level
            || this.polydium$fluidPosition != this.position || this.polydium$fluidBlockPos != blockPos
            || this.polydium$fluidWidth != width || this.polydium$fluidHeight != height
            || this.polydium$fluidZNear != zNear || this.polydium$fluidFov != fov
            || !this.polydium$fluidForwards.equals(this.forwards) || !this.polydium$fluidUp.equals(this.up)
            || !this.polydium$fluidLeft.equals(this.left)) {
            // Computes first and then stores the snapshot, so the stored inputs are exactly the
            // ones the result came from.
            FogType fluid = this.polydium$findFluid();
            this.polydium$fluidFrame = frame;
            this.polydium$fluidTick = tick;
            this.polydium$fluidInitialized = this.initialized;
            this.polydium$fluidLevel = this.level;
            this.polydium$fluidPosition = this.position;
            this.polydium$fluidBlockPos = blockPos;
            this.polydium$fluidWidth = width;
            this.polydium$fluidHeight = height;
            this.polydium$fluidZNear = zNear;
            this.polydium$fluidFov = fov;
            this.polydium$fluidForwards.set(this.forwards);
            this.polydium$fluidUp.set(this.up);
            this.polydium$fluidLeft.set(this.left);
            this.polydium$fluid = fluid;
        }

        return this.polydium$fluid;
    }

    /**
     * An uninitialized camera yields NONE. Otherwise water at the camera block wins, then the five
     * near-plane samples are walked in order and the first lava or powder snow hit is returned.
     */
    @Unique
    private FogType polydium$findFluid() {
        if (!this.initialized) {
            return FogType.NONE;
        }

        FluidState cameraFluid = this.level.getFluidState(this.blockPosition);

        // Water counts only while the eye is below the fluid surface. With block y 63 and a height
        // of 0.9, eye y 63.5 gives WATER but 63.95 does not.
        if (cameraFluid.is(FluidTags.WATER) && this.position.y < this.blockPosition.getY() + this.polydium$height(cameraFluid, this.blockPosition)) {
            return FogType.WATER;
        }

        // Near-plane vectors are read through CameraNearPlaneAccessor. forward reaches the plane
        // centre, and up and left are the offsets from that centre to its edges.
        Camera.NearPlane plane = this.polydium$nearPlane();
        Vec3 forward = ((CameraNearPlaneAccessor) plane).polydium$forward();
        Vec3 left = ((CameraNearPlaneAccessor) plane).polydium$left();
        Vec3 up = ((CameraNearPlaneAccessor) plane).polydium$up();

        // Top and bottom edge midpoints of the near plane, relative to the camera.
        double topX = forward.x + up.x;
        double topY = forward.y + up.y;
        double topZ = forward.z + up.z;
        double bottomX = forward.x + -up.x;
        double bottomY = forward.y + -up.y;
        double bottomZ = forward.z + -up.z;

        // checkPos starts at the camera block and fluid at cameraFluid, so a sample that lands in
        // that block needs no second world lookup.
        BlockPos.MutableBlockPos checkPos = this.polydium$checkPos.set(this.blockPosition);
        FluidState fluid = cameraFluid;
        // The block state is loaded lazily and cleared whenever checkPos moves, so it is reused
        // only for consecutive samples in the same block.
        BlockState block = null;

        // Point 0 is the plane centre. Points 1 to 4 are top-left, top-right, bottom-left and
        // bottom-right, each formed as centre ± up ± left.
        for (int point = 0; point < NEAR_PLANE_POINTS; point++) {
            double x = this.position.x + (point == 0 ? forward.x : point == 1 ? topX + left.x :
                point == 2 ? topX + -left.x : point == 3 ? bottomX + left.x : bottomX + -left.x);
            double y = this.position.y + (point == 0 ? forward.y : point == 1 ? topY + left.y :
                point == 2 ? topY + -left.y : point == 3 ? bottomY + left.y : bottomY + -left.y);
            double z = this.position.z + (point == 0 ? forward.z : point == 1 ? topZ + left.z :
                point == 2 ? topZ + -left.z : point == 3 ? bottomZ + left.z : bottomZ + -left.z);
            // Mth.floor rounds negatives down, so x = -0.2 maps to block -1, where an int cast
            // would give 0.
            int blockX = Mth.floor(x);
            int blockY = Mth.floor(y);
            int blockZ = Mth.floor(z);

            if (blockX != checkPos.getX() || blockY != checkPos.getY() || blockZ != checkPos.getZ()) {
                checkPos.set(blockX, blockY, blockZ);
                fluid = this.level.getFluidState(checkPos);
                block = null;
            }

            // Lava needs the sample at or below the fluid surface in that block. Any other fluid
            // falls through to a powder-snow check with no height test.
            if (fluid.is(FluidTags.LAVA)) {
                if (y <= this.polydium$height(fluid, checkPos) + checkPos.getY()) {
                    return FogType.LAVA;
                }
            } else {
                if (block == null) {
                    block = this.level.getBlockState(checkPos);
                }

                if (block.is(Blocks.POWDER_SNOW)) {
                    return FogType.POWDER_SNOW;
                }
            }
        }

        return FogType.NONE;
    }

    @Unique
    private Camera.NearPlane polydium$nearPlane() {
        // Uses the live fov option, the same value getFluidInCamera has just compared and stored.
        return this.getNearPlane(this.minecraft.options.fov().get());
    }

    @Unique
    private float polydium$height(FluidState fluid, BlockPos pos) {
        // Surface height above the block's base as seen by the camera; callers add the block y to
        // it.
        return fluid.getHeightForCamera(this.level, pos);
    }
}
