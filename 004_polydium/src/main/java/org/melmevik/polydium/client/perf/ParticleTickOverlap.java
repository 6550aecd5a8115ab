/*
 * Within a tick the engine calls allOf, then iterator, and the work is finished later by complete,
 * called directly or from frameStart. kept carries the futures from allOf to iterator, and pending
 * with pendingFutures carries them on to complete. launched records supplyAsync work so that
 * joinLaunched and awaitWorkers can wait for the pool. A held extract lives in the extract* fields
 * from deferExtract until runDeferredExtract or frameStart clears it.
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

import net.minecraft.class_10209;
import net.minecraft.class_11943;
import net.minecraft.class_3695;
import net.minecraft.class_3999;
import net.minecraft.class_4184;
import net.minecraft.class_4604;
import net.minecraft.class_5737;
import net.minecraft.class_702;
import net.minecraft.class_703;
import net.minecraft.class_704;

import org.lwjgl.system.JNI;
import org.lwjgl.system.Platform;
import org.lwjgl.system.macosx.DynamicLinkLoader;
import org.melmevik.polydium.client.PolydiumToggles;
import org.slf4j.LoggerFactory;

/**
 * Lets the particle engine's tick run on past the point where it would be joined.
 * <p>
 * {@link #allOf} hands the tick an already completed future instead of joining
 * its groups, {@link #iterator} hides the group results and records the engine,
 * and {@link #complete} later finishes the tick through the engine's
 * {@link Finisher}. While a tick is pending, the particle extract is held back
 * by {@link #deferExtract} and run by {@link #runDeferredExtract}.
 * <p>
 * Tick work runs on a dedicated pool ({@link #supplyAsync}). After the first
 * failure ({@link #fail}) the overlap stays disabled for the rest of the run.
 */
public final class ParticleTickOverlap {

    /** Group size above which {@link #asyncSize} may report a group as unbounded. */
    private static final int SINGLE_QUADS_ASYNC_MIN = 64;

    /** The engine whose tick still has to be finished. */
    private static Finisher pending;
    /** The futures whose join {@link #allOf} skipped, until {@link #iterator} claims them. */
    private static CompletableFuture<?>[] kept;
    /** The futures handed to the pending finisher. */
    private static CompletableFuture<?>[] pendingFutures;
    /**
     * Set only by fail; nothing here clears it.
     */
    private static boolean broken;

    /**
     * Holds a single extract; a second deferExtract before it runs overwrites the first.
     */
    private static class_702 extractEngine;
    private static class_11943 extractState;
    private static class_4604 extractFrustum;
    private static class_4184 extractCamera;
    private static float extractPartialTick;

    /** Futures launched on the tick pool since the last join. */
    private static final List<CompletableFuture<?>> launched = new ArrayList<>();

    /**
     * Created lazily by the first supplyAsync, with the same parallelism as the common pool.
     */
    private static ForkJoinPool pool;

    /** macOS QOS_CLASS_USER_INTERACTIVE. */
    private static final int QOS_CLASS_USER_INTERACTIVE = 0x21;

    /** Launches a particle-tick task on the tick pool and records it for the join. */
    public static <U> CompletableFuture<U> supplyAsync(Supplier<U> task) {
        ForkJoinPool p = pool;
        if (p == null)
            pool = p = new ForkJoinPool(ForkJoinPool.getCommonPoolParallelism(),
                    TickWorker::new, null, false);
        CompletableFuture<U> future = CompletableFuture.supplyAsync(task, p);
        // Recorded only so joinLaunched knows work ran; the futures are never joined one by one,
        // awaitWorkers waits for quiescence instead.
        launched.add(future);
        return future;
    }

    /** Waits for the tick pool if anything was launched since the last join. */
    public static void joinLaunched() {
        if (!launched.isEmpty())
            awaitWorkers();
    }

    /** Tick pool thread, named by its pool index. */
    private static final class TickWorker extends ForkJoinWorkerThread {
        TickWorker(ForkJoinPool pool) {
            super(null, pool, true);
        }

        @Override
        protected void onStart() {
            super.onStart();
            // The pool index in the name is the same index ParticleLightBatch uses to pick a
            // worker's list.
            setName("Polydium Particle Tick " + getPoolIndex());
            userInteractiveQos();
        }
    }

    /** Sets the calling thread's QoS class via the macOS threading API. */
    private static void userInteractiveQos() {
        if (Platform.get() != Platform.MACOSX)
            return;
        try {
            // -2 is RTLD_DEFAULT on macOS.
            long fn = DynamicLinkLoader.dlsym(-2L, "pthread_set_qos_class_self_np");
            // dlsym yields 0 when the symbol is missing, in which case nothing is called.
            if (fn != 0L)
                JNI.invokeI(QOS_CLASS_USER_INTERACTIVE, 0, fn);
        } catch (Throwable ignored) {
            // Best effort; the default QoS stays.
        }
    }

    /** Clears the launch list and blocks until the tick pool is quiescent. */
    public static void awaitWorkers() {
        // Cleared first so joinLaunched returns at once until new work is launched.
        launched.clear();
        ForkJoinPool p = pool;
        if (p != null)
            // Waits for the whole pool to go quiet rather than joining each
            // launched future; the wait itself runs on a pool thread.
            CompletableFuture.runAsync(() -> p.awaitQuiescence(Long.MAX_VALUE, TimeUnit.NANOSECONDS), p).join();
    }

    /** Whether {@code p} is the tick pool. */
    public static boolean isTickPool(ForkJoinPool p) {
        // False until the pool exists, also for a null argument.
        return p == pool && p != null;
    }

    /** Implemented by the particle engine to finish a tick whose join was skipped. */
    public interface Finisher {
        void polydium$finishTick(CompletableFuture<?>[] futures);
    }

    /** Implemented by particle groups that can tell whether they hold only vanilla particles. */
    public interface VanillaOnly {
        boolean polydium$vanillaOnly();
    }

    public static boolean enabled() {
        return PolydiumToggles.particleTickOverlap && !broken;
    }

    public static boolean pending() {
        return pending != null;
    }

    /**
     * Stands in for the tick's {@code allOf}: when the overlap is enabled, no
     * tick is pending and the engine is a {@link Finisher}, the join is skipped
     * and the futures are kept for {@link #iterator}. Otherwise this is the
     * original {@code allOf}.
     */
    public static CompletableFuture<Void> allOf(CompletableFuture<?>[] futures, Object engine) {
        // allOf takes over the wait for this tick's work, so afterwards joinLaunched waits only
        // for work launched later.
        launched.clear();
        // With no futures, a tick still pending, the overlap off or an engine that is not a
        // Finisher, kept is cleared so iterator iterates normally and the caller joins as usual.
        if (futures.length == 0 || pending != null || !enabled() || !(engine instanceof Finisher)) {
            kept = null;
            return CompletableFuture.allOf(futures);
        }
        kept = futures;
        // The caller's join returns at once while the groups keep running on the pool.
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Iterates {@code futures} normally, unless {@link #allOf} kept them: then
     * the engine becomes the pending finisher and nothing is iterated.
     */
    public static <T> Iterator<T> iterator(List<T> futures, Object engine) {
        CompletableFuture<?>[] deferred = kept;
        if (deferred == null)
            return futures.iterator();
        // Cleared so that a later iterator call without a new allOf iterates normally.
        kept = null;
        pendingFutures = deferred;
        // The cast relies on engine being the one given to allOf, which kept the futures only for
        // a Finisher.
        pending = (Finisher) engine;
        // Balance the profiler for each group result that is not iterated here.
        class_3695 profiler = class_10209.method_64146();
        for (int i = 0; i < deferred.length; i++)
            profiler.method_15407();
        return Collections.emptyIterator();
    }

    /** Finishes the pending tick, if any. */
    public static void complete() {
        Finisher finish = pending;
        if (finish != null) {
            CompletableFuture<?>[] futures = pendingFutures;
            // Both fields are cleared before the finisher runs, so a throwing finisher leaves no
            // pending tick and allOf may defer again.
            pending = null;
            pendingFutures = null;
            finish.polydium$finishTick(futures);
        }
    }

    /** Holds the particle extract back while a tick is pending; returns whether it did. */
    public static boolean deferExtract(class_702 engine, class_11943 state, class_4604 frustum,
                                       class_4184 camera, float partialTick) {
        // Checks the toggle rather than enabled(), so after a fail an extract is still held while
        // an earlier tick is pending.
        if (pending == null || !PolydiumToggles.particleTickOverlap)
            return false;
        extractEngine = engine;
        extractState = state;
        extractFrustum = frustum;
        extractCamera = camera;
        extractPartialTick = partialTick;
        return true;
    }

    /** Runs the held extract, if any. */
    public static void runDeferredExtract() {
        class_702 engine = extractEngine;
        if (engine != null) {
            class_11943 state = extractState;
            class_4604 frustum = extractFrustum;
            class_4184 camera = extractCamera;
            float partialTick = extractPartialTick;
            // Cleared before running, so an extract that calls deferExtract again re-holds its
            // arguments instead of having them wiped.
            clearDeferredExtract();
            engine.method_74283(state, frustum, camera, partialTick);
        }
    }

    private static void clearDeferredExtract() {
        extractEngine = null;
        extractState = null;
        extractFrustum = null;
        extractCamera = null;
    }

    /** Drops a held extract and finishes the pending tick. */
    public static void frameStart() {
        // Dropped before complete, so a frame never runs the extract held from the previous frame.
        clearDeferredExtract();
        complete();
    }

    /** Disables the overlap for the rest of the run after a tick failure. */
    public static void fail(Throwable t) {
        broken = true;
        // Waits for in-flight pool work; a pending tick is left for complete to finish.
        awaitWorkers();
        LoggerFactory.getLogger("polydium/perf").error(
                "Deferred Particle Core tick failed; joining it in the tick again", t);
    }

    /** Whether the particle's class is a vanilla one; cached per class. */
    public static boolean vanilla(class_703 particle) {
        // ClassValue computes the answer once per particle class and caches it.
        return VANILLA.get(particle.getClass());
    }

    private static final ClassValue<Boolean> VANILLA = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            // Minecraft's own particle classes, except the class_704 and
            // class_5737 families.
            return type.getName().startsWith("net.minecraft.")
                    && !class_704.class.isAssignableFrom(type)
                    && !class_5737.class.isAssignableFrom(type);
        }
    };

    /**
     * Reports a large, vanilla-only group of the {@code field_62622} sheet as
     * {@link Integer#MAX_VALUE}; otherwise returns {@code size}.
     */
    public static int asyncSize(int size, Map.Entry<?, ?> group) {
        // Example: a vanilla-only group of 65 particles on field_62622 reports Integer.MAX_VALUE,
        // while a group of 64 reports 64.
        return size > SINGLE_QUADS_ASYNC_MIN && group.getKey() == class_3999.field_62622
                && vanillaOnly(group.getValue()) ? Integer.MAX_VALUE : size;
    }

    private static boolean vanillaOnly(Object group) {
        // Groups that do not implement VanillaOnly count as not vanilla-only.
        return group instanceof VanillaOnly v && v.polydium$vanillaOnly();
    }
}
