package org.melmevik.polydium.client.perf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/*
 * Collects block states whose caches would be built one by one and builds
 * them all in parallel instead.
 */
public final class BlockStateCacheBatch {
	/*
	 * Whether cache builds are currently being collected instead of run.
	 */
	public static boolean collecting;

	private static List<BlockState> pending = new ArrayList<>();

	private BlockStateCacheBatch() {
	}

	public static void defer(BlockState state) {
		pending.add(state);
	}

	/*
	 * Stops collecting and builds the caches of all collected states in parallel.
	 */
	public static void buildAll() {
		collecting = false;
		List<BlockState> states = pending;
		pending = new ArrayList<>();
		states.parallelStream().forEach(BlockBehaviour.BlockStateBase::initCache);
	}
}
