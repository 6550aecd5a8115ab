/*
 * Decides whether a sprite or a model may draw translucent pixels. Sprite answers come from the
 * Holder that the sprite's contents implement. Model answers come from scanning each face's quads
 * once, and the verdict is then kept in a weak map keyed by model.
 */
package org.melmevik.polydium.client.perf;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.renderer.v1.model.FabricBakedModel;
import net.minecraft.class_1058;
import net.minecraft.class_1087;
import net.minecraft.class_2350;
import net.minecraft.class_5819;
import net.minecraft.class_777;

/**
 * Answers whether sprites and baked models may carry translucent pixels; verdicts for models are
 * cached per model.
 */
public final class SpriteTransparency {

    /**
     * Weak keys let a model's verdict be dropped once nothing else references the model.
     */
    private static final Map<class_1087, Boolean> MODELS = new WeakHashMap<>();
    private static final class_5819 RANDOM = class_5819.method_43047();

    private SpriteTransparency() {
    }

    /** Implemented by a sprite's contents: whether it carries translucent source pixels. */
    public interface Holder {
        boolean polydium$hasTranslucent();
    }

    public static boolean hasTranslucent(class_1058 sprite) {
        // Casts the result of method_45851() to Holder; this throws ClassCastException if that
        // object does not implement it.
        return ((Holder) sprite.method_45851()).polydium$hasTranslucent();
    }

    /** Whether any quad of the model may be translucent; the verdict is cached per model. */
    public static boolean modelHasTranslucent(class_1087 model) {
        Boolean cached = MODELS.get(model);

        if (cached == null) {
            // Both true and false verdicts are stored, so each model is scanned only once while it
            // stays cached.
            MODELS.put(model, cached = scan(model));
        }

        return cached;
    }

    /**
     * Scans the quads of every face plus the unculled ones. Models that are not vanilla adapters,
     * and models without any quads, count as translucent.
     */
    private static boolean scan(class_1087 model) {
        // Assumes every class_1087 is a FabricBakedModel; non-adapter models count as translucent
        // without any scan.
        if (!((FabricBakedModel) model).isVanillaAdapter()) {
            return true;
        }

        boolean empty = true;

        // Values of i from 0 to 5 select the first six class_2350 constants, and i of 6 passes
        // null to ask for the quads not tied to a face.
        for (int i = 0; i <= 6; i++) {
            // Reseeded before each query so the quads returned never depend on earlier draws from
            // the shared random.
            RANDOM.method_43052(42L);

            for (class_777 quad : model.method_4707(null, i == 6 ? null : class_2350.values()[i], RANDOM)) {
                empty = false;

                // A single quad flagged by method_3360(), or whose method_35788() sprite is
                // translucent, settles the answer as true.
                if (quad.method_3360() || hasTranslucent(quad.method_35788())) {
                    return true;
                }
            }
        }

        // Reached only when no quad was translucent: true if no quads came back at all, otherwise
        // false.
        return empty;
    }
}
