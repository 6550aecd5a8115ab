package org.melmevik.polydium.client.perf;

import net.fabricmc.loader.api.FabricLoader;

/**
 * State for reusing the audio device across sound reloads; unavailable when Sound Physics
 * Remastered is loaded.
 */
public final class AudioDeviceReuse {
    private AudioDeviceReuse() {}

    public static final boolean AVAILABLE = !FabricLoader.getInstance().isModLoaded("sound_physics_remastered");

    public static boolean reloading;
}
