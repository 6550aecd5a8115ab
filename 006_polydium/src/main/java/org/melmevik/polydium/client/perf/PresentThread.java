/*
 * Moves a Vulkan swapchain present off the render thread. A frame is armed with its surface, then
 * handOff runs the surface's present while capturing is set, collecting the present action the
 * surface passes to capture instead of running it. handOff waits for the previous frame's present,
 * then either runs the new one inline or publishes it to one lazily started worker thread through
 * the volatile job field. drain and await let callers block until that job is done, and drain
 * rethrows any failure the worker caught.
 */
package org.melmevik.polydium.client.perf;

import java.util.Optional;
import java.util.concurrent.locks.LockSupport;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.KHRSwapchain;
import org.lwjgl.vulkan.VkPresentInfoKHR;
import org.lwjgl.vulkan.VkQueue;
import org.melmevik.polydium.client.perf.gpuprofile.GpuProfileFlag;
import org.melmevik.polydium.client.perf.gpuprofile.GpuProfiler;
import org.melmevik.polydium.vulkan.VulkanQueue;
import org.melmevik.polydium.vulkan.compat.GpuSurface;

public final class PresentThread {
	/**
	 * Spin iterations await makes before it starts parking in 1 ms steps.
	 */
	private static final int SPINS = 1024;
	private static final Runnable PRESENT_JOB = PresentThread::presentHandedOff;

	private static volatile Thread worker;
	private static volatile boolean running;
	/**
	 * Non-null while a present is pending; the worker clears it only after the present has run.
	 */
	private static volatile Runnable job;
	private static volatile Thread waiting;
	private static volatile boolean workerParked;
	private static volatile Throwable failure;

	/**
	 * These plain fields are read and written only by the thread that calls arm and handOff.
	 */
	private static GpuSurface armed;
	private static Runnable captured;
	private static boolean capturing;
	private static boolean handedOff;

	// True when the surface is backed by Vulkan
	public static boolean vulkanSurface;

	/**
	 * Written before the volatile job write, so the worker sees them once it reads the job.
	 */
	private static VulkanQueue.Submission handedSubmission;
	private static Runnable handedPresent;

	// Profiler frame the handed-off present belongs to; -1 when profiling is off
	private static long handedFrame = -1L;

	private PresentThread() {}

	public static void arm(GpuSurface frameSurface) {
		if (armed != null) throw new IllegalStateException("The frame present is already armed");

		armed = frameSurface;
		handedOff = false;
	}

	// True when the current frame's present was handed off
	public static boolean isHandedOff() {
		return handedOff;
	}

	// Reads and clears the hand-off flag
	public static boolean takeHandedOff() {
		boolean was = handedOff;
		handedOff = false;
		return was;
	}

	public static void disarm() {
		armed = null;
	}

	public static boolean isArmed() {
		return armed != null;
	}

	// Only a Vulkan surface in an uncapped present mode may acquire early
	public static boolean canDeferAcquire(GpuSurface surface) {
		Optional<GpuSurface.Configuration> config = surface.currentConfiguration();
		return vulkanSurface
				&& config.isPresent()
				&& isUncapped(config.get().presentMode());
	}

	public static boolean isUncapped(GpuSurface.PresentMode mode) {
		return mode == GpuSurface.PresentMode.IMMEDIATE
				|| mode == GpuSurface.PresentMode.MAILBOX;
	}

	public static void handOff(VulkanQueue.Submission submission) {
		// Needs a prior arm; with nothing armed, surface is null and present() fails.
		GpuSurface surface = armed;
		armed = null;

		capturing = true;
		try {
			surface.present();
		} finally {
			capturing = false;
		}

		Runnable present = captured;
		captured = null;

		// The surface must call capture exactly once during present(); zero calls fail here, and a
		// second call fails inside capture.
		if (present == null) throw new IllegalStateException("The surface did not hand over its present");

		handedOff = true;
		// wait for the previous frame's present before handing off this one
		drain();
		// Recorded before the present runs, so queuePresent can attach its wait time to this
		// frame.
		handedFrame = GpuProfileFlag.ENABLED ? GpuProfiler.presentHandedOff() : -1L;

		if (!FramePath.frameUsesWorker()) {
			// present on this thread when the worker is not in use
			submission.close();
			present.run();
			return;
		}

		Thread thread = worker;
		if (thread == null) {
			// Set before the thread starts so the first loop check in work does not exit at once.
			running = true;
			thread = worker = Thread.ofPlatform().name("Polydium Present").daemon().priority(Thread.MAX_PRIORITY)
					.start(PresentThread::work);
		}

		handedSubmission = submission;
		handedPresent = present;
		// Publishing the job last makes the two fields above visible to the worker.
		job = PRESENT_JOB;

		// A worker that is not yet parked rechecks job before parking, so it cannot sleep through
		// this job.
		if (workerParked) LockSupport.unpark(thread);
	}

	public static boolean isCapturing() {
		return capturing;
	}

	public static void capture(Runnable present) {
		if (captured != null) throw new IllegalStateException("A present was already captured for this frame");

		captured = present;
	}

	public static int queuePresent(VkQueue queue, long semaphore, long swapchain, int imageIndex) {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			VkPresentInfoKHR presentInfo = VkPresentInfoKHR.calloc(stack).sType$Default();
			presentInfo.pWaitSemaphores(stack.longs(semaphore));
			presentInfo.swapchainCount(1);
			presentInfo.pSwapchains(stack.longs(swapchain));
			presentInfo.pImageIndices(stack.ints(imageIndex));
			long start = GpuProfileFlag.ENABLED ? GpuProfiler.presentStart() : 0L;
			int result = KHRSwapchain.vkQueuePresentKHR(queue, presentInfo);
			if (GpuProfileFlag.ENABLED) GpuProfiler.presentWait(start, true, handedFrame);
			return result;
		}
	}

	// Blocks until the handed-off present has finished, then rethrows any
	// failure the present thread absorbed. A no-op on the worker itself.
	public static void drain() {
		if (Thread.currentThread() == worker) return;

		await();

		Throwable thrown = failure;
		if (thrown == null) return;

		failure = null;
		if (thrown instanceof RuntimeException runtime) throw runtime;
		if (thrown instanceof Error error) throw error;

		throw new IllegalStateException("The present thread failed", thrown);
	}

	// Waits for the handed-off present without consuming the recorded
	// failure. Spins first, then parks in 1 ms steps.
	public static void await() {
		if (Thread.currentThread() == worker) return;

		int spins = 0;
		while (job != null) {
			if (spins < SPINS) {
				spins++;
				Thread.onSpinWait();
				continue;
			}

			waiting = Thread.currentThread();
			// Rechecking job after publishing waiting avoids parking once the worker has already
			// finished; the 1 ms timeout bounds any missed unpark.
			if (job != null) LockSupport.parkNanos(PresentThread.class, 1_000_000L);
			waiting = null;
		}
	}

	public static void stop() {
		Thread thread = worker;
		if (thread == null) {
			drain();
			return;
		}

		try {
			drain();
		} finally {
			// Cleared before the unpark so a parked worker wakes, sees running false and exits.
			running = false;
			LockSupport.unpark(thread);

			boolean interrupted = false;
			// Keeps joining through interrupts, then restores the interrupt flag so it is not
			// lost.
			while (thread.isAlive()) {
				try {
					thread.join();
				} catch (InterruptedException exception) {
					interrupted = true;
				}
			}

			worker = null;
			if (interrupted) Thread.currentThread().interrupt();
		}
	}

	private static void work() {
		while (running) {
			Runnable next = job;
			if (next == null) {
				workerParked = true;
				// Rechecks after setting workerParked, pairing with the check in handOff to avoid
				// a lost wakeup.
				if (job == null && running) LockSupport.park(PresentThread.class);
				workerParked = false;
				continue;
			}

			try {
				next.run();
			} catch (Throwable thrown) {
				// Catching everything keeps the worker alive; a newer failure replaces one that no
				// drain has read yet.
				failure = thrown;
			}
			job = null;
			Thread parked = waiting;
			if (parked != null) LockSupport.unpark(parked);
		}
	}

	private static void presentHandedOff() {
		VulkanQueue.Submission submission = handedSubmission;
		Runnable present = handedPresent;
		handedSubmission = null;
		handedPresent = null;

		// Closes the submission before presenting, in the same order as the inline path in
		// handOff.
		submission.close();
		present.run();
	}

	public interface Discard {
		void polydium$discardAcquired();
	}
}
