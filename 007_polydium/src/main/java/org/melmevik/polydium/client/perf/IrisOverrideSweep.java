/*
 * Cleans Iris's override map in two steps. destroying() gathers the shader programs of each Iris
 * pipeline as it is torn down, and baseClosed() flags that a base pipeline went away. The next
 * tick() then drops programs still owned by a live Iris pipeline and calls sweep(). sweep()
 * removes entries under closed bases or keyed by the remaining programs, and closes the vertex
 * arrays of the pipelines it removed. All direct Iris access sits in Api, and any throwable turns
 * the whole mechanism off.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.backend.opengl.GlProgram;
import com.mojang.renderpearl.backend.opengl.GlRenderPipeline;
import com.mojang.renderpearl.frontend.FrontendRenderPipeline;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.PipelineManager;
import net.irisshaders.iris.pipeline.programs.ShaderKey;
import net.irisshaders.iris.pipeline.programs.ShaderMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes stale entries from {@code RenderSystem.iris$overrides}: those under
 * a closed base pipeline, and those keyed by programs of destroyed Iris
 * pipelines that no live Iris pipeline still owns. The removed override
 * pipelines get their vertex arrays closed. Any failure disables the sweep.
 */
public final class IrisOverrideSweep {
    private static final Logger LOGGER = LoggerFactory.getLogger("polydium/perf");

    /** Programs from destroyed Iris pipelines. */
    private static final Set<Object> DESTROYED = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Never cleared once set.
     */
    private static boolean disabled;
    /**
     * Set by baseClosed() and reset after every sweep attempt.
     */
    private static boolean baseClosed;

    private IrisOverrideSweep() {
    }

    /** Records the programs of a pipeline that is being destroyed, if it is an Iris pipeline. */
    public static void destroying(Object pipeline) {
        if (disabled) {
            return;
        }
        try {
            Api.collectPrograms(pipeline, DESTROYED);
        } catch (Throwable t) {
            disable(t);
        }
    }

    /** Marks that a base pipeline was closed, so the next tick sweeps. */
    public static void baseClosed() {
        // Once disabled, this stays false, so no later tick sweeps because of a closed base.
        baseClosed = !disabled;
    }

    public static void tick() {
        // Nothing was destroyed or closed since the last tick, so the reflective lookup is
        // skipped.
        if (!baseClosed && DESTROYED.isEmpty()) {
            return;
        }
        try {
            if (!DESTROYED.isEmpty()) {
                // Runs first so that programs a live pipeline still uses are not swept with the
                // destroyed ones.
                Api.removeLivePrograms(DESTROYED);
            }
            sweep(overrides(), DESTROYED, IrisOverrideSweep::closeVertexArray);
        } catch (Throwable t) {
            disable(t);
        } finally {
            // Cleared even after a failure, so one bad sweep does not leave the same programs
            // queued.
            DESTROYED.clear();
            baseClosed = false;
        }
    }

    @SuppressWarnings("unchecked")
    static void sweep(Map<?, ?> overrides, Set<Object> destroyedPrograms, Consumer<Object> closeVertexArray) {
        Iterator<? extends Map.Entry<?, ?>> bases = overrides.entrySet().iterator();
        while (bases.hasNext()) {
            Map.Entry<?, ?> base = bases.next();
            boolean stale = ((CompiledRenderPipeline) base.getKey()).isClosed();
            Map<?, ?> byProgram = (Map<?, ?>) base.getValue();
            Iterator<? extends Map.Entry<?, ?>> entries = byProgram.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<?, ?> entry = entries.next();
                if (!stale && !destroyedPrograms.contains(entry.getKey())) {
                    continue;
                }
                List<?> pipelines;
                try {
                    // The pipelines are copied before the entry is removed, so closing works on a
                    // snapshot. If reading fails, the entry stays in the map.
                    pipelines = new ArrayList<Object>(((Map<Object, Object>) entry.getValue()).values());
                    entries.remove();
                } catch (RuntimeException e) {
                    LOGGER.warn("Failed to read a stale Iris override", e);
                    continue;
                }
                for (Object pipeline : pipelines) {
                    // Each close is attempted on its own, so one failure does not stop the rest.
                    try {
                        closeVertexArray.accept(pipeline);
                    } catch (RuntimeException e) {
                        LOGGER.warn("Failed to close a stale Iris override", e);
                    }
                }
            }
            if (byProgram.isEmpty()) {
                bases.remove();
            }
        }
    }

    private static void closeVertexArray(Object pipeline) {
        ((GlRenderPipeline) (Object) ((FrontendRenderPipeline) pipeline).backendRenderPipeline()).vertexArray().close();
    }

    /** Finds Iris's static override map on {@link RenderSystem} by field name. */
    @SuppressWarnings("unchecked")
    private static Map<?, ?> overrides() throws IllegalAccessException, NoSuchFieldException {
        // Takes the first static Map field whose name contains the marker, so a prefixed or
        // decorated field name still matches.
        for (Field field : RenderSystem.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())
                    && field.getName().contains("iris$overrides")
                    && Map.class.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                return (Map<?, ?>) field.get(null);
            }
        }
        throw new NoSuchFieldException("iris$overrides");
    }

    /**
     * Only the throwable's string is logged, not its stack trace.
     */
    private static void disable(Throwable cause) {
        disabled = true;
        LOGGER.info("Iris override sweep disabled: {}", cause.toString());
    }

    /** Holds every direct Iris call. */
    private static final class Api {
        static void collectPrograms(Object pipeline, Set<Object> into) {
            // Non-Iris pipelines, and null, add nothing.
            if (!(pipeline instanceof IrisRenderingPipeline iris)) {
                return;
            }
            ShaderMap shaders = iris.getShaderMap();
            for (ShaderKey key : ShaderKey.values()) {
                // Keys without a program are skipped, so the set never holds null.
                GlProgram program = shaders.getShader(key);
                if (program != null) {
                    into.add(program);
                }
            }
        }

        /** Drops programs still owned by the current or a per-dimension Iris pipeline. */
        @SuppressWarnings("unchecked")
        static void removeLivePrograms(Set<Object> programs) throws IllegalAccessException, NoSuchFieldException {
            Set<Object> live = Collections.newSetFromMap(new IdentityHashMap<>());
            PipelineManager manager = Iris.getPipelineManager();
            // The current pipeline may be null. collectPrograms ignores null, so only the
            // per-dimension ones count then.
            collectPrograms(manager.getPipelineNullable(), live);
            // Read reflectively by field name.
            Field pipelines = PipelineManager.class.getDeclaredField("pipelinesPerDimension");
            pipelines.setAccessible(true);
            for (Object pipeline : ((Map<?, ?>) pipelines.get(manager)).values()) {
                collectPrograms(pipeline, live);
            }
            // The set is identity-based, so only the very same program objects are dropped.
            programs.removeAll(live);
        }
    }
}
