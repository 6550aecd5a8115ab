package org.melmevik.polydium.client;

import org.melmevik.oneconfig.api.config.v1.annotations.Switch;

/**
 * Feature toggles, read directly by the hot paths that use them. The ones annotated with
 * {@link Switch} appear in the settings screen.
 *
 * <p>{@code static} rather than {@code final}, so a toggle can be flipped at runtime without a
 * rebuild.
 */
public class PolydiumToggles {

    @Switch(title = "Deferred Sky",
            description = "Draws the sky after terrain so hidden sky pixels are skipped.")
    public static boolean deferredSky = true;

    @Switch(title = "GUI Item Baking",
            description = "Redraws animated GUI items only when their animation actually moves.")
    public static boolean guiItemBake = true;

    @Switch(title = "Particle Section Culling",
            description = "Skips particles in chunk sections Sodium has culled.")
    public static boolean particleSectionCull = true;

    @Switch(title = "Larger Section Copy Cache",
            description = "Keeps more copied chunk sections for meshing. Uses more memory.")
    public static boolean sectionCacheSize = true;

    @Switch(title = "Debug Entry Cache",
            description = "Refreshes F3 debug entries on an interval instead of every frame.")
    public static boolean debugEntryCache = true;

    @Switch(title = "Sound Listener Throttle",
            description = "Stops sending unchanged listener position updates to the sound thread.")
    public static boolean soundListenerThrottle = true;

    /** Not exposed in the settings screen. */
    public static boolean preciseFrameLimiter = true;

    @Switch(title = "Hide Level Loading Screen",
            description = "Stops drawing the level loading screen once the world is loaded.")
    public static boolean hideLevelLoadingScreen = true;

    @Switch(title = "Hide Reload Overlay")
    public static boolean hideReloadOverlay = true;

    @Switch(title = "Hide Title Fade")
    public static boolean hideTitleFade = true;

    @Switch(title = "Free Sprite Mipmaps",
            description = "Frees generated sprite mipmaps from the CPU once atlas is uploaded. Applies on next resource reload.")
    public static boolean spriteMipRelease = true;

    @Switch(title = "Merge Text Decorations",
            description = "Draws each underlined or strikethrough run of text as one quad instead of one per character.")
    public static boolean textEffectMerge = true;

    /** Not exposed in the settings screen. */
    public static boolean singlePassTextShadow = true;
}
