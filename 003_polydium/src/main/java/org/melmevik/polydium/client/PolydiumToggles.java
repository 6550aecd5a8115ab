/*
 * Holds the client's feature switches as public static fields whose initializers are the defaults.
 * Most fields carry a OneConfig @Switch annotation with the title and optional description a
 * switch shows for them. Other code reads the fields directly each time it needs them; for
 * example, GuiItemBake.glint checks guiItemGlint on every call. The fields without @Switch have no
 * switch of their own and keep their initial value unless some code assigns them.
 */
package org.melmevik.polydium.client;

import org.melmevik.oneconfig.api.config.v1.annotations.Switch;

/**
 * Every field is static, so a value changed through a switch is seen by every reader at once
 * without passing an instance around.
 */
public class PolydiumToggles {

    @Switch(
            title = "Deferred Sky",
            description = "Draws the sky after terrain so hidden sky pixels are skipped."
    )
    public static boolean deferredSky = true;

    @Switch(
            title = "GUI Item Baking",
            description = "Redraws animated GUI items only when their animation actually moves."
    )
    public static boolean guiItemBake = true;

    /**
     * GuiItemBake.glint only honours this when the GuiItemGlint mixins were loaded and the foil
     * type is standard, so turning it on does nothing if either of those fails.
     */
    @Switch(
            title = "GUI Item Glint Overlay",
            description = "Keeps enchanted GUI items cached, instead of redrawing them every frame. Needs GUI Item Baking."
    )
    public static boolean guiItemGlint = true;

    @Switch(
            title = "Particle Section Culling",
            description = "Skips particles in chunk sections Sodium has culled."
    )
    public static boolean particleSectionCull = true;

    /**
     * Despite the name this is an on/off flag, not a size.
     */
    @Switch(
            title = "Larger Section Copy Cache",
            description = "Keeps more copied chunk sections for meshing. Uses more memory."
    )
    public static boolean sectionCacheSize = true;

    @Switch(
            title = "Debug Entry Cache",
            description = "Refreshes F3 debug entries on an interval instead of every frame."
    )
    public static boolean debugEntryCache = true;

    @Switch(
            title = "Sound Listener Throttle",
            description = "Stops sending unchanged listener position updates to the sound thread."
    )
    public static boolean soundListenerThrottle = true;

    public static boolean preciseFrameLimiter = true;

    @Switch(
            title = "Skip Level Loading Delay",
            description = "Closes the level loading screen as soon as the world is ready instead of waiting an extra half second on new worlds."
    )
    public static boolean hideLevelLoadingScreen = true;

    /**
     * The annotation gives only a title, so this switch has no description text.
     */
    @Switch(title = "Hide Reload Overlay")
    public static boolean hideReloadOverlay = true;

    /**
     * Title-only like the switch above it.
     */
    @Switch(title = "Hide Title Fade")
    public static boolean hideTitleFade = true;

    @Switch(
            title = "Free Sprite Mipmaps",
            description = "Frees generated sprite mipmaps from the CPU once atlas is uploaded. Applies on next resource reload."
    )
    public static boolean spriteMipRelease = true;

    @Switch(
            title = "Merge Text Decorations",
            description = "Draws each underlined or strikethrough run of text as one quad instead of one per character."
    )
    public static boolean textEffectMerge = true;

    public static boolean opaqueItemCutout = false;

    /**
     * Not annotated, so it stays at its initial true unless assigned in code.
     */
    public static boolean singlePassTextShadow = true;

    @Switch(
            title = "Sky In Main Pass",
            description = "On Vulkan, draws the deferred sky inside the main render pass instead of closing and reopening it."
    )
    public static boolean skyMainPass = true;

    /**
     * One of the few switches that start off, left for the user to enable in the situation its
     * description names.
     */
    @Switch(
            title = "Capture-Friendly Borderless",
            description = "On Windows with Vulkan and Cubes Without Borders, stops the driver from turning Borderless into exclusive fullscreen so Discord and other screen capture keep working. Turn on if your stream freezes in Borderless. May add slight latency."
    )
    public static boolean captureFriendlyBorderless = false;

    @Switch(
            title = "Occlusion Culling",
            description = "Skips chunk sections hidden behind nearer terrain when the GPU is the bottleneck."
    )
    public static boolean occlusionCulling = true;

    public static boolean skipItemQuadStack = true;

    @Switch(
            title = "Entity Outline Scissor",
            description = "Runs the glowing outline post passes only over the screen area the outlines can reach."
    )
    public static boolean outlineScissor = true;

    @Switch(
            title = "Idle Block Entity Ticks",
            description = "Skips client ticks of chests with resting lids and of spawners with no player nearby."
    )
    public static boolean idleBlockEntityTicks = true;

    @Switch(
            title = "Early Swapchain Acquire",
            description = "With vsync off on Vulkan, takes the next screen image right after the GPU wait instead of after the client tick."
    )
    public static boolean earlyAcquire = true;

    // How many frames of work may be in flight.
    public static int framesInFlight = 2;

    /**
     * From here down, most switches concern a particular companion mod named in their description.
     * The field itself is only a flag, and whether it changes anything depends on the code that
     * reads it.
     */
    @Switch(
            title = "Lock-free Dynamic Light Reads",
            description = "Lets chunk meshing read LambDynamicLights' light sources without taking its shared lock for every block, falling back to the lock only when the sources changed during the read."
    )
    public static boolean dynamicLightOptimisticRead = true;

    @Switch(
            title = "Spread Light Updates",
            description = "Spreads ScalableLux's client light updates over a few frames instead of doing a whole burst of block changes in one frame, and keeps them out of frames that also ran a game tick."
    )
    public static boolean clientLightBudget = true;

    @Switch(
            title = "Mark Loaded Chunks Dirty Once",
            description = "Stops ScalableLux from marking a newly loaded chunk's sections for a rebuild several times over; the chunk is still marked once, as in vanilla."
    )
    public static boolean chunkLoadDirtyOnce = true;

    @Switch(
            title = "Lock-Free Particle Light Cache",
            description = "Reads Particle Core's shared particle light cache without locking it, so particles at the same block on different threads no longer wait for each other's light lookup."
    )
    public static boolean particleLightCacheRead = true;

    @Switch(
            title = "Overlapped Particle Ticking",
            description = "Runs Particle Core's particle tick on its own high-priority threads and lets it keep running while the frame's other rendering work starts, collecting particles for drawing only when they are submitted."
    )
    public static boolean particleTickOverlap = true;

    @Switch(
            title = "Synced Data Copies",
            description = "Reads entity flags, custom names and display view ranges from plain copies instead of the synced entity data table."
    )
    public static boolean syncedDataCopies = true;

    @Switch(
            title = "Parallel Block State Caches",
            description = "Builds the shape and light caches of all block states on all cores at startup."
    )
    public static boolean parallelBlockStateCache = true;

    @Switch(
            title = "No Profile Wait Before Title",
            description = "Builds the screens shown before the title screen without waiting for the session server profile."
    )
    public static boolean initialScreensProfile = true;

    @Switch(
            title = "Animated Sprite Order",
            description = "Draws interpolated animated textures before frame-switching ones so each atlas pass binds each pipeline once. Applies from the next resource reload."
    )
    public static boolean animatedSpriteOrder = true;

    @Switch(
            title = "Nearest Plane Quad Order",
            description = "With Sodium, draws each terrain face direction's quads nearest plane first so the GPU shades fewer hidden faces. Applies to sections built after the change."
    )
    public static boolean nearestPlaneQuadOrder = true;

    @Switch(
            title = "Indirect Terrain Draws",
            description = "With Sodium on OpenGL, has the GPU read terrain draw commands from a buffer instead of passing each one through the driver."
    )
    public static boolean glIndirectTerrain = true;

    @Switch(
            title = "Background Vertex Copy",
            description = "On Vulkan, copies the world's entity, text, item and particle vertices into GPU memory on a separate thread while terrain is prepared."
    )
    public static boolean backgroundVertexCopy = true;

    /**
     * The redraw rates in the description are not stored here; this field only turns the caching
     * on or off.
     */
    @Switch(
            title = "Xaero's Minimap HUD Caching",
            description = "Caches Xaero's Minimap and redraws it at most 60 times per second, or 20 while the camera is still."
    )
    public static boolean xaeroMinimapHudCache = true;

    @Switch(
            title = "Xaero's Radar Icon Caching",
            description = "Remembers each entity's radar icon for a second instead of looking it up on every minimap redraw."
    )
    public static boolean xaeroRadarIconCache = true;

    @Switch(
            title = "Xaero's World Map Region Throttling",
            description = "Checks map regions with nothing to upload every 8 frames instead of every frame."
    )
    public static boolean xaeroWorldMapRegionThrottle = true;

    @Switch(
            title = "Experimental Borderless",
            description = "On Windows, makes borderless fullscreen exactly the size of the monitor instead of 1px larger, so Windows can stop compositing it for higher FPS. Adaptive sync (G-Sync, FreeSync) will not work. Turn off if alt-tabbing causes black screens. Applies the next time fullscreen is entered."
    )
    public static boolean experimentalBorderless = false;

    public static boolean debugChartBatch = true;

}
