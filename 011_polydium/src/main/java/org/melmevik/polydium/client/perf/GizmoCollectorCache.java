package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_12176;

// On the render thread the collector is kept in a static field; other threads read the
// ThreadLocal they are given.
public final class GizmoCollectorCache {
    private static class_12176 renderCollector;

    private GizmoCollectorCache() {
    }

    public static Object get(ThreadLocal<?> collector) {
        return RenderSystem.isOnRenderThread() ? renderCollector : collector.get();
    }

    public static void set(Object value) {
        if (RenderSystem.isOnRenderThread()) {
            renderCollector = (class_12176) value;
        }
    }
}
