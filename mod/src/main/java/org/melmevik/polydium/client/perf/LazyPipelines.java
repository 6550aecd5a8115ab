package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.pipeline.PipelineCache;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

import org.melmevik.polydium.mixin.client.perf.PipelineCacheAccessor;
import org.melmevik.polydium.mixin.client.perf.RenderSystemPipelineCacheAccessor;

/**
 * The pipelines the game compiled lazily, on first use, since the last shader reload. A reload drops
 * them with the rest of the pipeline cache; remembering them as the reload starts lets it compile
 * them again up front, so their first draw after the reload does not stall on a compile.
 */
public final class LazyPipelines {
    private static List<RenderPipeline> remembered = List.of();

    private LazyPipelines() {
    }

    /** Remembers every pipeline in the current pipeline cache, if there is one. */
    public static void remember() {
        PipelineCache cache = RenderSystemPipelineCacheAccessor.polydium$currentPipelineCache();
        if (cache == null) return;
        remembered = List.copyOf(((PipelineCacheAccessor) (Object) cache).polydium$cache().keySet());
    }

    /** The remembered pipelines that are not in {@code pipelines}, after {@code pipelines}. */
    public static List<RenderPipeline> withRemembered(List<RenderPipeline> pipelines) {
        List<RenderPipeline> all = new ArrayList<>(pipelines);
        for (RenderPipeline pipeline : remembered) {
            if (!pipelines.contains(pipeline)) all.add(pipeline);
        }
        return all;
    }
}
