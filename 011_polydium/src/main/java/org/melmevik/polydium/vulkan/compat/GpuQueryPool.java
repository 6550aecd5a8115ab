/*
 * A fixed-size pool of GPU queries whose results come back as OptionalLong, one at a time or as a
 * range.
 */
package org.melmevik.polydium.vulkan.compat;

import java.util.OptionalLong;

public interface GpuQueryPool extends AutoCloseable {

    int size();

    OptionalLong getValue(int queryIndex);

    OptionalLong[] getValues(int firstQueryIndex, int queryCount);

    /**
     * Redeclared without a checked exception, so try-with-resources on a pool needs no catch.
     */
    @Override
    void close();

}
