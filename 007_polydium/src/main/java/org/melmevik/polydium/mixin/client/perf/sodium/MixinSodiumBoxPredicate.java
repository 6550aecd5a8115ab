/*
 * Overwrites isBoxVisible so the render tree gets one section-empty predicate created with the
 * manager and reused on every call. A missing render tree makes every box count as visible.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.render.chunk.occlusion.SectionTree;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = RenderSectionManager.class, remap = false)
public abstract class MixinSodiumBoxPredicate {

    @Shadow
    private SectionTree renderTree;

    /**
     * Built once per manager in the field initializer; the lambda calls back into the manager's
     * own isSectionEmpty.
     */
    @Unique
    private final SectionTree.NotInTreePredicate polydium$isSectionEmpty = (x, y, z) -> isSectionEmpty(x, y, z);

    @Shadow
    private boolean isSectionEmpty(final int x, final int y, final int z) {
        // The shadow body is never run; mixin binds calls to the target's real method.
        throw new AssertionError();
    }

    /**
     * @reason Passes one cached section-empty predicate to the render tree
     */
    @Overwrite
    public boolean isBoxVisible(final double x1, final double y1, final double z1, final double x2, final double y2, final double z2) {
        return renderTree == null || renderTree.isBoxVisible(x1, y1, z1, x2, y2, z2, polydium$isSectionEmpty);
    }
}
