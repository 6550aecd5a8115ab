/*
 * Declares one callback for passing a class_1058 into an object ahead of time.
 */
package org.melmevik.polydium.client.perf;

import net.minecraft.class_1058;

public interface SpriteHandoff {
    void polydium$handSprite(class_1058 sprite);
}
