/*
 * Lets the particle engine finish its async tick batch later, instead of joining it inside the
 * tick, and owns the worker pool those tasks run on. Calls must come in order: supplyAsync
 * launches and records tasks, then allOf either keeps the batch and returns an already completed
 * future or joins it normally. iterator then moves a kept batch into pending with its engine and
 * returns an empty iterator, and complete, called from frameStart, later hands the batch to the
 * engine's finisher. While a batch is pending, one extract call can be stored and replayed, and
 * fail switches the feature off after an error.
 */
package org.melmevik.polydium.client.perf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.client.Camera;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.PlayerCloudParticle;
import net.minecraft.client.particle.VibrationSignalParticle;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.ParticlesRenderState;
import net.minecraft.util.profiling.Profiler;
import net.minecraft.util.profiling.ProfilerFiller;

import org.lwjgl.system.JNI;
import org.lwjgl.system.Platform;
import org.lwjgl.system.macosx.DynamicLinkLoader;
import org.melmevik.polydium.client.PolydiumToggles;
import org.slf4j.LoggerFactory;

/**
 * Lets a particle tick's async batch be finished later instead of being joined inside the tick, and runs tick tasks on a
 * private worker pool.
 */
public final class ParticleTickOverlap {

    private ParticleTickOverlap() {}

    /** An engine that can finish a deferred tick batch. */
    public interface Finisher {

        void polydium$finishTick(CompletableFuture<?>[] futures);
    }

    /** A particle group that holds only vanilla particles. */
    public interface VanillaOnly {
        boolean polydium$vanillaOnly();
    }

    /** Named tick pool workers, raised to user-interactive QoS on macOS. */
    private static final class TickWorker extends ForkJoinWorkerThread {

        TickWorker(ForkJoinPool pool) {
            super(null, pool, true);
        }

        @Override
        protected void onStart() {
            super.onStart();
            // The pool index in the name is also the index that selects this worker's slot in
            // ParticleLightBatch.
            setName("Polydium Particle Tick " + getPoolIndex());
            userInteractiveQos();
        }
    }

    private static final int QOS_CLASS_USER_INTERACTIVE = 0x21;

    // Sets the calling thread's QoS class on macOS; failures are ignored.
    private static void userInteractiveQos() {
        // Other platforms do nothing; on macOS the function is looked up at run time.
        if (Platform.get() != Platform.MACOSX)
            return;
        try {
            long fn = DynamicLinkLoader.dlsym(-2L, "pthread_set_qos_class_self_np");
            // A zero address means the symbol was not found, and the call is skipped.
            if (fn != 0L)
                JNI.invokeI(QOS_CLASS_USER_INTERACTIVE, 0, fn);
        } catch (Throwable ignored) {}
    }

    /** The deferred batch and the engine that finishes it. */
    private static Finisher pending;
    /**
     * kept holds a batch between allOf and iterator; pendingFutures holds it from iterator until
     * complete.
     */
    private static CompletableFuture<?>[] kept;
    private static CompletableFuture<?>[] pendingFutures;
    /**
     * Set only by fail and never cleared in this class, so enabled stays false from then on.
     */
    private static boolean broken;

    /** A deferred particle extract, replayed by {@link #runDeferredExtract()}. */
    private static ParticleEngine extractEngine;
    private static ParticlesRenderState extractState;
    private static Frustum extractFrustum;
    private static Camera extractCamera;
    private static float extractPartialTick;

    /**
     * Null until the first supplyAsync; isTickPool and awaitWorkers then treat it as no pool.
     */
    private static ForkJoinPool pool;
    /** Futures launched on the tick pool since the last join. */
    private static final List<CompletableFuture<?>> launched = new ArrayList<>();

    /** Runs a task on the lazily created tick pool and records its future. */
    public static <U> CompletableFuture<U> supplyAsync(Supplier<U> task) {
        ForkJoinPool p = pool;
        if (p == null)
            pool = p = new ForkJoinPool(ForkJoinPool.getCommonPoolParallelism(), TickWorker::new, null, false);
        CompletableFuture<U> future = CompletableFuture.supplyAsync(task, p);
        launched.add(future);
        return future;
    }

    /** Waits for the tick pool if anything was launched since the last join. */
    public static void joinLaunched() {
        // An empty list, as left by allOf or awaitWorkers, means there is nothing to wait for.
        if (launched.isEmpty())
            return;
        awaitWorkers();
    }

    /**
     * Forgets the launched futures and waits until the tick pool is idle.
     */
    public static void awaitWorkers() {
        launched.clear();
        // Waiting for quiescence from a task inside the pool itself, joined from here.
        ForkJoinPool p = pool;
        if (p != null)
            CompletableFuture.runAsync(() -> p.awaitQuiescence(Long.MAX_VALUE, TimeUnit.NANOSECONDS), p).join();
    }

    /** Whether {@code p} is the tick pool. */
    public static boolean isTickPool(ForkJoinPool p) {
        // The null check keeps a null pool argument from matching before the tick pool exists.
        return p == pool && p != null;
    }

    public static boolean enabled() {
        return PolydiumToggles.particleTickOverlap && !broken;
    }

    /** Whether a deferred batch still awaits finishing. */
    public static boolean pending() {
        return pending != null;
    }

    /**
     * Keeps a non-empty batch unjoined when overlap is enabled and the engine can finish it; otherwise joins it as usual.
     */
    public static CompletableFuture<Void> allOf(CompletableFuture<?>[] futures, Object engine) {
        launched.clear();
        // The batch is kept only if it has futures, no earlier batch is still pending, overlap is
        // enabled and the engine implements Finisher; otherwise kept is cleared and the futures
        // are joined as usual.
        if (futures.length != 0 && pending == null && enabled() && engine instanceof Finisher) {
            kept = futures;
            // A join on this completed future returns at once.
            return CompletableFuture.completedFuture(null);
        }
        kept = null;
        return CompletableFuture.allOf(futures);
    }

    /**
     * Hands a kept batch to its engine for later finishing, popping one profiler section per future, and returns an empty
     * iterator in its place.
     */
    public static <T> Iterator<T> iterator(List<T> futures, Object engine) {
        // Defers only when the preceding allOf kept a batch; kept is then cleared, so the next
        // call iterates normally.
        CompletableFuture<?>[] deferred = kept;
        if (deferred == null)
            return futures.iterator();
        kept = null;
        pendingFutures = deferred;
        pending = (Finisher) engine;
        ProfilerFiller profiler = Profiler.get();
        // A kept batch of three futures pops three sections, and the empty iterator means the
        // caller's loop over the futures does not run.
        for (int i = 0, len = deferred.length; i < len; i++)
            profiler.pop();
        return Collections.emptyIterator();
    }

    /** Finishes a deferred batch, if any. */
    public static void complete() {
        Finisher engine = pending;
        if (engine == null)
            return;
        CompletableFuture<?>[] futures = pendingFutures;
        // The fields are cleared before the finisher runs, so pending() is already false inside it
        // and a new batch can be kept.
        pending = null;
        pendingFutures = null;
        engine.polydium$finishTick(futures);
    }

    /**
     * Stores the extract arguments while a batch is pending, to be replayed by {@link #runDeferredExtract()}.
     */
    public static boolean deferExtract(ParticleEngine engine, ParticlesRenderState state, Frustum frustum, Camera camera, float partialTick) {
        // False tells the caller to extract now; broken is not checked here, only the toggle.
        if (pending == null || !PolydiumToggles.particleTickOverlap)
            return false;
        extractEngine = engine;
        extractState = state;
        extractFrustum = frustum;
        extractCamera = camera;
        // A second call before the replay overwrites the first one's arguments.
        extractPartialTick = partialTick;
        return true;
    }

    /** Replays and clears a deferred extract. */
    public static void runDeferredExtract() {
        ParticleEngine engine = extractEngine;
        if (engine != null) {
            ParticlesRenderState state = extractState;
            Frustum frustum = extractFrustum;
            Camera camera = extractCamera;
            // Clearing first means the replay does not see its own stored arguments; partialTick
            // is read afterwards because clearing leaves it in place.
            clearDeferredExtract();
            engine.extract(state, frustum, camera, extractPartialTick);
        }
    }

    private static void clearDeferredExtract() {
        extractEngine = null;
        extractState = null;
        extractFrustum = null;
        extractCamera = null;
    }

    /**
     * Drops any deferred extract, then finishes a pending batch.
     */
    public static void frameStart() {
        // Any extract still stored is discarded rather than replayed, and only then is the pending
        // batch finished.
        clearDeferredExtract();
        complete();
    }

    /** Disables tick overlap after a failure and waits for the workers. */
    public static void fail(Throwable t) {
        // broken is set before waiting, so enabled already reports false while the workers drain.
        broken = true;
        awaitWorkers();
        LoggerFactory.getLogger("polydium/perf").error("Deferred Particle Core tick failed; joining it in the tick again", t);
    }

    /** Reports {@link Integer#MAX_VALUE} for a large vanilla-only SINGLE_QUADS group, else the size. */
    public static int asyncSize(int size, Map.Entry<?, ?> group) {
        // Size 65 with SINGLE_QUADS and a vanilla-only group gives Integer.MAX_VALUE; size 64,
        // another render type or a group that does not report vanilla-only returns the size
        // itself.
        return size > SINGLE_QUADS_ASYNC_MIN && group.getKey() == ParticleRenderType.SINGLE_QUADS && vanillaOnly(group.getValue())
                ? Integer.MAX_VALUE
                : size;
    }

    private static boolean vanillaOnly(Object group) {
        return group instanceof VanillaOnly vanilla && vanilla.polydium$vanillaOnly();
    }

    /** Whether a particle's class is vanilla, excluding player cloud and vibration signal particles. */
    public static boolean vanilla(Particle particle) {
        return VANILLA.get(particle.getClass());
    }

    private static final ClassValue<Boolean> VANILLA = new ClassValue<Boolean>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            // Computed once per class: anything outside the net.minecraft. package is not vanilla,
            // and neither are subclasses of the two excluded particle types.
            return type.getName().startsWith("net.minecraft.")
                    && !PlayerCloudParticle.class.isAssignableFrom(type)
                    && !VibrationSignalParticle.class.isAssignableFrom(type);
        }
    };

    /**
     * Group size above which a vanilla-only SINGLE_QUADS group is reported as unbounded.
     */
    private static final int SINGLE_QUADS_ASYNC_MIN = 64;
}
