/*
 * Tracks the screen area that glowing meshes cover in a frame so the entity outline post chain can
 * be scissored to it. useChain records the current chain and whether it is the unmodified
 * four-pass vanilla one. beginFrame opens a BOUNDED frame, and measureDraw either projects each
 * draw's bounding box into shared NDC bounds or drops the frame to UNBOUNDED. enableGlScissor and
 * isEmpty turn those bounds into pixels until endBlit returns the state to UNMEASURED. All of this
 * state is static and shared between the calls.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_279;
import net.minecraft.class_283;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_9801;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector4d;
import org.lwjgl.system.MemoryUtil;
import org.melmevik.polydium.client.PolydiumToggles;
import org.melmevik.polydium.compat.Mods;

/**
 * Restricts the vanilla entity outline post chain to the screen bounds of the glowing meshes drawn
 * this frame, plus a margin for the reach of the sobel and blur passes. A draw that can't be
 * bounded leaves the frame unbounded. Iris and non-vanilla chains are never bounded.
 */
public final class OutlineScissor {
	/**
	 * Box layout: min x, y, z at offsets 0 to 2 and max x, y, z at offsets 3 to 5.
	 */
	public static final int BOX_VALUES = 6;

	private static final int RASTER_REACH = 2;
	private static final int SOBEL_REACH = RASTER_REACH;
	private static final int BLUR_REACH = 2 * RASTER_REACH;
	/**
	 * Pixels added on every side of the projected bounds before clamping to the render target.
	 */
	private static final int MARGIN = 8;
	private static final int PASSES = 4;
	/**
	 * Corners with clip w below this, behind or too close to the camera, have no stable screen
	 * point.
	 */
	private static final double MIN_CLIP_W = 0.01;
	private static final int UNMEASURED = 0;
	private static final int UNBOUNDED = 1;
	private static final int BOUNDED = 2;
	private static final boolean IRIS = Mods.loaded("iris");
	/**
	 * A file counts against the chain only when it exists and comes from a pack not named vanilla.
	 * Missing files are ignored.
	 */
	private static final String[] VANILLA_FILES = {
		"post_effect/entity_outline.json",
		"shaders/post/entity_outline.json", "shaders/post/entity_sobel.fsh",
		"shaders/post/entity_outline_box_blur.json", "shaders/post/entity_outline_box_blur.fsh",
		"shaders/post/blit.json", "shaders/post/blit.fsh", "shaders/post/blit.vsh",
		"shaders/post/sobel.vsh", "shaders/post/blur.vsh", "shaders/post/screenquad.vsh",
		"shaders/program/entity_outline.json", "shaders/program/entity_sobel.fsh",
		"shaders/program/entity_outline_box_blur.json", "shaders/program/entity_outline_box_blur.fsh",
		"shaders/program/blit.json", "shaders/program/blit.fsh", "shaders/program/blit.vsh",
		"shaders/program/sobel.vsh", "shaders/program/blur.vsh",
		"shaders/core/screenquad.vsh",
		"shaders/core/blit_screen.json", "shaders/core/blit_screen.vsh", "shaders/core/blit_screen.fsh",
		"shaders/core/rendertype_outline.json", "shaders/core/rendertype_outline.vsh",
		"shaders/include/dynamictransforms.glsl", "shaders/include/projection.glsl"
	};
	/**
	 * Scratch objects reused by every measurement instead of allocating per draw.
	 */
	private static final float[] BOX = new float[BOX_VALUES];
	private static final Matrix4f PROJECTION = new Matrix4f();
	private static final Matrix4d MODEL_VIEW = new Matrix4d();
	private static final Matrix4d CLIP = new Matrix4d();
	private static final Vector4d CORNER = new Vector4d();

	/**
	 * Compared by identity in useChain, so the resource lookups run only when a different chain
	 * object appears.
	 */
	private static class_279 chain;
	private static List<class_283> passes = List.of();
	private static boolean vanilla;
	/** Once a draw can't be bounded, the rest of the frame stays unbounded. */
	private static int state = UNMEASURED;
	private static boolean blitting;
	/**
	 * Bounds in normalized device coordinates, -1 to 1 across the screen. resetBounds sets them to
	 * +inf and -inf so the first included corner defines them.
	 */
	private static double minX;
	private static double minY;
	private static double maxX;
	private static double maxY;

	private OutlineScissor() {
	}

	public static boolean active() {
		return vanilla && PolydiumToggles.outlineScissor;
	}

	/**
	 * The chain must implement Passes, or the cast throws ClassCastException. With Iris loaded or
	 * a null chain, the chain is never treated as vanilla.
	 */
	public static void useChain(class_279 current) {
		if (current == chain) return;
		chain = current;
		if (current != null && !IRIS) {
			passes = ((Passes) current).polydium$passes();
			vanilla = passes.size() == PASSES && isVanillaChain();
		} else {
			passes = List.of();
			vanilla = false;
		}
	}

	/**
	 * Must run before measureDraw in each frame. Until it does, measureDraw ignores draws and
	 * enableGlScissor leaves the scissor alone.
	 */
	public static void beginFrame() {
		resetBounds();
		state = BOUNDED;
	}

	public static void measureDraw(boolean vanillaPipeline, class_9801 mesh,
								   Matrix4fc projection, Matrix4fc modelView) {
		// Draws are skipped once the frame is unbounded or not yet begun, and meshes with no
		// vertices add nothing.
		if (state != BOUNDED || mesh.method_60822().comp_750() == 0) return;
		if (vanillaPipeline && projection != null) {
			measureVertices(mesh, BOX, 0);
			MODEL_VIEW.set(modelView);
			// CLIP becomes projection times model-view, mapping mesh positions straight to clip
			// space.
			CLIP.set(projection).mul(MODEL_VIEW);
			if (!includeBox(BOX, 0)) state = UNBOUNDED;
		} else {
			// A draw from another pipeline or without a projection can't be measured, so the whole
			// frame gives up scissoring.
			state = UNBOUNDED;
		}
	}

	/** Writes the mesh's bounding box, or NaN as the first value when it can't be measured. */
	public static void measureVertices(class_9801 mesh, float[] boxes, int offset) {
		// Only the field_1575 format with a tightly packed buffer is read, and the first three
		// floats of each vertex are taken as its position.
		class_9801.class_4574 drawState = mesh.method_60822();
		ByteBuffer buffer = mesh.method_60818();
		int stride = drawState.comp_749().method_1362();
		int count = drawState.comp_750();
		if (drawState.comp_749() != class_290.field_1575 || buffer.remaining() != stride * count) {
			boxes[offset] = Float.NaN;
			return;
		}
		long base = MemoryUtil.memAddress(buffer);
		long limit = base + (long) stride * count;
		float minX = Float.POSITIVE_INFINITY;
		float minY = minX;
		float minZ = minX;
		float maxX = Float.NEGATIVE_INFINITY;
		float maxY = maxX;
		float maxZ = maxX;
		// The sum turns non-finite when any coordinate is NaN or infinite, or when the sum
		// overflows, and the box is then flagged with NaN. A zero vertex count leaves minX at
		// +inf. includeBox rejects both cases.
		float coordinateSum = 0.0F;
		for (long position = base; position < limit; position += stride) {
			float x = MemoryUtil.memGetFloat(position);
			float y = MemoryUtil.memGetFloat(position + 4L);
			float z = MemoryUtil.memGetFloat(position + 8L);
			minX = Math.min(minX, x);
			minY = Math.min(minY, y);
			minZ = Math.min(minZ, z);
			maxX = Math.max(maxX, x);
			maxY = Math.max(maxY, y);
			maxZ = Math.max(maxZ, z);
			coordinateSum += x + y + z;
		}
		boxes[offset] = Float.isFinite(coordinateSum) ? minX : Float.NaN;
		boxes[offset + 1] = minY;
		boxes[offset + 2] = minZ;
		boxes[offset + 3] = maxX;
		boxes[offset + 4] = maxY;
		boxes[offset + 5] = maxZ;
	}

	public static boolean isOutlineChain(class_279 current) {
		return active() && current == chain;
	}

	public static boolean isOutlinePass(class_283 pass) {
		return active() && passes.contains(pass);
	}

	public static boolean isBlitting() {
		return blitting;
	}

	/**
	 * blitting takes the value of active() at the moment the blit begins.
	 */
	public static void beginBlit() {
		blitting = active();
	}

	/**
	 * Resetting to UNMEASURED makes isEmpty and enableGlScissor return false until the next
	 * beginFrame.
	 */
	public static void endBlit() {
		blitting = false;
		state = UNMEASURED;
	}

	/**
	 * With no draws measured, minX stays +inf and maxX -inf. startX then casts to
	 * Integer.MAX_VALUE and endX to Integer.MIN_VALUE, so the frame reads as empty.
	 */
	public static boolean isEmpty(int renderWidth, int renderHeight) {
		if (state != BOUNDED) return false;
		return startX(renderWidth) >= endX(renderWidth)
			|| startY(renderHeight) >= endY(renderHeight);
	}

	/**
	 * Caller must still disable GL_SCISSOR_TEST whenever this returns true.
	 */
	public static boolean enableGlScissor(int renderWidth, int renderHeight) {
		// Leaves the scissor untouched and returns false unless the frame is BOUNDED. An empty
		// frame gets a zero-size scissor, so the passes write no pixels.
		if (state != BOUNDED) return false;
		if (isEmpty(renderWidth, renderHeight)) {
			RenderSystem.enableScissor(0, 0, 0, 0);
			return true;
		}
		int startX = startX(renderWidth);
		int startY = startY(renderHeight);
		RenderSystem.enableScissor(startX, startY, endX(renderWidth) - startX,
			endY(renderHeight) - startY);
		return true;
	}

	/**
	 * Whether a non-final target of the vanilla entity outline chain can go without depth.
	 */
	public static boolean dropsDepth(String chainName, String targetName) {
		// Decides by chain name, target name and the resource check, not by the chain recorded in
		// useChain.
		return PolydiumToggles.outlineScissor && !IRIS
			&& "minecraft:shaders/post/entity_outline.json".equals(chainName)
			&& !"final".equals(targetName)
			&& isVanillaChain();
	}

	private static void resetBounds() {
		minX = minY = Double.POSITIVE_INFINITY;
		maxX = maxY = Double.NEGATIVE_INFINITY;
	}

	/** Extends the screen bounds by the projected box corners; false if the box can't be bounded. */
	private static boolean includeBox(float[] boxes, int offset) {
		// Any non-finite value, including the NaN flag, rejects the box. If a later corner fails,
		// earlier corners stay in the bounds, which no longer matters because measureDraw then
		// marks the frame unbounded.
		for (int value = offset; value < offset + BOX_VALUES; value++) if (!Float.isFinite(boxes[value])) return false;
		for (int corner = 0; corner < 8; corner++) {
			// Bits 0, 1 and 2 of corner pick the max x, y and z. Corner 5 (binary 101) is (maxX,
			// minY, maxZ).
			float x = boxes[offset + ((corner & 1) == 0 ? 0 : 3)];
			float y = boxes[offset + ((corner & 2) == 0 ? 1 : 4)];
			float z = boxes[offset + ((corner & 4) == 0 ? 2 : 5)];
			CLIP.transform(CORNER.set(x, y, z, 1.0));
			// The negated comparison also rejects a NaN w.
			if (!(CORNER.w >= MIN_CLIP_W)) return false;
			double screenX = CORNER.x / CORNER.w;
			double screenY = CORNER.y / CORNER.w;
			if (!Double.isFinite(screenX) || !Double.isFinite(screenY)) return false;
			minX = Math.min(minX, screenX);
			minY = Math.min(minY, screenY);
			maxX = Math.max(maxX, screenX);
			maxY = Math.max(maxY, screenY);
		}
		return true;
	}

	/**
	 * Maps NDC to pixels and widens by MARGIN. At width 1920, minX -0.5 gives floor(480) - 8 = 472
	 * and maxX 0.5 gives ceil(1440) + 8 = 1448, a scissor 976 pixels wide. Results are clamped to
	 * 0 and the target size.
	 */
	private static int startX(int renderWidth) {
		return (int) Math.max(0.0, Math.floor((minX + 1.0) * 0.5 * renderWidth) - MARGIN);
	}

	private static int endX(int renderWidth) {
		return (int) Math.min(renderWidth, Math.ceil((maxX + 1.0) * 0.5 * renderWidth) + MARGIN);
	}

	private static int startY(int renderHeight) {
		return (int) Math.max(0.0, Math.floor((minY + 1.0) * 0.5 * renderHeight) - MARGIN);
	}

	private static int endY(int renderHeight) {
		return (int) Math.min(renderHeight, Math.ceil((maxY + 1.0) * 0.5 * renderHeight) + MARGIN);
	}

	/**
	 * Queries the resource manager on every call, with one lookup per listed file.
	 */
	private static boolean isVanillaChain() {
		for (String file : VANILLA_FILES) {
			Optional<class_3298> resource = class_310.method_1551().method_1478()
				.method_14486(class_2960.method_60656(file));
			if (resource.isPresent() && !resource.get().method_14480().equals("vanilla")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Implemented by the post chain type to expose its pass list to useChain.
	 */
	public interface Passes {
		List<class_283> polydium$passes();
	}
}
