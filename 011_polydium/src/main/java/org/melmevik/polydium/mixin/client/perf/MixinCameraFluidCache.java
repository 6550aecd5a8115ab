/*
 * Caches getFluidInCamera for each camera. It records the frame and tick counters and every camera
 * input compared below. The stored result is returned only when all of them match the current
 * values. Any difference recomputes the result and overwrites the snapshot.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Projection;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.melmevik.polydium.client.perf.PerfClock;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

// Reuses the last getFluidInCamera result while the frame, tick and camera
// state it was computed from are unchanged.
@Mixin(Camera.class)
public class MixinCameraFluidCache {
    @Shadow private boolean initialized;
    @Shadow @Final private Projection projection;
    @Shadow @Final private Minecraft minecraft;
    @Shadow private Level level;

    @Shadow private Vec3 position;

    @Shadow @Final private BlockPos.MutableBlockPos blockPosition;
    @Shadow @Final private Vector3f forwards;
    @Shadow @Final private Vector3f up;
    @Shadow @Final private Vector3f left;

    /**
     * Starts at -1, so the first check fails whenever the frame counter is not -1.
     */
    @Unique private long polydium$fluidFrame = -1L;
    @Unique private long polydium$fluidTick;
    @Unique private boolean polydium$fluidInitialized;
    @Unique private Level polydium$fluidLevel;
    @Unique private Vec3 polydium$fluidPosition;
    @Unique private long polydium$fluidBlockPos;
    /**
     * The three vectors are copies made with set, so in-place changes to the camera's vectors are
     * detected.
     */
    @Unique private final Vector3f polydium$fluidForwards = new Vector3f();
    @Unique private final Vector3f polydium$fluidUp = new Vector3f();
    @Unique private final Vector3f polydium$fluidLeft = new Vector3f();
    @Unique private float polydium$fluidWidth;
    @Unique private float polydium$fluidHeight;
    @Unique private float polydium$fluidZNear;
    @Unique private int polydium$fluidFov;
    @Unique private FogType polydium$fluid;

    @WrapMethod(method = "getFluidInCamera")
    private FogType polydium$cacheFluid(final Operation<FogType> original) {
        // All current inputs are read once, before comparing and storing.
        final long frame = PerfClock.frame;
        final long tick = PerfClock.tick;
        // The block position is packed to a long so it can be stored without copying the mutable
        // position.
        final long blockPos = blockPosition.asLong();
        final float width = projection.width();
        final float height = projection.height();
        final float zNear = projection.zNear();
        final int fov = minecraft.options.fov().get();
        // Level and position are compared by reference, so a newly assigned Vec3 counts as a
        // change even with equal coordinates. The vectors are compared by value.
        if (polydium$fluidFrame == frame
                && polydium$fluidTick == tick && polydium$fluidInitialized == initialized
                && polydium$fluidLevel == level && polydium$fluidPosition == position
                && polydium$fluidBlockPos == blockPos
                && polydium$fluidWidth == width && polydium$fluidHeight == height
                && polydium$fluidZNear == zNear && polydium$fluidFov == fov
                && polydium$fluidForwards.equals(forwards)
                && polydium$fluidUp.equals(up) && polydium$fluidLeft.equals(left)) {
            return polydium$fluid;
        }
        // The original result is computed only on a miss.
        final FogType fluid = original.call();
        polydium$fluidFrame = frame;
        polydium$fluidTick = tick;
        // Every field is rewritten, so the snapshot always describes the inputs of the stored
        // result.
        polydium$fluidInitialized = initialized;
        polydium$fluidLevel = level;
        polydium$fluidPosition = position;
        polydium$fluidBlockPos = blockPos;
        polydium$fluidWidth = width;
        polydium$fluidHeight = height;
        polydium$fluidZNear = zNear;
        polydium$fluidFov = fov;
        polydium$fluidForwards.set(forwards);
        polydium$fluidUp.set(up);
        polydium$fluidLeft.set(left);
        polydium$fluid = fluid;
        return fluid;
    }
}
