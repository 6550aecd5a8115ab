/* Stand-in for Minecraft's renderpearl GpuQueryPool (plain). */
package com.mojang.renderpearl.api.commands;

import java.util.OptionalLong;

public interface GpuQueryPool extends AutoCloseable {
    /** Stand-in host side: takes a timestamp into the query. */
    void write(int query);

    OptionalLong[] getValues(int query, int count);

    @Override
    void close();
}
