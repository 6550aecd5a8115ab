/*
 * Holds one public static field per optimisation, read directly by the code that applies it.
 * Fields carrying @Switch get a title and an optional description for a OneConfig toggle. Fields
 * without the annotation get no toggle and keep their initial value unless code assigns another.
 */
package org.melmevik.polydium.client;

import org.melmevik.oneconfig.api.config.v1.annotations.Switch;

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

	@Switch(
		title = "Particle Section Culling",
		description = "Skips particles in chunk sections Sodium has culled."
	)
	public static boolean particleSectionCull = true;

	/**
	 * Despite the size-like name, this is only an on/off choice between the normal and the larger
	 * copy cache.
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
	 * This field and hideTitleFade give a title only, so their toggles show no description.
	 */
	@Switch(
		title = "Hide Reload Overlay"
	)
	public static boolean hideReloadOverlay = true;

	@Switch(
		title = "Hide Title Fade"
	)
	public static boolean hideTitleFade = true;

	/**
	 * According to its description, a change here takes effect only at the next resource reload,
	 * not at once.
	 */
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

	/**
	 * This is the only unannotated boolean that starts false, so this behaviour stays off unless
	 * code turns it on.
	 */
	public static boolean opaqueItemCutout = false;

	/**
	 * This field has no annotation and defaults to true, so no toggle can turn it off.
	 */
	public static boolean singlePassTextShadow = true;

	/**
	 * Its description refers to the deferred sky, so it concerns the sky drawing that deferredSky
	 * moves after terrain.
	 */
	@Switch(
		title = "Sky In Main Pass",
		description = "On Vulkan, draws the deferred sky inside the main render pass instead of closing and reopening it."
	)
	public static boolean skyMainPass = true;

	@Switch(
		title = "Experimental Borderless",
		description = "On Windows, makes borderless fullscreen exactly the size of the monitor instead of 1px larger, so Windows can stop compositing it for higher FPS. Adaptive sync (G-Sync, FreeSync) will not work. Turn off if alt-tabbing causes black screens. Applies the next time fullscreen is entered."
	)
	public static boolean experimentalBorderless = false;

	@Switch(
		title = "Occlusion Culling",
		description = "Skips chunk sections hidden behind nearer terrain when the GPU is the bottleneck."
	)
	public static boolean occlusionCulling = true;

	/**
	 * This field has no annotation and stays true unless code assigns it.
	 */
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

	/**
	 * This is the only non-boolean field. It has no annotation, so no toggle covers it, and it
	 * holds 2 unless code sets another count.
	 */
	public static int framesInFlight = 2;

	/**
	 * This switch and the next five each describe behaviour inside a separate mod named in their
	 * descriptions.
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

	/**
	 * According to its description, this setting takes effect from the next resource reload.
	 */
	@Switch(
		title = "Animated Sprite Order",
		description = "Draws interpolated animated textures before frame-switching ones so each atlas pass binds each pipeline once. Applies from the next resource reload."
	)
	public static boolean animatedSpriteOrder = true;

	/**
	 * According to its description, sections built before a change keep their old quad order.
	 */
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
	 * The last three switches concern another mod's minimap and world map, according to their
	 * descriptions.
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
}
