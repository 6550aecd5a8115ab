package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.class_287;

import org.melmevik.polydium.mixin.client.perf.ParticleBufferBuilderAccessor;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.transformer.ClassInfo;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

/// Reserves vertex space directly in a vanilla `BufferBuilder` so callers can write into it.
///
/// Only enabled when Sodium modifies `BufferBuilder` and every other mixin merged into it is
/// recognised as harmless.
@SuppressWarnings("removal")
public final class DirectVertexBuffers {
    private static final String SODIUM_MIXINS = "net.caffeinemc.mods.sodium.";
    private static final String OWN_MIXINS = "org.melmevik.polydium.";
    private static final String IRIS_MIXINS = "net.irisshaders.iris.mixin.vertices.";

    /// Mixins into `BufferBuilder` that are accepted alongside direct writes.
    private static final Set<String> HARMLESS_MIXINS = Set.of(
            "xaeroplus.mixin.client.mc.MixinBufferBuilder",
            "net.diebuddies.mixins.iris.MixinBufferBuilder",
            "fi.dy.masa.litematica.mixin.render.MixinBufferBuilder"
    );

    /// Matches a mixin handler method name of the form `name$abc123$...`.
    private static final java.util.regex.Pattern HANDLER =
            java.util.regex.Pattern.compile("^\\w+\\$[a-z]{3}\\w{3}\\$.*");

    /// `0` unscanned, `1` supported, `-1` unsupported.
    private static int state;

    private DirectVertexBuffers() {
    }

    /// `0` means nothing was reserved and the caller keeps its normal path.
    public static long reserve(Object writer, VertexFormat format, int vertexSize, int count) {
        if (writer.getClass() != class_287.class || !supported()) return 0;
        var accessor = (ParticleBufferBuilderAccessor) writer;
        if (accessor.polydium$format() != format || accessor.polydium$vertexSize() != vertexSize) return 0;
        int bytes = count * vertexSize;
        long pointer = accessor.polydium$buffer().method_60808(bytes);
        accessor.polydium$setVertices(accessor.polydium$vertices() + count);
        accessor.polydium$setVertexPointer(pointer + bytes - vertexSize);
        accessor.polydium$setElementsToFill(0);
        return pointer;
    }

    public static VertexFormat formatOf(Object writer) {
        return writer instanceof class_287 ? ((ParticleBufferBuilderAccessor) writer).polydium$format() : null;
    }

    /// Whether a mixin merged into `BufferBuilder` can be ignored.
    public static boolean harmless(String mixin, Method method) {
        return mixin.startsWith(OWN_MIXINS)
                || HARMLESS_MIXINS.contains(mixin)
                || addsOnly(method.getName())
                || accessorOnly(mixin)
                || mixin.startsWith(IRIS_MIXINS);
    }

    /// Whether the mixin is an interface, i.e. an accessor.
    private static boolean accessorOnly(String mixin) {
        try {
            ClassInfo info = ClassInfo.forName(mixin);
            return info != null && info.isInterface();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /// Whether the method was added by a mixin rather than being an injector handler.
    public static boolean addsOnly(String name) {
        return name.indexOf('$') > 0 && !HANDLER.matcher(name).matches();
    }

    private static boolean supported() {
        if (state == 0) state = scan() ? 1 : -1;
        return state > 0;
    }

    /// Scans `BufferBuilder` methods to find the mixins that would modify them.
    /// Unknown modifier & not on harmless list = disable feature.
    private static boolean scan() {
        boolean sodium = false;
        try {
            for (var method : class_287.class.getDeclaredMethods()) {
                var merged = method.getAnnotation(MixinMerged.class);
                if (merged == null) continue;
                var mixin = merged.mixin();
                if (mixin.startsWith(SODIUM_MIXINS)) sodium = true;
                else if (!harmless(mixin, method)) {
                    LoggerFactory.getLogger("polydium/perf")
                            .info("Direct vertex writes disabled: BufferBuilder is modified by {}", mixin);
                    return false;
                }
            }
        } catch (Throwable ignored) {
            return false;
        }
        return sodium;
    }
}
