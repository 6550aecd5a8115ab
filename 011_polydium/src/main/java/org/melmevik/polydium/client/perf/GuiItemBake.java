package org.melmevik.polydium.client.perf;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.ArrayList;

import net.minecraft.class_10444;
import net.minecraft.class_11540;

// Tracks, per GUI item, the animation state it was last drawn with, so items whose
// animated sprite frame and glint step have not moved are not drawn again.
public final class GuiItemBake {

    // reason bit: the item uses an animated sprite
    public static final int SPRITE = 1;
    // reason bit: the item has an enchant glint
    public static final int FOIL = 2;
    // glint clock step in ms; 0 or less keeps the glint from causing redraws
    public static final int GLINT_INTERVAL = Integer.getInteger("polydium.guiGlintInterval", 0);
    // clock of animated textures; a change makes SPRITE items due again
    public static long textureTick;

    // interface side of the per-entry bake tags; the impls hold the matching fields
    public interface Access {
        void polydium$bake(int flags);

        int polydium$baked();
    }

    // stamps collected during a pass are applied only at commit; past LIMIT entries the
    // whole map is cleared to bound its growth
    public static final class Stamps {
        private static final int LIMIT = 4096;

        private final Object2LongOpenHashMap<Object> drawn = new Object2LongOpenHashMap<>();
        private final ArrayList<Object> dueKeys = new ArrayList<>();
        private final LongArrayList dueStamps = new LongArrayList();

        public Stamps() {
            this.drawn.defaultReturnValue(Long.MIN_VALUE);
        }

        // true when the key's last committed stamp differs - the caller must redraw
        public boolean due(Object key, long stamp) {
            if (this.drawn.getLong(key) == stamp) {
                return false;
            }
            this.dueKeys.add(key);
            this.dueStamps.add(stamp);
            return true;
        }

        public void commit() {
            if (this.drawn.size() > LIMIT) {
                this.drawn.clear();
            }
            for (int i = 0; i < this.dueKeys.size(); i++) {
                this.drawn.put(this.dueKeys.get(i), this.dueStamps.getLong(i));
            }
            this.dueKeys.clear();
            this.dueStamps.clear();
        }
    }

    private static final Stamps STAMPS = new Stamps();
    private static boolean preparing;
    private static long glintStep;

    private GuiItemBake() {
    }

    public static void begin() {
        preparing = true;
        glintStep = GLINT_INTERVAL > 0 ? System.currentTimeMillis() / (long) GLINT_INTERVAL : 0L;
    }

    public static void end() {
        preparing = false;
        STAMPS.commit();
    }

    // false = the item's drawn image is still current and can be skipped
    public static boolean animated(class_10444 state, int flags) {
        if (!preparing || state.method_72174() || !((Object) state instanceof class_11540 item)) {
            return true;
        }
        return STAMPS.due(item.method_72239(), stamp(flags));
    }

    private static long stamp(int flags) {
        // multiplier keeps the two clocks from cancelling each other out
        return (((flags & SPRITE) != 0 ? textureTick : 0L) * 1000003L)
                + ((flags & FOIL) != 0 ? glintStep : 0L);
    }
}
