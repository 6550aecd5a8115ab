/* Stand-in for Sodium's SodiumGameOptions (plain): the option fields the code reads. */
package net.caffeinemc.mods.sodium.client.gui;

public class SodiumGameOptions {
    public final AdvancedSettings advanced = new AdvancedSettings();

    public static class AdvancedSettings {
        public int cpuRenderAheadLimit;
    }

    public final PerformanceSettings performance = new PerformanceSettings();

    public static class PerformanceSettings {
        public boolean useBlockFaceCulling;
    }
}
