/*
 * Overrides C_47540058's move method. It gets nearby boxes from ParticleCollisions through a
 * per-particle memo and clips motion along Y, then X, then Z. It then sets position, collision
 * flags and velocities, and calls a block hook when Y motion was cut. Two conditions fall back to
 * the superclass.
 */
package org.melmevik.polydium.mixin.particle;

import java.util.List;

import net.minecraft.unmapped.C_19120995;
import net.minecraft.unmapped.C_32594356;
import net.minecraft.unmapped.C_42232651;
import net.minecraft.unmapped.C_45510667;
import net.minecraft.unmapped.C_47540058;
import net.minecraft.unmapped.C_61837504;
import net.minecraft.unmapped.C_64041439;
import net.minecraft.unmapped.C_81592558;
import net.minecraft.unmapped.C_82690114;
import net.minecraft.unmapped.C_89604096;
import net.minecraft.unmapped.C_89914243;
import net.minecraft.unmapped.C_97987537;

import org.melmevik.polydium.client.ParticleCollisions;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(C_47540058.class)
public abstract class ParticleMixin extends C_42232651 {
    /**
     * Mixin never runs this constructor; it only satisfies C_42232651's constructor so the class
     * compiles.
     */
    private ParticleMixin(C_64041439 world) { super(world); }

    /**
     * One memo per particle, passed to every collect call this particle makes.
     */
    @Unique
    private final ParticleCollisions.Memo polydium$memo = new ParticleCollisions.Memo();

    @Override
    public void m_15512507(double movX, double movY, double movZ) {
        if (this.f_95719371 || this.f_94306729.m_59003592() == C_61837504.f_04417246) { super.m_15512507(movX, movY, movZ); return; }

        // The flag is consumed once. Example: motion (1, 1, 1) becomes (0.25, 0.05, 0.25), and the
        // three velocity fields are zeroed.
        if (this.f_75651799) {
            this.f_75651799 = false;
            movX *= 0.25;
            movY *= 0.05;
            movZ *= 0.25;
            this.f_24826402 = 0.0;
            this.f_35148123 = 0.0;
            this.f_21201587 = 0.0;
        }

        // The requested values are kept so clipping can be detected later by comparing them with
        // the final motion.
        double requestedX = movX;
        double requestedY = movY;
        double requestedZ = movZ;
        C_82690114 bb = this.m_41837471();

        // Boxes are gathered over the current box stretched by the full motion, so every obstacle
        // on the path is included.
        List<C_82690114> boxes = ParticleCollisions.collect(this.f_94306729, this, bb.m_92810883(movX, movY, movZ), this.polydium$memo);
        if (boxes == null) { // no boxes collected: move the full distance
            bb = bb.m_64578311(movX, movY, movZ);
        } else {
            // Y is resolved first, and X and Z are tested against the box already shifted along
            // earlier axes. Changing this order changes which box blocks a diagonal move.
            for (C_82690114 box : boxes) movY = box.m_08070438(bb, movY);
            bb = bb.m_64578311(0.0, movY, 0.0);
            for (C_82690114 box : boxes) movX = box.m_02398608(bb, movX);
            bb = bb.m_64578311(movX, 0.0, 0.0);
            for (C_82690114 box : boxes) movZ = box.m_03668526(bb, movZ);
            bb = bb.m_64578311(0.0, 0.0, movZ);
        }

        this.m_19555511(bb);
        // X and Z come from the box centre, Y from its f_80314167 field.
        this.f_78826675 = (bb.f_87518512 + bb.f_89130367) / 2.0;
        this.f_31030949 = bb.f_80314167;
        this.f_97691941 = (bb.f_85940458 + bb.f_24562106) / 2.0;
        this.f_76585361 = requestedX != movX || requestedZ != movZ;
        this.f_09676126 = requestedY != movY;
        // Example: requested Y -0.5 clipped to -0.2 sets both Y flags; a clipped upward move sets
        // f_09676126 but leaves f_47825615 false.
        this.f_47825615 = this.f_09676126 && requestedY < 0.0;
        this.f_86800074 = this.f_76585361 || this.f_09676126;

        // Only clipped horizontal axes lose velocity; Y velocity is left alone here.
        if (requestedX != movX) this.f_24826402 = 0.0;
        if (requestedZ != movZ) this.f_21201587 = 0.0;

        if (requestedY != movY) {
            // Samples the cell at the new position with Y lowered by 0.2.
            C_32594356 pos = new C_32594356(C_45510667.m_80489169(this.f_78826675), C_45510667.m_80489169(this.f_31030949 - 0.2F), C_45510667.m_80489169(this.f_97691941));
            C_81592558 block = this.f_94306729.m_77852500(pos).m_41958956();
            if (block.m_80029306() == C_89604096.f_74758574) {
                C_81592558 below = this.f_94306729.m_77852500(pos.m_23145905()).m_41958956();
                // The block below replaces the sampled one only when the sampled one matches
                // C_89604096.f_74758574 and the one below is one of these three classes.
                if (below instanceof C_89914243 || below instanceof C_97987537 || below instanceof C_19120995) block = below;
            }
            block.m_01409158(this.f_94306729, this);
        }

        // Runs last, after position and flags are final.
        this.m_33702178();
    }
}
