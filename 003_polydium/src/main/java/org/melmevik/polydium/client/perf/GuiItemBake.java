/*
 * Decides when a cached GUI item slot must be redrawn, bracketed by begin() and end() around a
 * preparation pass. While preparing is set, animated() lets tracking render states be cached, and
 * stamp() combines the baked reason bits with textureTick. refresh() then turns a READY slot STALE
 * once that stamp changes. end() also clears GuiItemGlint's pending overlay and cached matrix.
 * Render states and slots are cast to Access and Slot, so they must implement those interfaces.
 */
package org.melmevik.polydium.client.perf;

import net.minecraft.client.gui.render.DynamicAtlasAllocator;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.item.TrackingItemStackRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.melmevik.polydium.client.PolydiumToggles;
import org.melmevik.polydium.mixin.PolydiumMixinPlugin;

public final class GuiItemBake {

    /**
     * Reason bits stored through Access.polydium$bake. stamp() keeps them in its two lowest bits.
     */
    public static final int SPRITE = 1;
    public static final int GLINT = 1 << 1;

    /**
     * Public and written from outside. Because stamp() shifts it into a slot's stamp, each change
     * makes every sprite-baked slot differ from what it was drawn with.
     */
    public static long textureTick;

    // Class-load status cache
    private static final boolean GLINT_MIXINS = !PolydiumMixinPlugin.isDisabled("GuiItemGlint");
    private static boolean preparing;

    private GuiItemBake() {}

    public static void begin() {
        preparing = true;
    }

    public static void end() {
        preparing = false;
        GuiItemGlint.clear();
    }

    // Glint caching needs its mixins loaded and the toggle on, and only covers standard foil.
    public static boolean glint(ItemStackRenderState.FoilType foil) {
        return GLINT_MIXINS && PolydiumToggles.guiItemGlint && foil == ItemStackRenderState.FoilType.STANDARD;
    }

    /**
     * Returns true outside a begin/end pass, for oversized items, and for any state that is not a
     * TrackingItemStackRenderState.
     */
    public static boolean animated(ItemStackRenderState state) {
        return !preparing
                || state.isOversizedInGui()
                || !(state instanceof TrackingItemStackRenderState);
    }

    // Marks a ready slot stale when the item's stamp changed since it was last drawn.
    public static DynamicAtlasAllocator.SlotState refresh(
            DynamicAtlasAllocator.SlotState state,
            DynamicAtlasAllocator.Slot slot,
            TrackingItemStackRenderState item
    ) {
        long stamp = stamp(item);
        Slot s = (Slot) slot;
        // A zero stamp means the item isn't baked now. The stored stamp is reset so a later bake
        // can't match an old value, and the state passes through unchanged.
        if (stamp == 0L) {
            s.polydium$setStamp(0L);
            return state;
        }
        boolean ready = state == DynamicAtlasAllocator.SlotState.READY;
        // Only a READY slot can turn STALE. For any other state the new stamp is just recorded, so
        // the next READY check compares against it.
        if (ready && s.polydium$stamp() == stamp) return state;
        s.polydium$setStamp(stamp);
        return ready ? DynamicAtlasAllocator.SlotState.STALE : state;
    }

    public static boolean glintOverlay(ItemStackRenderState state) {
        // True only during a pass, for an item baked with GLINT whose state is not animated.
        return preparing && (((Access) state).polydium$baked() & GLINT) != 0 && !state.isAnimated();
    }

    // The texture tick (only when a sprite animation was baked) above the two
    // reason bits; 0 when the item is not baked.
    private static long stamp(TrackingItemStackRenderState item) {
        if (!preparing || !(item instanceof Access access)) return 0L;
        int reasons = access.polydium$baked();
        // Animated items get 0 and are never stamped, so refresh() never marks them stale by
        // stamp.
        if (reasons == 0 || item.isAnimated()) return 0L;
        // With textureTick 5, SPRITE|GLINT (3) gives (5 << 2) | 3 = 23. GLINT alone gives 2
        // whatever the tick, so glint-only slots stay READY as the tick advances.
        long time = (reasons & SPRITE) != 0 ? textureTick : 0L;
        return (time << 2) | reasons;
    }

    public interface Access {
        // Bit set of SPRITE and GLINT.
        void polydium$bake(int reasons);

        int polydium$baked();

        // The sprite the glint overlay is drawn over.
        void polydium$setGlintSprite(TextureAtlasSprite sprite);

        TextureAtlasSprite polydium$glintSprite();
    }

    public interface Slot {
        long polydium$stamp();

        void polydium$setStamp(long stamp);
    }
}
