/* Stand-in for Sodium's SodiumClientMod (plain): hands out the options. */
package net.caffeinemc.mods.sodium.client;

import net.caffeinemc.mods.sodium.client.gui.SodiumGameOptions;

public class SodiumClientMod {
    private static final SodiumGameOptions OPTIONS = new SodiumGameOptions();

    public static SodiumGameOptions options() {
        return OPTIONS;
    }
}
