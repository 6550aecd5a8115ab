/*
 * Declares a single hook through which a value is stored for a given entity data accessor.
 */
package org.melmevik.polydium.client.perf;

import net.minecraft.network.syncher.EntityDataAccessor;

/**
 * Stores a synced value for an accessor on a
 * {@link net.minecraft.network.syncher.SynchedEntityData}.
 */
public interface SyncedDataCopy {
    void polydium$storeSyncedValue(EntityDataAccessor<?> entityDataAccessor, Object object);
}
