/* Stand-in for Minecraft's ProfilerFiller (26.x names, plain). */
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    default void push(String name) {
    }

    default void pop() {
    }
}
