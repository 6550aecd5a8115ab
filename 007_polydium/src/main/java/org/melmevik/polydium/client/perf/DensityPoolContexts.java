/*
 * Declares hooks for tracking sampler contexts and closing them together, plus closeCaches, which
 * reaches SamplerContext's private cacheCells array and each CacheCell's buffer and volume fields
 * through VarHandles built once in Handles. If any class or field lookup fails, Handles' static
 * initializer throws ExceptionInInitializerError on first access, as in closeCaches.
 */
package org.melmevik.polydium.client.perf;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.densityfunction.ScopedDensityBuffer;

/*
 * Tracks sampler contexts so their cached density buffers can be closed
 * together.
 */
public interface DensityPoolContexts {
	void polydium$track(SamplerContext context);

	void polydium$closeContexts();

	/*
	 * Closes the buffer of every cache cell of the context and clears the cell's buffer and volume.
	 */
	static void closeCaches(SamplerContext context) {
		Object[] cells = (Object[]) Handles.CELLS.get(context);
		// A context whose cache cells array is null has nothing to close.
		if (cells == null) {
			return;
		}
		for (Object cell : cells) {
			ScopedDensityBuffer buffer = (ScopedDensityBuffer) Handles.BUFFER.get(cell);
			if (buffer != null) {
				// Both fields are cleared before close, so the cell no longer references the
				// closed buffer; cells with a null buffer are skipped, so a second call on the
				// same context closes nothing again.
				Handles.BUFFER.set(cell, (Void) null);
				Handles.VOLUME.set(cell, (Void) null);
				buffer.close();
			}
		}
	}

	final class Handles {
		static final VarHandle CELLS;
		static final VarHandle BUFFER;
		static final VarHandle VOLUME;

		static {
			try {
				MethodHandles.Lookup contextLookup = MethodHandles.privateLookupIn(SamplerContext.class, MethodHandles.lookup());
				Class<?> cellClass = Class.forName(SamplerContext.class.getName() + "$CacheCell");
				MethodHandles.Lookup cellLookup = MethodHandles.privateLookupIn(cellClass, MethodHandles.lookup());
				CELLS = contextLookup.findVarHandle(SamplerContext.class, "cacheCells", cellClass.arrayType());
				BUFFER = cellLookup.findVarHandle(cellClass, "buffer", ScopedDensityBuffer.class);
				VOLUME = cellLookup.findVarHandle(cellClass, "volume", Class.forName("net.minecraft.world.level.levelgen.densityfunction.DensityVolume"));
			} catch (ReflectiveOperationException e) {
				throw new ExceptionInInitializerError(e);
			}
		}

		private Handles() {
		}
	}
}
