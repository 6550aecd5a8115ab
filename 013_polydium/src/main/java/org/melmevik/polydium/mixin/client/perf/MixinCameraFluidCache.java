/*
 * Replaces Camera.getFluidInCamera with a version that remembers its last FogType and returns it
 * while the PerfClock frame and tick and every camera input it reads still match. On a mismatch it
 * records the new inputs and then looks up water at the camera block by its surface height, or
 * else lava or powder snow at five points on the near plane, walked in a fixed order. Every
 * computed result goes through polydium$cache, which stamps the frame and makes the stored answer
 * reusable.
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

/**
 * Cache {@link Camera#getFluidInCamera} for the current frame and tick while
 * every camera input it depends on is unchanged.
 */
@Mixin(value = Camera.class, priority = 999)
public abstract class MixinCameraFluidCache {

    /**
     * The centre of the near plane plus its four corners.
     */
    @Unique private static final int NEAR_PLANE_POINTS = 5;

    @Shadow private boolean initialized;
    @Shadow private Level level;
    @Shadow private Vec3 position;
    @Shadow @Final private BlockPos.MutableBlockPos blockPosition;
    @Shadow @Final private Vector3f forwards;
    @Shadow @Final private Vector3f up;
    @Shadow @Final private Vector3f left;
    @Shadow @Final private Projection projection;
    @Shadow @Final private Minecraft minecraft;
    @Shadow public abstract Camera.NearPlane getNearPlane(float fov);

    /**
     * Reused for sample positions so the loop allocates no block positions.
     */
    @Unique private final BlockPos.MutableBlockPos polydium$checkPos = new BlockPos.MutableBlockPos();

    /**
     * -1 matches no PerfClock frame, so the cache starts out invalid.
     */
    @Unique private long polydium$fluidFrame = -1L;
    @Unique private long polydium$fluidTick;
    @Unique private boolean polydium$fluidInitialized;
    @Unique private Level polydium$fluidLevel;
    /**
     * Held by reference: a new Vec3 instance counts as a change even when its coordinates are
     * equal.
     */
    @Unique private Vec3 polydium$fluidPosition;
    @Unique private long polydium$fluidBlockPos;
    /**
     * Copies rather than references of the camera's direction vectors, since those vectors are
     * final and changed in place.
     */
    @Unique private final Vector3f polydium$fluidForwards = new Vector3f();
    @Unique private final Vector3f polydium$fluidUp = new Vector3f();
    @Unique private final Vector3f polydium$fluidLeft = new Vector3f();
    @Unique private float polydium$fluidWidth;
    @Unique private float polydium$fluidHeight;
    @Unique private float polydium$fluidZNear;
    @Unique private int polydium$fluidFov;
    @Unique private FogType polydium$fluid;

    /**
     * @reason Caches the result while the camera state is unchanged.
     */
    @Overwrite
    public FogType getFluidInCamera() {
        long frame = PerfClock.frame;
        long tick = PerfClock.tick;
        long blockPos = this.blockPosition.asLong();
        float width = this.projection.width();
        float height = this.projection.height();
        float zNear = this.projection.zNear();
        // A different fov moves the near plane corners, so it is part of the cache key.
        int fov = this.minecraft.options.fov().get();

        // Reuse the cached result while the frame and every camera input still match.
        if (this.polydium$fluidFrame != frame
            || this.polydium$fluidTick != tick
                || this.polydium$fluidInitialized != this.initialized
                || this.polydium$fluidLevel != this.level
                || this.polydium$fluidPosition != this.position
                || this.polydium$fluidBlockPos != blockPos
                || this.polydium$fluidWidth != width
                || this.polydium$fluidHeight != height
                || this.polydium$fluidZNear != zNear
                || this.polydium$fluidFov != fov
                || !this.polydium$fluidForwards.equals(this.forwards)
                || !this.polydium$fluidUp.equals(this.up)
                || !this.polydium$fluidLeft.equals(this.left)) {
            // The frame stays -1 until a result is stored, so if the lookup below throws, the next
            // call recomputes instead of returning a stale answer.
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
            this.polydium$fluidForwards.set(this.forwards);
            this.polydium$fluidUp.set(this.up);
            this.polydium$fluidLeft.set(this.left);
        } else {
            return this.polydium$fluid;
        }

        // An uninitialised camera always reports NONE and caches it.
        if (!this.initialized) {
            return this.polydium$cache(FogType.NONE, frame);
        }

        FluidState cameraFluid = this.level.getFluidState(this.blockPosition);
        if (cameraFluid.is(FluidTags.WATER)) {
            // Water counts only at the camera's own block and only when the eye is strictly below
            // the fluid surface: a block at y 62 with fluid height 0.9 gives a surface of 62.9, so
            // an eye at y 62.5 reports WATER.
            float surface = this.blockPosition.getY() + this.polydium$height(cameraFluid, this.blockPosition);
            if (this.position.y < surface) {
                return this.polydium$cache(FogType.WATER, frame);
            }
        }

        // The near plane is rebuilt from the current fov, and its forward, left and up offsets are
        // read through an accessor.
        CameraNearPlaneAccessor plane = (CameraNearPlaneAccessor) this.polydium$nearPlane();
        Vec3 forward = plane.polydium$forward();
        Vec3 left = plane.polydium$left();
        Vec3 up = plane.polydium$up();

        // Directions to the top and bottom edges of the near plane.
        double topX = forward.x + up.x;
        double topY = forward.y + up.y;
        double topZ = forward.z + up.z;
        // The bottom edge is forward minus up; adding or subtracting left below then reaches each
        // corner.
        double bottomX = forward.x + -up.x;
        double bottomY = forward.y + -up.y;
        double bottomZ = forward.z + -up.z;

        // Re-query fluid and block only when a sample lands in another block.
        BlockPos.MutableBlockPos checkPos = this.polydium$checkPos.set(this.blockPosition);
        // checkPos starts at the camera block, so a sample inside that block reuses cameraFluid
        // without another lookup.
        FluidState fluid = cameraFluid;
        // The block state is fetched lazily; null means it has not been read yet for checkPos.
        BlockState block = null;

        for (int point = 0; point < NEAR_PLANE_POINTS; ++point) {
            double sampleX = this.position.x + switch (point) {
                case 0 -> forward.x;
                case 1 -> topX + left.x;
                case 2 -> topX + -left.x;
                case 3 -> bottomX + left.x;
                default -> bottomX + -left.x;
            };
            double sampleY = this.position.y + switch (point) {
                case 0 -> forward.y;
                case 1 -> topY + left.y;
                case 2 -> topY + -left.y;
                case 3 -> bottomY + left.y;
                default -> bottomY + -left.y;
            };
            double sampleZ = this.position.z + switch (point) {
                case 0 -> forward.z;
                case 1 -> topZ + left.z;
                case 2 -> topZ + -left.z;
                case 3 -> bottomZ + left.z;
                default -> bottomZ + -left.z;
            };

            int blockX = Mth.floor(sampleX);
            int blockY = Mth.floor(sampleY);
            int blockZ = Mth.floor(sampleZ);
            // Entering another block refreshes the fluid and clears the block state, which
            // belonged to the old position.
            if (blockX != checkPos.getX() || blockY != checkPos.getY() || blockZ != checkPos.getZ()) {
                checkPos.set(blockX, blockY, blockZ);
                fluid = this.level.getFluidState(checkPos);
                block = null;
            }

            // Lava uses an inclusive bound, so a sample exactly on the surface still counts; the
            // first point that matches decides the result.
            if (fluid.is(FluidTags.LAVA)) {
                float surface = checkPos.getY() + this.polydium$height(fluid, checkPos);
                if (sampleY <= surface) {
                    return this.polydium$cache(FogType.LAVA, frame);
                }
            } else {
                // Powder snow is checked only where the fluid is not lava, reading the block state
                // once per visited block.
                if (block == null) {
                    block = this.level.getBlockState(checkPos);
                }
                if (block.is(Blocks.POWDER_SNOW)) {
                    return this.polydium$cache(FogType.POWDER_SNOW, frame);
                }
            }
        }
        // No sample hit lava or powder snow.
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
        // The int fov option is widened to the float that getNearPlane takes.
        return this.getNearPlane(this.minecraft.options.fov().get());
    }

    @Unique
    private float polydium$height(FluidState fluid, BlockPos pos) {
        return fluid.getHeight(this.level, pos);
    }
}
