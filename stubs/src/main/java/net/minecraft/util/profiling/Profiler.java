/* Stand-in for Minecraft's Profiler (26.x names, plain). */
package net.minecraft.util.profiling;

public class Profiler {
    private static final ProfilerFiller INACTIVE = new ProfilerFiller() {
    };

    public static ProfilerFiller get() {
        return INACTIVE;
    }
}
