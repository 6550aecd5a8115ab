/*
 * Tracks whether GUI items are being drawn inside a begin/end preparation pass, and derives a
 * per-item stamp from bake reasons and the texture tick. A slot redraws only when its stored stamp
 * changes, so a baked item whose stamp is unchanged is skipped. end also clears GuiItemGlint's
 * per-pass state.
 */
package org.melmevik.polydium.client.perf;

import net.minecraft.class_10444;
import net.minecraft.class_1058;
import net.minecraft.class_11540;

import org.melmevik.polydium.client.PolydiumToggles;
import org.melmevik.polydium.mixin.PolydiumMixinPlugin;

public final class GuiItemBake {

    private static final boolean GLINT_MIXINS = !PolydiumMixinPlugin.isDisabled("GuiItemGlint");

    public static final int SPRITE = 1;
    public static final int GLINT = 2;

    public static long textureTick;
    private static boolean preparing;

    private GuiItemBake() {}

    public static void begin() {
        preparing = true;
    }

    public static void end() {
        preparing = false;
        GuiItemGlint.clear();
    }

    public static boolean glint(final class_10444.class_10445 type) {
        return GLINT_MIXINS && PolydiumToggles.guiItemGlint && type == class_10444.class_10445.field_55342;
    }

    public static boolean animated(final class_10444 state) {
        // Outside preparation every item counts as animated; inside it, only items reporting
        // method_72174, or items that are not class_11540, do.
        return !preparing || state.method_72174() || !(state instanceof class_11540);
    }

    public static boolean glintOverlay(final class_10444 state) {
        return preparing && (((Access) state).polydium$baked() & GuiItemBake.GLINT) != 0 && !state.method_70948();
    }

    public static boolean redraw(final class_11540 item, final Object slot) {
        if (slot instanceof Slot stamped) {
            long stamp = GuiItemBake.stamp(item);
            // Unbaked items reset the slot to 0, so the next nonzero stamp always reads as a
            // change.
            if (stamp == 0L) {
                stamped.polydium$setStamp(0L);
                return false;
            }
            if (stamped.polydium$stamp() == stamp) return false;
            stamped.polydium$setStamp(stamp);
            return true;
        }
        return false;
    }

    public static Object stampNewSlot(final Object slot, final class_11540 item) {
        if (slot instanceof Slot stamped) stamped.polydium$setStamp(GuiItemBake.stamp(item));
        return slot;
    }

    // Texture tick in the upper bits, bake reasons in the low two bits; 0 means not baked.
    private static long stamp(final class_11540 item) {
        if (!preparing || !(item instanceof Access access)) return 0L;
        int reasons = access.polydium$baked();
        if (reasons == 0 || item.method_70948()) return 0L;
        long time = (reasons & GuiItemBake.SPRITE) != 0 ? GuiItemBake.textureTick : 0L;
        // Example: textureTick 5 with both reasons (3) gives 5 << 2 | 3 = 23; a glint-only item
        // gives 2 at every tick, so texture ticks never change its stamp.
        return time << 2 | reasons;
    }

    public interface Access {
        void polydium$bake(int reasons);

        int polydium$baked();

        void polydium$setGlintSprite(class_1058 sprite);

        class_1058 polydium$glintSprite();
    }

    public interface Slot {
        long polydium$stamp();

        void polydium$setStamp(long stamp);
    }
}
