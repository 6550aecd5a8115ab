/*
 * Holds the Vulkan mod notice, a notice screen subclass whose title and message use the
 * polydium.vulkanModNotice keys, plus a per-tick entry point that takes the client.
 */
package org.melmevik.polydium.client;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_403;
import net.minecraft.class_5244;

/**
 * Notice about mods for the Vulkan renderer.
 */
public final class VulkanPrompt {
    private VulkanPrompt() {
    }

    private static boolean pending;

    public static void tick(class_310 mc) {
    }

    /**
     * Vanilla notice screen showing the Vulkan mod notice title and text.
     */
    public static final class Notice extends class_403 {
        public static final int MAX_WIDTH = 320;

        /**
         * Private, so only VulkanPrompt can create a notice; the callback is passed straight to
         * the superclass along with the fixed texts.
         */
        private Notice(Runnable callback) {
            super(callback, class_2561.method_43471("polydium.vulkanModNotice.title"), class_2561.method_43471("polydium.vulkanModNotice"), class_5244.field_44914, true);
        }
    }
}
