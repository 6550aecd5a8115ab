/*
 * Caches the boolean results of several wrapped entity methods until the entity's bounding box,
 * the BlockStamps stamp for that box or the global BlockStamps.epoch changes. polydium$validate
 * compares the six stored box coordinates and the stamp and refreshes them, clearing every known
 * bit on any change. polydium$cached then runs the original once per bit and keeps its answer in
 * polydium$values. Entities without a world, in a world whose f_50876584 is false, or that are
 * C_57778754 instances skip the cache entirely.
 */
package org.melmevik.polydium.mixin.entity;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.unmapped.C_32594356;
import net.minecraft.unmapped.C_40996800;
import net.minecraft.unmapped.C_42232651;
import net.minecraft.unmapped.C_53524147;
import net.minecraft.unmapped.C_57778754;
import net.minecraft.unmapped.C_64041439;
import net.minecraft.unmapped.C_82690114;
import net.minecraft.unmapped.C_89604096;

import org.melmevik.polydium.client.BlockStamps;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(C_42232651.class)
public abstract class EntityMixin {
    /**
     * Each constant is one bit in polydium$known (result computed) and polydium$values (result
     * value); NO_WATER and NO_CONTACT use only known, as flags that a negative result is cached.
     */
    @Unique private static final int LAVA = 1, WALL = 2, FIRE = 4, SUBMERGED = 8, NO_WATER = 16, NO_CONTACT = 32;
    @Shadow public C_64041439 f_94306729;
    @Shadow public boolean f_95719371;
    @Shadow protected boolean f_81639144;
    /**
     * minX starts as NaN, so the first validate always sees a mismatch and stores the real box.
     */
    @Unique private double polydium$minX = Double.NaN, polydium$minY, polydium$minZ, polydium$maxX, polydium$maxY, polydium$maxZ;
    @Unique private long polydium$stamp, polydium$epoch;
    @Unique private int polydium$known, polydium$values;

    @Shadow public abstract C_82690114 m_41837471();

    /**
     * Returns whether caching applies to this entity, and clears the cached results when the
     * bounding box, the block stamp or the stamp epoch changed.
     */
    @Unique
    private boolean polydium$validate() {
        if (f_94306729 == null || !f_94306729.f_50876584 || (Object) this instanceof C_57778754) return false;
        C_82690114 box = m_41837471();
        long stamp = BlockStamps.stamp(f_94306729, box);
        // Exact double comparison: any movement of the box, however small, drops all cached bits
        // at once.
        if (box.f_87518512 != polydium$minX || box.f_80314167 != polydium$minY || box.f_85940458 != polydium$minZ
                || box.f_89130367 != polydium$maxX || box.f_98553650 != polydium$maxY || box.f_24562106 != polydium$maxZ
                || stamp != polydium$stamp || BlockStamps.epoch != polydium$epoch) {
            polydium$minX = box.f_87518512; polydium$minY = box.f_80314167; polydium$minZ = box.f_85940458;
            polydium$maxX = box.f_89130367; polydium$maxY = box.f_98553650; polydium$maxZ = box.f_24562106;
            polydium$stamp = stamp; polydium$epoch = BlockStamps.epoch; polydium$known = 0;
        }
        return true;
    }

    @Unique
    private boolean polydium$cached(int bit, Operation<Boolean> original) {
        if (!polydium$validate()) return original.call();
        if ((polydium$known & bit) == 0) {
            boolean value = original.call();
            polydium$known |= bit;
            // Example: bit FIRE = 4, values = 5, original returns false gives 5 & ~4 = 1; known
            // now holds 4, so later calls return false without calling the original.
            polydium$values = value ? polydium$values | bit : polydium$values & ~bit;
        }
        return (polydium$values & bit) != 0;
    }

    @WrapMethod(method = "m_16897760")
    private boolean polydium$cacheLava(Operation<Boolean> original) { return polydium$cached(LAVA, original); }

    @WrapMethod(method = "m_64566061")
    private boolean polydium$cacheInWall(Operation<Boolean> original) {
        // Entities with f_95719371 set and C_40996800 instances always take the live check.
        return f_95719371 || (Object) this instanceof C_40996800 ? original.call() : polydium$cached(WALL, original);
    }

    @WrapMethod(method = "m_52586232")
    private boolean polydium$cacheSubmerged(C_89604096 liquid, Operation<Boolean> original) {
        // Only the C_89604096.f_99458234 argument is cached, because the single SUBMERGED bit can
        // hold one answer; any other argument and C_40996800 instances always call through.
        return liquid == C_89604096.f_99458234 && !((Object) this instanceof C_40996800) ? polydium$cached(SUBMERGED, args -> original.call(liquid)) : original.call(liquid);
    }

    /**
     * Only the m_17671767 query inside m_15512507 is wrapped, so the rest of m_15512507 still runs
     * on every call.
     */
    @WrapOperation(method = "m_15512507", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_64041439;m_17671767(Lnet/minecraft/unmapped/C_82690114;)Z"))
    private boolean polydium$cacheFire(C_64041439 world, C_82690114 bounds, Operation<Boolean> original) {
        return polydium$cached(FIRE, args -> original.call(world, bounds));
    }

    @WrapMethod(method = "m_09162316")
    private boolean polydium$cacheDry(Operation<Boolean> original) {
        if (!polydium$validate()) return original.call();
        if ((polydium$known & NO_WATER) != 0) {
            // Cached dry result: skip the check and clear f_81639144.
            return this.f_81639144 = false;
        }
        boolean wet = original.call();
        // Only a false result is remembered; while the result is true, the original runs again on
        // every call.
        if (!wet) polydium$known |= NO_WATER;
        return wet;
    }

    @WrapMethod(method = "m_33702178")
    private void polydium$cacheNoContact(Operation<Void> original) {
        if (!polydium$validate()) { original.call(); return; }
        // Once a run left the box touching only air, the original is skipped until validate clears
        // the bit.
        if ((polydium$known & NO_CONTACT) != 0) return;
        original.call();
        // The check runs after the original, so if that call moved the entity, the next validate
        // sees a new box and clears the bit.
        if (polydium$touchesOnlyAir()) polydium$known |= NO_CONTACT;
    }

    @Unique
    private boolean polydium$touchesOnlyAir() {
        C_82690114 box = m_41837471();
        // The box shrinks by 0.001 on each side, so it is tested strictly inside its faces.
        C_32594356 min = new C_32594356(box.f_87518512 + .001, box.f_80314167 + .001, box.f_85940458 + .001);
        C_32594356 max = new C_32594356(box.f_89130367 - .001, box.f_98553650 - .001, box.f_24562106 - .001);
        // If m_50500004 is false for the inset range, the method reports true without scanning any
        // block.
        if (!f_94306729.m_50500004(min, max)) return true;
        C_32594356.C_55814880 pos = new C_32594356.C_55814880();
        // The mutable pos is reused for every block instead of allocating one per position; the
        // scan stops at the first block whose m_41958956 is not C_53524147.f_11276734.
        for (int x = min.m_32364273(); x <= max.m_32364273(); x++)
            for (int y = min.m_62825721(); y <= max.m_62825721(); y++)
                for (int z = min.m_23514936(); z <= max.m_23514936(); z++)
                    if (f_94306729.m_77852500(pos.m_53471696(x, y, z)).m_41958956() != C_53524147.f_11276734) return false;
        return true;
    }
}
