/* Stand-in for Minecraft's Profiler (26.x names, plain). */
package net.minecraft.util.profiling;

public final class Profiler {
    private static final ProfilerFiller FILLER = new ProfilerFiller() {
    };

    private Profiler() {
    }

    public static ProfilerFiller get() {
        return FILLER;
    }
}
