/*
 * Caches item bounds boxes so they need not be recomputed. Entries are keyed by the identity of
 * the extents supplier, the identity of the item transform, the hand flag and the exact bits of
 * the 4x4 local matrix. find fills the shared PROBE key and looks it up; store builds a fresh key
 * and inserts it, clearing the whole map when it is full. isPlainLayer separately tells whether a
 * layer has no extra Fabric or Sodium mesh geometry. All state is static and unsynchronized.
 */
package org.melmevik.polydium.client.perf;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.renderer.v1.mesh.MutableMesh;
import net.fabricmc.fabric.api.renderer.v1.render.FabricLayerRenderState;
import net.fabricmc.fabric.impl.client.indigo.renderer.accessor.AccessLayerRenderState;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_10444;
import net.minecraft.class_238;
import net.minecraft.class_804;

import org.joml.Matrix4f;
import org.joml.Vector3fc;

public final class ItemBoundsCache {

    /**
     * store checks this before inserting, so the 4097th distinct key clears the map and leaves
     * only that new entry.
     */
    private static final int MAX_ENTRIES = 4096;

    private static final Map<Key, class_238> BOUNDS = new HashMap<>();
    // lookup-only instance, mutated in place to keep hits allocation-free
    private static final Key PROBE = new Key();

    /**
     * Once set by a LinkageError, isPlainLayer returns false on every later call without touching
     * the renderer accessors again.
     */
    private static boolean fabricBroken;
    /**
     * Checked once at class load; the && short-circuit means the Sodium accessor type is only
     * tested when Sodium is loaded.
     */
    private static final boolean SODIUM = FabricLoader.getInstance().isModLoaded("sodium");

    private ItemBoundsCache() {
    }

    // true when the layer holds no Fabric/Sodium mesh geometry, so its bounds can be cached
    public static boolean isPlainLayer(class_10444.class_10446 layer) {
        if (fabricBroken) {
            return false;
        }
        try {
            final Object mesh;
            if (layer instanceof AccessLayerRenderState indigo) {
                mesh = indigo.fabric_getMutableMesh();
            } else if (SODIUM && layer instanceof net.caffeinemc.mods.sodium.client.render.frapi.render.AccessLayerRenderState sodium) {
                mesh = sodium.fabric_getMutableMesh();
            } else {
                // other Fabric layer states may hold extra geometry and are never cached
                return !((Object) layer instanceof FabricLayerRenderState);
            }
            // A null mesh or one with zero quads adds nothing beyond the vanilla quads.
            return mesh == null || ((MutableMesh) mesh).size() == 0;
        } catch (LinkageError e) {
            // the Fabric renderer accessors failed to link; disable the check for good
            fabricBroken = true;
            return false;
        }
    }

    public static class_238 find(Supplier<Vector3fc[]> extents, class_804 itemTransform, boolean leftHand, Matrix4f localTransform) {
        // PROBE's fields are overwritten on each call, which is why store never puts PROBE itself
        // into the map.
        PROBE.set(extents, itemTransform, leftHand, localTransform);
        return BOUNDS.get(PROBE);
    }

    public static void store(class_238 bounds, Supplier<Vector3fc[]> extents, class_804 itemTransform, boolean leftHand, Matrix4f localTransform) {
        // once full, the whole cache is cleared
        if (BOUNDS.size() >= MAX_ENTRIES) {
            BOUNDS.clear();
        }
        Key key = new Key();
        key.set(extents, itemTransform, leftHand, localTransform);
        BOUNDS.put(key, bounds);
    }

    private static final class Key {

        private final float[] transform = new float[16];
        private Supplier<Vector3fc[]> extents;
        private class_804 itemTransform;
        private boolean leftHand;
        private int hash;

        private void set(Supplier<Vector3fc[]> extents, class_804 itemTransform, boolean leftHand, Matrix4f localTransform) {
            this.extents = extents;
            this.itemTransform = itemTransform;
            this.leftHand = leftHand;
            localTransform.get(this.transform);
            // Identity hashes match the == checks in equals, so two distinct suppliers with the
            // same contents are different keys.
            int hash = System.identityHashCode(extents);
            hash = 31 * hash + System.identityHashCode(itemTransform);
            hash = 31 * hash + Boolean.hashCode(leftHand);
            for (float value : this.transform) {
                // Raw bits make 0.0f and -0.0f distinct keys, and a NaN matches only the identical
                // bit pattern, keeping hashCode consistent with equals.
                hash = 31 * hash + Float.floatToRawIntBits(value);
            }
            this.hash = hash;
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof Key that && this.extents == that.extents && this.itemTransform == that.itemTransform && this.leftHand == that.leftHand) {
                for (int i = 0; i < 16; i++) {
                    if (Float.floatToRawIntBits(this.transform[i]) != Float.floatToRawIntBits(that.transform[i])) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return this.hash;
        }
    }
}
