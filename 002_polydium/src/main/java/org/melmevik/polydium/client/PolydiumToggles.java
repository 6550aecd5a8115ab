/*
 * Keeps every feature switch as a public static field that other code reads directly, so a new
 * value takes effect at its next read, with no listener or reload step in this class. Fields
 * marked with OneConfig's @Switch annotation carry the title and description shown for that
 * toggle. The unannotated fields get no such entry and keep their initial value unless code
 * assigns them. Every boolean starts enabled except opaqueItemCutout and
 * captureFriendlyBorderless, and framesInFlight is the one numeric setting.
 */
package org.melmevik.polydium.client;

import org.melmevik.oneconfig.api.config.v1.annotations.Switch;

public class PolydiumToggles {

    public static boolean deferredSky = true;

    @Switch(title = "GUI Item Baking", description = "Redraws animated GUI items only when their animation actually moves.")
    public static boolean guiItemBake = true;

    /**
     * GuiItemBake.glint reads guiItemGlint on every call and returns true only when the
     * GuiItemGlint mixins were also left enabled when GuiItemBake loaded. Turning this off
     * therefore makes glint() false at once, while turning it on has no effect if those mixins
     * were disabled.
     */
    @Switch(title = "GUI Item Glint Overlay", description = "Keeps enchanted GUI items cached, instead of redrawing them every frame. Needs GUI Item Baking.")
    public static boolean guiItemGlint = true;

    @Switch(title = "Particle Section Culling", description = "Skips particles in chunk sections Sodium has culled.")
    public static boolean particleSectionCull = true;

    /**
     * Holds only on or off; no adjustable cache size is exposed through this switch.
     */
    @Switch(title = "Larger Section Copy Cache", description = "Keeps more copied chunk sections for meshing. Uses more memory.")
    public static boolean sectionCacheSize = true;

    public static boolean debugEntryCache = true;

    @Switch(title = "Sound Listener Throttle", description = "Stops sending unchanged listener position updates to the sound thread.")
    public static boolean soundListenerThrottle = true;

    @Switch(title = "Precise Frame Limiter", description = "Replaces the vanilla FPS limiter with a more accurate one implemented in MC 26.1+.")
    public static boolean preciseFrameLimiter = true;

    public static boolean hideLevelLoadingScreen = true;

    @Switch(title = "Hide Reload Overlay")
    public static boolean hideReloadOverlay = true;

    @Switch(title = "Hide Title Fade")
    public static boolean hideTitleFade = true;

    @Switch(title = "Free Sprite Mipmaps", description = "Frees generated sprite mipmaps from the CPU once atlas is uploaded. Applies on next resource reload.")
    public static boolean spriteMipRelease = true;

    @Switch(title = "Merge Text Decorations", description = "Draws each underlined or strikethrough run of text as one quad instead of one per character.")
    public static boolean textEffectMerge = true;

    /**
     * One of only two flags that start disabled, so this behaviour stays off until the user turns
     * it on.
     */
    @Switch(title = "Cutout Opaque Items", description = "Draws items whose textures have no semi-transparent pixels without blending, as MC 26.1+ does.")
    public static boolean opaqueItemCutout = false;

    public static boolean singlePassTextShadow = true;

    public static boolean skyMainPass = true;

    public static boolean captureFriendlyBorderless = false;

    @Switch(title = "Occlusion Culling", description = "Skips chunk sections hidden behind nearer terrain when the GPU is the bottleneck.")
    public static boolean occlusionCulling = true;

    public static boolean skipItemQuadStack = true;

    @Switch(title = "Entity Outline Scissor", description = "Runs the glowing outline post passes only over the screen area the outlines can reach.")
    public static boolean outlineScissor = true;

    @Switch(title = "Idle Block Entity Ticks", description = "Skips client ticks of chests with resting lids and of spawners with no player nearby.")
    public static boolean idleBlockEntityTicks = true;

    public static boolean earlyAcquire = true;

    public static int framesInFlight = 2;

    @Switch(title = "Lock-free Dynamic Light Reads", description = "Lets chunk meshing read LambDynamicLights' light sources without taking its shared lock for every block, falling back to the lock only when the sources changed during the read.")
    public static boolean dynamicLightOptimisticRead = true;

    @Switch(title = "Spread Light Updates", description = "Spreads ScalableLux's client light updates over a few frames instead of doing a whole burst of block changes in one frame, and keeps them out of frames that also ran a game tick.")
    public static boolean clientLightBudget = true;

    @Switch(title = "Mark Loaded Chunks Dirty Once", description = "Stops ScalableLux from marking a newly loaded chunk's sections for a rebuild several times over; the chunk is still marked once, as in vanilla.")
    public static boolean chunkLoadDirtyOnce = true;

    @Switch(title = "Lock-Free Particle Light Cache", description = "Reads Particle Core's shared particle light cache without locking it, so particles at the same block on different threads no longer wait for each other's light lookup.")
    public static boolean particleLightCacheRead = true;

    public static boolean particleTickOverlap = true;

    @Switch(title = "Synced Data Copies", description = "Reads entity flags, custom names and display view ranges from plain copies instead of the synced entity data table.")
    public static boolean syncedDataCopies = true;

    @Switch(title = "Parallel Block State Caches", description = "Builds the shape and light caches of all block states on all cores at startup.")
    public static boolean parallelBlockStateCache = true;

    @Switch(title = "No Profile Wait Before Title", description = "Builds the screens shown before the title screen without waiting for the session server profile.")
    public static boolean initialScreensProfile = true;

    public static boolean animatedSpriteOrder = true;

    @Switch(title = "Nearest Plane Quad Order", description = "With Sodium, draws each terrain face direction's quads nearest plane first so the GPU shades fewer hidden faces. Applies to sections built after the change.")
    public static boolean nearestPlaneQuadOrder = true;

    public static boolean glIndirectTerrain = true;

    public static boolean backgroundVertexCopy = true;

    @Switch(title = "Xaero's Minimap HUD Caching", description = "Caches Xaero's Minimap and redraws it at most 60 times per second, or 20 while the camera is still.")
    public static boolean xaeroMinimapHudCache = true;

    @Switch(title = "Xaero's Radar Icon Caching", description = "Remembers each entity's radar icon for a second instead of looking it up on every minimap redraw.")
    public static boolean xaeroRadarIconCache = true;

    @Switch(title = "Xaero's World Map Region Throttling", description = "Checks map regions with nothing to upload every 8 frames instead of every frame.")
    public static boolean xaeroWorldMapRegionThrottle = true;
}
