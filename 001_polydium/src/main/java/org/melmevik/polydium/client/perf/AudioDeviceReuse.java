/*
 * Holds flags shared by the audio device reuse hooks; AVAILABLE is decided once, at class load,
 * from the mod loader's list of loaded mods.
 */
package org.melmevik.polydium.client.perf;

import net.fabricmc.loader.api.FabricLoader;

/**
 * State shared by the audio device reuse hooks. Not available when Sound Physics Remastered is
 * loaded.
 */
public final class AudioDeviceReuse {
    private AudioDeviceReuse() {
    }

    public static final boolean AVAILABLE = !FabricLoader.getInstance().isModLoaded("sound_physics_remastered");
    public static boolean reloading;
    public static boolean deviceChanging;
}
