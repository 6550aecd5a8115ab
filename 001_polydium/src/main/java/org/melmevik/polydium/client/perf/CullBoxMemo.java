/*
 * Declares a hook that takes a box and an x, y, z offset and returns a box.
 */
package org.melmevik.polydium.client.perf;

import net.minecraft.class_238;

public interface CullBoxMemo {
    class_238 polydium$moveCullBox(class_238 result, double dx, double dy, double dz);
}
