/*
 * Lets an implementor receive a class_2940 key and a value to store.
 */
package org.melmevik.polydium.client.perf;

import net.minecraft.class_2940;

public interface SyncedDataCopy {
    void polydium$storeSyncedValue(class_2940<?> key, Object value);
}
