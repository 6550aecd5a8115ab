/*
 * Memoizes the camera's fluid query (method_19334) and keeps the uncached scan beside it. Each
 * call builds a key from PerfClock's frame and tick counters, the camera's initialized flag,
 * level, position object, packed block position, window size, near-plane distance, FOV option and
 * its three orientation vectors. If every part equals the stored copy, the cached result is
 * returned. Otherwise polydium$findFluid checks the camera's own block and then five points on the
 * near plane, and the new key and result are stored together. Both counters are part of the key,
 * so a result never outlives one frame and tick.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_3610;
import net.minecraft.class_4184;
import net.minecraft.class_5636;

import org.joml.Vector3f;
import org.melmevik.polydium.client.perf.PerfClock;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = class_4184.class, priority = 999)
public abstract class MixinCameraFluidCache {
    @Unique
    private static final int NEAR_PLANE_POINTS = 5;
    @Shadow
    private boolean field_18709;
    @Shadow
    private class_1937 field_18710;
    @Shadow
    private class_243 field_18712;
    @Shadow
    @Final
    private class_2338.class_2339 field_18713;
    @Shadow
    @Final
    private Vector3f field_18714;
    @Shadow
    @Final
    private Vector3f field_18715;
    @Shadow
    @Final
    private Vector3f field_18716;
    @Unique
    private final class_2338.class_2339 polydium$checkPos = new class_2338.class_2339();
    /**
     * Starts at -1 and is overwritten by every recompute; a hit also needs all other key fields to
     * match.
     */
    @Unique
    private long polydium$fluidFrame = -1;
    @Unique
    private long polydium$fluidTick;
    @Unique
    private boolean polydium$fluidInitialized;
    @Unique
    private class_1937 polydium$fluidLevel;
    /**
     * Held and compared by reference, so a new class_243 with equal coordinates still counts as a
     * change and forces a rescan.
     */
    @Unique
    private class_243 polydium$fluidPosition;
    @Unique
    private long polydium$fluidBlockPos;
    /**
     * Own vectors filled with set(), because the camera's final vectors are changed in place;
     * holding references would make the equals checks always succeed.
     */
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
    private class_5636 polydium$fluid;

    @Shadow
    public abstract class_4184.class_6355 method_36425();

    /**
     * @reason Cache one result for one camera pose/projection within one frame and tick. The uncached scanner
     * is kept below and is used when any captured input differs.
     */
    @Overwrite
    public class_5636 method_19334() {
        long frame = PerfClock.frame;
        long tick = PerfClock.tick;
        long blockPos = field_18713.method_10063();
        class_310 minecraft = class_310.method_1551();
        float width = minecraft.method_22683().method_4489();
        float height = minecraft.method_22683().method_4506();
        float zNear = 0.05f;
        int fov = minecraft.field_1690.method_41808().method_41753();
        if (polydium$fluidFrame == frame && polydium$fluidTick == tick
                && polydium$fluidInitialized == field_18709
                && polydium$fluidLevel == field_18710
                && polydium$fluidPosition == field_18712
                && polydium$fluidBlockPos == blockPos
                && polydium$fluidWidth == width
                && polydium$fluidHeight == height
                && polydium$fluidZNear == zNear
                && polydium$fluidFov == fov
                && polydium$fluidForwards.equals(field_18714)
                && polydium$fluidUp.equals(field_18715)
                && polydium$fluidLeft.equals(field_18716)) {
            return polydium$fluid;
        }
        // The scan runs before any key field is written, so if it throws, the previous key and
        // result stay paired.
        class_5636 fluid = polydium$findFluid();
        polydium$fluidFrame = frame;
        polydium$fluidTick = tick;
        polydium$fluidInitialized = field_18709;
        polydium$fluidLevel = field_18710;
        polydium$fluidPosition = field_18712;
        polydium$fluidBlockPos = blockPos;
        polydium$fluidWidth = width;
        polydium$fluidHeight = height;
        polydium$fluidZNear = zNear;
        polydium$fluidFov = fov;
        polydium$fluidForwards.set(field_18714);
        polydium$fluidUp.set(field_18715);
        polydium$fluidLeft.set(field_18716);
        polydium$fluid = fluid;
        return fluid;
    }

    @Unique
    private class_5636 polydium$findFluid() {
        // An uninitialized camera reports field_27888 without reading the level, the same value
        // returned when no sample point matches.
        if (!field_18709) return class_5636.field_27888;
        class_3610 cameraFluid = field_18710.method_8316(field_18713);
        // In a fluid of tag field_15517 the camera counts as inside while its y is below the
        // block's y plus the fluid height: at block y 62 with height 0.9, y 62.5 returns
        // field_27886 and y 62.95 does not.
        if (cameraFluid.method_15767(class_3486.field_15517) && field_18712.field_1351 < field_18713.method_10264() + polydium$height(cameraFluid, field_18713)) return class_5636.field_27886;
        class_4184.class_6355 plane = polydium$nearPlane();
        class_243 forward = ((CameraNearPlaneAccessor) plane).polydium$forward();
        class_243 left = ((CameraNearPlaneAccessor) plane).polydium$left();
        class_243 up = ((CameraNearPlaneAccessor) plane).polydium$up();
        // Top and bottom edge centres are forward plus or minus up; each corner below then adds or
        // subtracts left.
        double topX = forward.field_1352 + up.field_1352;
        double topY = forward.field_1351 + up.field_1351;
        double topZ = forward.field_1350 + up.field_1350;
        double bottomX = forward.field_1352 + -up.field_1352;
        double bottomY = forward.field_1351 + -up.field_1351;
        double bottomZ = forward.field_1350 + -up.field_1350;
        // Starts at the camera block, so samples falling in that block reuse cameraFluid without
        // another level lookup.
        class_2338.class_2339 checkPos = polydium$checkPos.method_10101(field_18713);
        class_3610 fluid = cameraFluid;
        class_2680 block = null;
        // Point 0 is the plane centre and points 1 to 4 are its corners; the first point that
        // matches decides the result.
        for (int point = 0; point < NEAR_PLANE_POINTS; point++) {
            double x = field_18712.field_1352 + switch (point) {
                case 0 -> forward.field_1352;
                case 1 -> topX + left.field_1352;
                case 2 -> topX - left.field_1352;
                case 3 -> bottomX + left.field_1352;
                default -> bottomX - left.field_1352;
            };
            double y = field_18712.field_1351 + switch (point) {
                case 0 -> forward.field_1351;
                case 1 -> topY + left.field_1351;
                case 2 -> topY - left.field_1351;
                case 3 -> bottomY + left.field_1351;
                default -> bottomY - left.field_1351;
            };
            double z = field_18712.field_1350 + switch (point) {
                case 0 -> forward.field_1350;
                case 1 -> topZ + left.field_1350;
                case 2 -> topZ - left.field_1350;
                case 3 -> bottomZ + left.field_1350;
                default -> bottomZ - left.field_1350;
            };
            int blockX = class_3532.method_15357(x);
            int blockY = class_3532.method_15357(y);
            int blockZ = class_3532.method_15357(z);
            // The level is queried only when a sample lands in a different block than the previous
            // one, and the cached block state is dropped at that moment.
            if (blockX != checkPos.method_10263() || blockY != checkPos.method_10264() || blockZ != checkPos.method_10260()) {
                checkPos.method_10103(blockX, blockY, blockZ);
                fluid = field_18710.method_8316(checkPos);
                block = null;
            }
            // A fluid of tag field_15518 matches only when the sample is at or below its surface;
            // above it, that point is not checked for a block and the loop moves on.
            if (fluid.method_15767(class_3486.field_15518)) {
                if (y <= checkPos.method_10264() + polydium$height(fluid, checkPos)) return class_5636.field_27885;
            } else {
                // Read lazily, at most once per distinct block, since only samples outside
                // field_15518 need it.
                if (block == null) block = field_18710.method_8320(checkPos);
                if (block.method_27852(class_2246.field_27879)) return class_5636.field_27887;
            }
        }
        return class_5636.field_27888;
    }

    @Unique
    private class_4184.class_6355 polydium$nearPlane() {
        return method_36425();
    }

    @Unique
    private float polydium$height(class_3610 fluid, class_2338 pos) {
        // The value is added to the block's y coordinate by both callers before comparing.
        return fluid.method_15763(field_18710, pos);
    }
}
