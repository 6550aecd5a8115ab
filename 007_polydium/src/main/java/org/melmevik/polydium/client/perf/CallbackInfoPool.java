package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/*
 * Reuses CallbackInfo objects on the render thread, one per nesting depth, up
 * to 64 levels deep. Elsewhere, or deeper, a new one is made each time.
 */
public final class CallbackInfoPool {
	// Resets the private cancelled flag of a reused CallbackInfo; null if it cannot be found.
	private static final VarHandle CANCELLED = cancelledHandle();

	private static final CallbackInfo[] POOL = new CallbackInfo[64];
	private static int depth;

	private CallbackInfoPool() {
	}

	private static VarHandle cancelledHandle() {
		try {
			return MethodHandles.privateLookupIn(CallbackInfo.class, MethodHandles.lookup())
					.findVarHandle(CallbackInfo.class, "cancelled", boolean.class);
		} catch (ReflectiveOperationException | RuntimeException e) {
			return null;
		}
	}

	public static CallbackInfo acquire(String id) {
		if (CANCELLED == null || depth == POOL.length || !RenderSystem.isOnRenderThread()) {
			return new CallbackInfo(id, true);
		}
		CallbackInfo info = POOL[depth];
		if (info == null || info.getId() != id) {
			POOL[depth] = info = new CallbackInfo(id, true);
		} else {
			CANCELLED.set(info, false);
		}
		depth += 1;
		return info;
	}

	/*
	 * Returns the CallbackInfo to the pool if it is the most recently acquired one,
	 * and reports whether it was cancelled.
	 */
	public static boolean release(CallbackInfo info) {
		if (depth > 0 && POOL[depth - 1] == info) {
			depth -= 1;
		}
		return info.isCancelled();
	}
}
