/*
 * Lets an implementing block entity keep its culling box together with the renderer epoch it was
 * stored under. Raising RENDERER_EPOCH makes every stored box read as null. FIXED_BOUNDS decides,
 * once per renderer class, whether a box may be kept at all.
 */
package org.melmevik.polydium.client.perf;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_238;
import net.minecraft.class_2586;

public interface BlockEntityCullBox {
    // a stored box is only valid under the epoch it was stored with
    AtomicInteger RENDERER_EPOCH = new AtomicInteger(1);

    /**
     * Whether the renderer's box can be memoized: true when the renderer has no
     * {@code getRenderBoundingBox} or inherits Entity Culling's default one, false when
     * it overrides it or the lookup fails to link.
     */
    static boolean fixedBounds(Class<?> rendererClass) {
        return FIXED_BOUNDS.get(rendererClass);
    }

    /**
     * ClassValue computes each class's answer once and keeps it attached to the class, so the
     * reflective lookup is not repeated on later calls.
     */
    ClassValue<Boolean> FIXED_BOUNDS = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            try {
                // getMethod also finds inherited public methods, so the declaring class shows
                // whether the renderer or any superclass overrides the default.
                return type.getMethod("getRenderBoundingBox", class_2586.class).getDeclaringClass().getName().equals("dev.tr7zw.entityculling.BlockEntityRenderFabricExtension");
            } catch (NoSuchMethodException noMethod) {
                return true;
            } catch (LinkageError ignored) {
                // A class that fails to link while its methods are resolved is treated as not
                // memoizable.
                return false;
            }
        }
    };

    class_238 polydium$storedCullBox();

    int polydium$cullBoxEpoch();

    void polydium$setCullBox(class_238 box, int epoch);

    /**
     * The cached box, valid exactly while {@code renderEpoch} matches the epoch it was stored
     * under; otherwise null.
     */
    default class_238 polydium$cullBox(int renderEpoch) {
        // The epochs are compared with ==, so any change of the epoch, not only an increase,
        // invalidates the stored box.
        return renderEpoch == polydium$cullBoxEpoch() ? polydium$storedCullBox() : null;
    }
}
