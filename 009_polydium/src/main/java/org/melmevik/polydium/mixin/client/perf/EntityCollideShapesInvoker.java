/*
 * Exposes class_1297's static method_20737 as a callable static method taking a movement, a box
 * and a list of shapes.
 */
package org.melmevik.polydium.mixin.client.perf;

import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_265;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_1297.class)
public interface EntityCollideShapesInvoker {
    @Invoker("method_20737")
    static class_243 polydium$collideWithShapes(class_243 movement, class_238 collisionBox, List<class_265> blockCollisions) {
        // Mixin replaces this body; the throw only runs if the invoker was not applied.
        throw new AssertionError();
    }
}
