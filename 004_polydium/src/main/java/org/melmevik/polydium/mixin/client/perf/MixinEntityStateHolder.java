/*
 * Adds per-entity fields to class_1297 that EntityStateReuse.Holder reads and writes. The first
 * group is a reused class_10017 render state together with the owner and pass it was saved for.
 * The second is an untyped slot for an etf state. The getters return exactly what the setters
 * stored, and every field starts as null or 0.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_10017;
import net.minecraft.class_1297;

import org.melmevik.polydium.client.perf.EntityStateReuse;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(class_1297.class)
public class MixinEntityStateHolder implements EntityStateReuse.Holder {
	/**
	 * The state, its owner and its pass number are only ever set together, by
	 * polydium$setReusedState.
	 */
	@Unique private class_10017 polydium$reusedState;
	@Unique private Object polydium$reusedStateOwner;
	@Unique private int polydium$reusedStatePass;

	/**
	 * Typed as Object, so this class places no constraint on what is stored. It is set
	 * independently of the reused state.
	 */
	@Unique private Object polydium$etfState;

	@Override
	public class_10017 polydium$reusedState() {
		return this.polydium$reusedState;
	}

	@Override public Object polydium$reusedStateOwner() { return this.polydium$reusedStateOwner; }
	@Override public int polydium$reusedStatePass() { return this.polydium$reusedStatePass; }

	@Override
	public void polydium$setReusedState(class_10017 state, Object owner, int pass) {
		this.polydium$reusedState = state;
		this.polydium$reusedStateOwner = owner;
		this.polydium$reusedStatePass = pass;
	}

	@Override public Object polydium$etfState() { return this.polydium$etfState; }
	@Override public void polydium$setEtfState(Object state) { this.polydium$etfState = state; }
}
