/*
 * Replaces method_19334 with a memoized version. The result of polydium$findFluid is stored
 * together with every input the key covers, and reused while all of them equal the values read on
 * the current call. The key combines PerfClock's frame and tick counters, field_18709, the
 * field_18710 and field_18712 references, the packed field_18713, window width and height, zNear,
 * fov and copies of the three shadowed vectors. polydium$findFluid checks the block at field_18713
 * first. It then samples up to five points built from the result of method_36425 and stops at the
 * first match.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_1922;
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

// Memoizes the fluid in camera while frame, tick, camera state, window size
// and fov are unchanged since the last lookup.
@Mixin(value = class_4184.class, priority = 999)
public abstract class MixinCameraFluidCache {

    /**
     * Loop bound in polydium$findFluid: point 0 is forwards alone, and points 1 to 4 are forwards
     * plus or minus up, plus or minus left.
     */
    @Unique private static final int NEAR_PLANE_POINTS = 5;

    @Shadow private boolean field_18709;
    @Shadow private class_1922 field_18710;
    @Shadow private class_243 field_18712;
    @Shadow @Final private class_2338.class_2339 field_18713;
    @Shadow public abstract class_4184.class_6355 method_36425();
    @Shadow @Final private Vector3f field_18714;
    @Shadow @Final private Vector3f field_18715;
    @Shadow @Final private Vector3f field_18716;

    /**
     * Scratch position reused by polydium$findFluid so that sampling the points allocates no
     * position; each search first resets it to field_18713.
     */
    @Unique private final class_2338.class_2339 polydium$checkPos = new class_2338.class_2339();

    /**
     * Starts at -1L rather than 0, so a fresh instance whose other key fields still hold their
     * defaults does not match frame 0.
     */
    @Unique private long polydium$fluidFrame = -1L;
    @Unique private long polydium$fluidTick;
    @Unique private boolean polydium$fluidInitialized;
    @Unique private class_1922 polydium$fluidLevel;
    /**
     * Compared with ==, so a new field_18712 object with equal coordinates still counts as a
     * change and forces a new search.
     */
    @Unique private class_243 polydium$fluidPosition;
    @Unique private long polydium$fluidBlockPos;
    /**
     * The three vectors are copies filled by set on each miss, so in-place edits to field_18714,
     * field_18715 or field_18716 are caught by equals.
     */
    @Unique private final Vector3f polydium$fluidForwards = new Vector3f();
    @Unique private final Vector3f polydium$fluidUp = new Vector3f();
    @Unique private final Vector3f polydium$fluidLeft = new Vector3f();
    @Unique private float polydium$fluidWidth;
    @Unique private float polydium$fluidHeight;
    @Unique private float polydium$fluidZNear;
    @Unique private int polydium$fluidFov;
    @Unique private class_5636 polydium$fluid;

    /**
     * @reason memoization
     */
    @Overwrite
    public class_5636 method_19334() {
        long frame = PerfClock.frame;
        long tick = PerfClock.tick;
        // Packed into a long because field_18713 is mutated in place; comparing the object
        // reference would match even after it moved.
        long blockPos = this.field_18713.method_10063();
        class_310 minecraft = class_310.method_1551();
        // Width, height, zNear and fov are only cache keys here, so a change to any of them forces
        // a new search; zNear is the constant 0.05F, so its check never fails after the first
        // store.
        float width = minecraft.method_22683().method_4489();
        float height = minecraft.method_22683().method_4506();
        float zNear = 0.05F;
        int fov = minecraft.field_1690.method_41808().method_41753();
        // A hit needs every key to match: scalars compare by value, field_18710 and field_18712 by
        // reference, and the vectors by component.
        if (this.polydium$fluidFrame == frame
            && this.polydium$fluidTick == tick
            && this.polydium$fluidInitialized == this.field_18709
            && this.polydium$fluidLevel == this.field_18710
            && this.polydium$fluidPosition == this.field_18712
            && this.polydium$fluidBlockPos == blockPos
            && this.polydium$fluidWidth == width
            && this.polydium$fluidHeight == height
            && this.polydium$fluidZNear == zNear
            && this.polydium$fluidFov == fov
            && this.polydium$fluidForwards.equals(this.field_18714)
            && this.polydium$fluidUp.equals(this.field_18715)
            && this.polydium$fluidLeft.equals(this.field_18716)
        ) {
            return this.polydium$fluid;
        }
        // The search runs before the key is stored, so the cached result always pairs with the
        // inputs it was computed from.
        class_5636 fluid = polydium$findFluid();
        this.polydium$fluidFrame = frame;
        this.polydium$fluidTick = tick;
        this.polydium$fluidInitialized = this.field_18709;
        this.polydium$fluidLevel = this.field_18710;
        this.polydium$fluidPosition = this.field_18712;
        this.polydium$fluidBlockPos = blockPos;
        this.polydium$fluidWidth = width;
        this.polydium$fluidHeight = height;
        this.polydium$fluidZNear = zNear;
        this.polydium$fluidFov = fov;
        this.polydium$fluidForwards.set(this.field_18714);
        this.polydium$fluidUp.set(this.field_18715);
        this.polydium$fluidLeft.set(this.field_18716);
        this.polydium$fluid = fluid;
        return fluid;
    }

    @Unique
    private class_5636 polydium$findFluid() {
        // With field_18709 false the result is field_27888 without reading field_18710.
        if (!this.field_18709) {
            return class_5636.field_27888;
        }
        class_3610 state = this.field_18710.method_8316(this.field_18713);
        // Example: with field_18713 at y 64 and a fluid height of 0.5, a field_18712 y of 64.3
        // returns field_27886, while 64.7 goes on to the point checks.
        if (state.method_15767(class_3486.field_15517) && this.field_18712.field_1351 < this.field_18713.method_10264() + polydium$height(state, this.field_18713)) {
            return class_5636.field_27886;
        }
        // The result of method_36425 is read through CameraNearPlaneAccessor for the forward, left
        // and up offsets that are added to field_18712 below.
        CameraNearPlaneAccessor plane = (CameraNearPlaneAccessor) (Object) this.polydium$nearPlane();
        class_243 forwards = plane.polydium$forward();
        class_243 left = plane.polydium$left();
        class_243 up = plane.polydium$up();
        // Forwards plus up and forwards minus up are summed once per axis, so each corner only
        // adds or subtracts left.
        double topX = forwards.field_1352 + up.field_1352, topY = forwards.field_1351 + up.field_1351, topZ = forwards.field_1350 + up.field_1350;
        double bottomX = forwards.field_1352 - up.field_1352, bottomY = forwards.field_1351 - up.field_1351, bottomZ = forwards.field_1350 - up.field_1350;
        // checkPos starts at field_18713 and fluid at its state, so a point that falls in that
        // block reuses the state already fetched.
        class_2338.class_2339 checkPos = this.polydium$checkPos.method_10101(this.field_18713);
        class_3610 fluid = state;
        double x, y, z;
        // Fetched lazily and cleared whenever checkPos moves, so points in the same block share
        // one method_8320 lookup.
        class_2680 block = null;
        // centre and the four corners of the near plane
        for (int point = 0; point < NEAR_PLANE_POINTS; point++) {
            x = this.field_18712.field_1352 + (switch (point) {
                case 0 -> forwards.field_1352;
                case 1 -> topX + left.field_1352;
                case 2 -> topX - left.field_1352;
                case 3 -> bottomX + left.field_1352;
                default -> bottomX - left.field_1352;
            });
            y = this.field_18712.field_1351 + (switch (point) {
                case 0 -> forwards.field_1351;
                case 1 -> topY + left.field_1351;
                case 2 -> topY - left.field_1351;
                case 3 -> bottomY + left.field_1351;
                default -> bottomY - left.field_1351;
            });
            z = this.field_18712.field_1350 + (switch (point) {
                case 0 -> forwards.field_1350;
                case 1 -> topZ + left.field_1350;
                case 2 -> topZ - left.field_1350;
                case 3 -> bottomZ + left.field_1350;
                default -> bottomZ - left.field_1350;
            });
            // method_15357 floors, so a coordinate of -0.2 lands in block -1, not 0.
            int blockX = class_3532.method_15357(x), blockY = class_3532.method_15357(y), blockZ = class_3532.method_15357(z);
            // Only a change of block triggers a new method_8316 lookup and clears block.
            if (blockX != checkPos.method_10263() || blockY != checkPos.method_10264() || blockZ != checkPos.method_10260()) {
                checkPos.method_10103(blockX, blockY, blockZ);
                fluid = this.field_18710.method_8316(checkPos);
                block = null;
            }
            if (fluid.method_15767(class_3486.field_15518)) {
                // The point must lie at or below the fluid surface, which is the block y plus
                // polydium$height.
                if (y <= checkPos.method_10264() + polydium$height(fluid, checkPos)) {
                    return class_5636.field_27885;
                }
            } else {
                if (block == null) {
                    block = this.field_18710.method_8320(checkPos);
                }
                if (block.method_27852(class_2246.field_27879)) {
                    return class_5636.field_27887;
                }
            }
        }
        // No point matched, so the result is the same as when field_18709 is false.
        return class_5636.field_27888;
    }

    @Unique
    private class_4184.class_6355 polydium$nearPlane() {
        return method_36425();
    }

    @Unique
    private float polydium$height(class_3610 state, class_2338 pos) {
        // Height of the given state at pos, measured in field_18710.
        return state.method_15763(this.field_18710, pos);
    }
}
