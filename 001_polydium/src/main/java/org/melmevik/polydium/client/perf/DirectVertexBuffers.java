/*
 * Lets a quad writer reserve several vertices in a class_287 builder at once and fill them through
 * a raw pointer, while the builder's counters stay as if each vertex had been added one at a time.
 * reserve is the only entry point. It checks the writer's exact class, then a one-time mixin scan
 * cached in state, then the format and stride, and it returns 0 as soon as any check fails. The
 * scan walks every mixin-merged method of class_287, requires at least one from Sodium, and gives
 * up at the first merge that harmless cannot vouch for.
 */
package org.melmevik.polydium.client.perf;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.class_287;
import net.minecraft.class_293;

import org.melmevik.polydium.mixin.client.perf.ParticleBufferBuilderAccessor;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.transformer.ClassInfo;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

/**
 * Decides whether quads may skip {@code BufferBuilder.addVertex} and write straight into the
 * builder's memory. Refused when the vertex format of the writer disagrees with the format the
 * caller writes, and refused entirely when a mod other than Sodium, Iris' vertex mixins or a
 * known harmless one merges into {@code BufferBuilder}.
 */
public final class DirectVertexBuffers {
    private static final String SODIUM_MIXINS = "net.caffeinemc.mods.sodium.";
    private static final String OWN_MIXINS = "org.melmevik.polydium.";
    private static final String IRIS_MIXINS = "net.irisshaders.iris.mixin.vertices.";
    /** Mixins that are accepted by name. */
    private static final Set<String> HARMLESS_MIXINS = Set.of(
            "xaeroplus.mixin.client.mc.MixinBufferBuilder",
            "net.diebuddies.mixins.iris.MixinBufferBuilder",
            "fi.dy.masa.litematica.mixin.render.MixinBufferBuilder"
    );
    // A handler name of the form <name>$<prefix><hash>$<method>.
    private static final Pattern HANDLER = Pattern.compile("^\\w+\\$[a-z]{3}\\w{3}\\$.*");
    /** 0 = not yet scanned, 1 = proven safe, -1 = some other mod rewrites BufferBuilder. */
    private static int state;

    private DirectVertexBuffers() {}

    /**
     * Reserves {@code vertices} worth of space and returns the native pointer, or 0 when the
     * caller must use {@code addVertex}. Always 0 for anything but a {@code BufferBuilder}.
     */
    public static long reserve(Object writer, class_293 format, int stride, int vertices) {
        // The class comparison is exact, so subclasses of class_287 are refused too, and the scan
        // only runs once this check passes.
        if (writer.getClass() != class_287.class || !supported()) return 0L;
        // After this cast the format is compared by reference, not with equals.
        ParticleBufferBuilderAccessor buffer = (ParticleBufferBuilderAccessor) writer;
        // The caller's format and stride must match what the builder is currently writing.
        if (buffer.polydium$format() != format || buffer.polydium$vertexSize() != stride) return 0L;

        // The vertex pointer is left on the last reserved vertex.
        int length = vertices * stride;
        // Example: 4 vertices at stride 28 reserve 112 bytes, and the returned pointer is the
        // start of the first one.
        long pointer = buffer.polydium$buffer().method_60808(length);
        buffer.polydium$setVertices(buffer.polydium$vertices() + vertices);
        // With the same numbers the vertex pointer becomes pointer + 84, the start of the fourth
        // and last reserved vertex.
        buffer.polydium$setVertexPointer(pointer + length - stride);
        // Reset to 0 so that no element of the reserved vertices counts as still pending.
        buffer.polydium$setElementsToFill(0);
        return pointer;
    }

    /** The format of the writer, or null when it is not a {@code BufferBuilder}. */
    public static class_293 formatOf(Object writer) {
        // Uses the same accessor cast as reserve but accepts subclasses, because it tests with
        // instanceof rather than the exact class.
        return writer instanceof class_287 b ? ((ParticleBufferBuilderAccessor) b).polydium$format() : null;
    }

    /** Whether the handler of a mixin is accepted as not changing the output of the method it merges into. */
    public static boolean harmless(String mixin, Method method) {
        // The tests run in this order and short-circuit; only addsOnly looks at the handler
        // method, and all the others look at the mixin class name.
        return mixin.startsWith(OWN_MIXINS)
                || HARMLESS_MIXINS.contains(mixin)
                || addsOnly(method.getName())
                // An interface mixin only adds accessors.
                || accessorOnly(mixin)
                || mixin.startsWith(IRIS_MIXINS);
    }

    /** Whether the method name contains a {@code $} but does not have the shape of a handler. */
    public static boolean addsOnly(String name) {
        // indexOf > 0 rejects names without a $ and names that start with one. Example:
        // handler$abc123$render has the handler shape and is rejected, while polydium$format
        // passes because "format" is not followed by a second $.
        return name.indexOf('$') > 0 && !HANDLER.matcher(name).matches();
    }

    private static boolean accessorOnly(String mixin) {
        try {
            // A class that cannot be resolved, whether it throws or comes back null, never counts
            // as interface-only.
            ClassInfo info = ClassInfo.forName(mixin);
            return info != null && info.isInterface();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean supported() {
        // The first call runs scan and caches 1 or -1, and later calls only read state, so the
        // result is never recomputed.
        if (state == 0) state = scan() ? 1 : -1;
        return state > 0;
    }

    private static boolean scan() {
        boolean sodium = false;
        try {
            // Only methods declared by class_287 itself are examined; a mixin-merged method
            // carries MixinMerged naming its mixin.
            for (Method method : class_287.class.getDeclaredMethods()) {
                MixinMerged merged = method.getAnnotation(MixinMerged.class);
                if (merged == null) continue;
                String mixin = merged.mixin();
                if (mixin.startsWith(SODIUM_MIXINS)) {
                    // Finding Sodium does not end the loop, so every other merged method is still
                    // checked.
                    sodium = true;
                } else if (!harmless(mixin, method)) {
                    LoggerFactory.getLogger("polydium/perf").info("Direct vertex writes disabled: BufferBuilder is modified by {}", mixin);
                    // A single unrecognised mixin disables direct writes for as long as the cached
                    // state lasts.
                    return false;
                }
            }
            // Without any Sodium-merged method the answer is false, even when no other mixin
            // merges in.
            return sodium;
        } catch (Throwable ignored) {
            // Reflection or annotation errors also count as unsupported and are cached like any
            // other result.
            return false;
        }
    }
}
