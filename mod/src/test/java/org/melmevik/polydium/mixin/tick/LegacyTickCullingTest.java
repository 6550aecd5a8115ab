/*
 * Exercises WorldMixin's private static polydium$canSkip and polydium$culledTick through
 * reflection, using test subclasses of the entity classes. Mob routes TickCulling.Rendered to an
 * EntityMixin instance so that the mixin's own render stamp is what gets tested, while Player
 * always reports unrendered. canSkip is checked step by step against camera presence, the value of
 * f_78826675, the Player type, f_31600557 and the frame stamp. culledTick is run repeatedly to
 * show values stepping toward a target and then holding.
 */
package org.melmevik.polydium.mixin.tick;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_40996800;
import net.minecraft.unmapped.C_42232651;
import net.minecraft.unmapped.C_64041439;
import net.minecraft.unmapped.C_74425583;

import org.junit.jupiter.api.Test;
import org.melmevik.polydium.client.TickCulling;

/** Tick culling: the per-frame render stamp, which living entities may skip their tick, and the reduced tick. */
class LegacyTickCullingTest {
    static class Mob extends C_74425583 implements TickCulling.Rendered {
        final EntityMixin stamp = new EntityMixin() {
        };

        Mob(double x) {
            super(new C_64041439());
            // The constructor argument goes into f_78826675; the canSkip checks vary it between 10
            // and 5.9.
            f_78826675 = x;
        }

        public boolean polydium$wasRendered() {
            return stamp.polydium$wasRendered();
        }

        public void polydium$markRendered() {
            stamp.polydium$markRendered();
        }
    }

    /**
     * Player always reports unrendered, so a refusal for it cannot come from the render stamp.
     */
    static class Player extends C_40996800 implements TickCulling.Rendered {
        Player(double x) {
            super(new C_64041439());
            f_78826675 = x;
        }

        public boolean polydium$wasRendered() {
            return false;
        }

        public void polydium$markRendered() {
        }
    }

    @Test
    void culledEntitiesAreTheUnrenderedDistantOnes() throws Exception {
        Method canSkip = WorldMixin.class.getDeclaredMethod("polydium$canSkip", C_74425583.class);
        canSkip.setAccessible(true);
        Minecraft minecraft = new Minecraft();
        Mob far = new Mob(10);
        // With no camera set yet, even the distant mob is not skipped.
        assertFalse((boolean) canSkip.invoke(null, far));
        minecraft.legacyCamera = new C_42232651(null);
        assertTrue((boolean) canSkip.invoke(null, far));
        // 10 can be skipped but 5.9 cannot, so the cutoff lies between those two values.
        assertFalse((boolean) canSkip.invoke(null, new Mob(5.9)));
        assertFalse((boolean) canSkip.invoke(null, new Player(10)));
        // Assigning the camera object to f_31600557 stops skipping, and the field is cleared again
        // afterwards.
        far.f_31600557 = minecraft.legacyCamera;
        assertFalse((boolean) canSkip.invoke(null, far));
        far.f_31600557 = null;

        // Stamped this frame means rendered; the next frame clears it without any reset.
        TickCulling.frame = 7;
        far.polydium$markRendered();
        assertTrue(far.polydium$wasRendered());
        assertFalse((boolean) canSkip.invoke(null, far));
        // Advancing the frame counter alone makes the earlier stamp stale.
        TickCulling.frame++;
        assertFalse(far.polydium$wasRendered());
        assertTrue((boolean) canSkip.invoke(null, far));
    }

    @Test
    void reducedTickStepsTheInterpolation() throws Exception {
        Method culledTick = WorldMixin.class.getDeclaredMethod("polydium$culledTick", C_74425583.class);
        culledTick.setAccessible(true);
        Mob mob = new Mob(0);
        // Trace: the first call moves f_78826675 from 0 to 3, a third of the way to 9, and sets
        // f_80130373 to 30, a third of 90. After three calls f_78826675 has reached 9 and
        // f_30673679 is 0. A fourth call, with that counter at 0, leaves 9 unchanged.
        mob.f_50328601 = 9;
        mob.f_30673679 = 3;
        mob.f_51635995 = 1;
        mob.f_78195516 = 90;
        culledTick.invoke(null, mob);
        assertEquals(0, mob.f_59999765);
        assertEquals(3, mob.f_78826675);
        assertEquals(30f, mob.f_80130373);
        assertEquals(0, mob.f_51635995);
        culledTick.invoke(null, mob);
        culledTick.invoke(null, mob);
        assertEquals(9, mob.f_78826675);
        assertEquals(0, mob.f_30673679);
        assertEquals(0, mob.f_51635995);
        culledTick.invoke(null, mob);
        assertEquals(9, mob.f_78826675);
    }
}
