/*
 * Routes Odin's 2D drawing calls into Minecraft's GUI render state. draw stores the context in a
 * static field and sets a pose that maps window coordinates to GUI units. It then runs a Kotlin
 * Function0 callback and, when that returns or throws, disables any scissors it left open. Most
 * drawing methods do nothing when no context is stored, so they only draw inside that callback.
 * Shapes go through fill and emit, which read the current scissor through private-field handles
 * and queue an Element whose vertices carry center offset, half size, packed radii and edge width.
 * The nvg* methods forward to LWJGL NanoVG unless VulkanActive.active is set; in that case images
 * live in a map of DynamicTextures.
 */
package org.melmevik.polydium.vulkan;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2f;
import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

/**
 * Draws Odin's rendering calls through Minecraft's vanilla GUI renderer.
 * Rectangles, half-rounded rectangles, circles, lines and gradients all go
 * through one rounded-rectangle shader with per-corner radii, and text is
 * drawn by scaling the vanilla font to the requested size.
 */
public final class OdinVulkan {
	/**
	 * LINE_WIDTH carries the anti-aliased edge width.
	 */
	private static final VertexFormat FORMAT = VertexFormat.builder()
		.add("Position", VertexFormatElement.POSITION)
		.add("Color", VertexFormatElement.COLOR)
		.add("UV0", VertexFormatElement.UV0)
		.add("UV1", VertexFormatElement.UV1)
		.add("UV2", VertexFormatElement.UV2)
		.add("LineWidth", VertexFormatElement.LINE_WIDTH)
		.build();
	/**
	 * The three pipelines share the vertex shader core/odin_round_rect and differ only in the
	 * fragment shader; only the textured one declares Sampler0.
	 */
	private static final RenderPipeline ROUND_RECT = pipeline("round_rect", false);
	private static final RenderPipeline ROUND_RECT_TEXTURED = pipeline("round_rect_textured", true);
	private static final RenderPipeline ROUND_RECT_SHADOW = pipeline("round_rect_shadow", false);

	/**
	 * The quad extends this far past the shape, so anti-aliased edges have
	 * room inside it.
	 */
	private static final float AA_PADDING = 2.0F;
	/** Font scale per unit of Odin text size. */
	private static final float TEXT_SCALE = 0.0625F * 4 / 3;
	/** Downward text offset per unit of Odin text size. */
	private static final float TEXT_SHIFT = 1 / 5F;
	/**
	 * These handles read the private guiRenderState and scissorStack fields and call peek. The
	 * stack's type is a nested class, so the handles are retyped to Object and can be called with
	 * invokeExact without naming it.
	 */
	private static final java.lang.invoke.MethodHandle GUI_RENDER_STATE;
	private static final java.lang.invoke.MethodHandle SCISSOR_STACK;
	private static final java.lang.invoke.MethodHandle SCISSOR_PEEK;
	/**
	 * Keyed by ids from nvgCreateImageRGBA on the Vulkan path. nextImage starts at 1, so 0 is
	 * never handed out as an id.
	 */
	private static final java.util.Map<Integer, DynamicTexture> IMAGES = new java.util.HashMap<>();
	/**
	 * Resolved on the first draw, through the callback's own class loader.
	 */
	private static java.lang.invoke.MethodHandle invoke;
	private static int nextImage = 1;
	/**
	 * Set only while draw's callback runs.
	 */
	private static @org.jspecify.annotations.Nullable GuiGraphicsExtractor graphics;
	/**
	 * Counts scissors opened by pushScissor and not yet popped, so draw can unwind them.
	 */
	private static int scissors;

	static {
		try {
			// If private access or any member lookup fails, the error becomes
			// ExceptionInInitializerError and the class cannot be used.
			var lookup = java.lang.invoke.MethodHandles.privateLookupIn(
				GuiGraphicsExtractor.class, java.lang.invoke.MethodHandles.lookup());
			var scissorStack = Class.forName(GuiGraphicsExtractor.class.getName() + "$ScissorStack");
			GUI_RENDER_STATE = lookup.findGetter(
				GuiGraphicsExtractor.class,
				"guiRenderState",
				GuiRenderState.class
			);
			SCISSOR_STACK = lookup.findGetter(GuiGraphicsExtractor.class, "scissorStack", scissorStack)
				.asType(java.lang.invoke.MethodType.methodType(Object.class, GuiGraphicsExtractor.class));
			SCISSOR_PEEK = lookup.findVirtual(
					scissorStack,
					"peek",
					java.lang.invoke.MethodType.methodType(ScreenRectangle.class)
				)
				.asType(java.lang.invoke.MethodType.methodType(ScreenRectangle.class, Object.class));
		} catch (ReflectiveOperationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private OdinVulkan() {
	}

	/**
	 * The location and fragment shader come from name as odin_<name>. QUADS mode matches the four
	 * vertices each Element emits.
	 */
	private static RenderPipeline pipeline(String name, boolean textured) {
		var builder = RenderPipeline.builder()
			.withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
			.withUniform("Projection", UniformType.UNIFORM_BUFFER)
			.withLocation(Identifier.fromNamespaceAndPath("polydium", "pipeline/odin_" + name))
			.withVertexShader(Identifier.fromNamespaceAndPath("polydium", "core/odin_round_rect"))
			.withFragmentShader(Identifier.fromNamespaceAndPath("polydium", "core/odin_" + name))
			.withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
			.withVertexFormat(FORMAT, VertexFormat.Mode.QUADS);

		if (textured) builder.withSampler("Sampler0");
		return builder.build();
	}

	public static void draw(GuiGraphicsExtractor context, int x, int y, int width, int height,
							Object renderContent) throws Throwable {
		if (invoke == null) {
			var function0 = Class.forName("kotlin.jvm.functions.Function0", false, renderContent.getClass().getClassLoader());
			invoke = java.lang.invoke.MethodHandles.publicLookup()
				.findVirtual(function0, "invoke", java.lang.invoke.MethodType.methodType(Object.class))
				.asType(java.lang.invoke.MethodType.methodType(Object.class, Object.class));
		}
		var window = Minecraft.getInstance().getWindow();
		// dpr is framebuffer width over window width, or 1 when the window width is zero. For
		// example, 2560 over 1280 gives 2, and with GUI scale 4 the pose scale is 0.5.
		float dpr = window.getScreenWidth() == 0 ? 1 : (float) window.getWidth() / window.getScreenWidth();
		var scale = dpr / window.getGuiScale();
		var pose = context.pose();
		pose.pushMatrix();
		pose.translate(x, y);
		pose.scale(scale, scale);
		graphics = context;
		try {
			// invokeExact needs the exact (Object) result cast to match the handle's
			// (Object)Object type.
			var ignored = (Object) invoke.invokeExact(renderContent);
		} finally {
			// Scissors left open by unbalanced pushScissor calls are closed before the pose is
			// popped. This runs even when the callback throws.
			while (scissors > 0) {
				context.disableScissor();
				scissors--;
			}

			graphics = null;
			pose.popMatrix();
		}
	}

	public static void push() {
		if (graphics != null) graphics.pose().pushMatrix();
	}

	public static void pop() {
		if (graphics != null) graphics.pose().popMatrix();
	}

	public static void scale(float x, float y) {
		if (graphics != null) graphics.pose().scale(x, y);
	}

	public static void translate(float x, float y) {
		if (graphics != null) graphics.pose().translate(x, y);
	}

	public static void rotate(float amount) {
		if (graphics != null) graphics.pose().rotate(amount);
	}

	/**
	 * Floor and ceil widen the float rectangle to whole units that cover it: x 1.5 and w 2 give
	 * columns 1 to 4. The four arguments are corners, not a size.
	 */
	public static void pushScissor(float x, float y, float w, float h) {
		if (graphics == null) return;
		graphics.enableScissor(
			(int) Math.floor(x),
			(int) Math.floor(y),
			(int) Math.ceil(x + w),
			(int) Math.ceil(y + h)
		);

		scissors++;
	}

	public static void popScissor() {
		// Pops beyond this class's own pushes are ignored, so scissors opened outside draw stay
		// enabled.
		if (graphics == null || scissors == 0) return;
		graphics.disableScissor();
		scissors--;
	}

	/**
	 * Rotates the pose to the segment's angle and fills a bar along the new x axis, centered on
	 * thickness. From (0,0) to (3,4) with thickness 2, the bar spans 0..5 by -1..1.
	 */
	public static void line(float x1, float y1, float x2, float y2, float thickness, int color) {
		if (graphics == null) return;
		var pose = graphics.pose();
		pose.pushMatrix();
		pose.translate(x1, y1);
		pose.rotate((float) Math.atan2(y2 - y1, x2 - x1));
		fill(0, -thickness / 2, (float) Math.hypot(x2 - x1, y2 - y1), thickness / 2, color, 0, 0, 0, 0, 0);
		pose.popMatrix();
	}

	public static void drawHalfRoundedRect(float x, float y, float w, float h, int color, float radius, boolean roundTop) {
		// Radii go in the order top-left, top-right, bottom-right, bottom-left, the order fill
		// expects.
		float top = roundTop ? radius : 0, bottom = roundTop ? 0 : radius;
		fill(x, y, x + w, y + h, color, top, top, bottom, bottom, 0);
	}

	public static void rect(float x, float y, float w, float h, int color, float radius) {
		fill(x, y, x + w, y + h, color, radius, radius, radius, radius, 0);
	}

	public static void rect(float x, float y, float w, float h, int color) {
		fill(x, y, x + w, y + h, color, 0, 0, 0, 0, 0);
	}

	/**
	 * A nonzero edge width tells the shader to draw a stroke. Growing the radius by half the
	 * thickness keeps the stroke's centerline on the given radius: thickness 2 and radius 4 give
	 * an outer radius of 5.
	 */
	public static void hollowRect(float x, float y, float w, float h, float thickness, int color, float radius) {
		// The stroke is centered on the rectangle's edge.
		float half = thickness / 2, r = radius + half;
		fill(x - half, y - half, x + w + half, y + h + half, color, r, r, r, r, thickness);
	}

	public static void gradientRect(float x, float y, float w, float h,
									int color1, int color2, Object gradient, float radius) {
		// Ordinal 0 gives color1 on the left column and color2 on the right. Any other ordinal
		// puts color1 on the top row and color2 on the bottom, because the corner colors are
		// passed as tl, tr, br, bl.
		boolean leftToRight = ((Enum<?>) gradient).ordinal() == 0;
		int left = leftToRight ? color1 : color2;
		int right = leftToRight ? color2 : color1;
		emit(x, y, x + w, y + h, color1, right, color2, left, radius, radius, radius, radius, 0, AA_PADDING,
			 ROUND_RECT, TextureSetup.noTexture());
	}

	public static void dropShadow(float x, float y, float width, float height,
								  float blur, float spread, float radius) {
		// Black with alpha 0x7D. The padding grows by blur so the blurred falloff fits inside the
		// quad, and blur goes to the shadow shader as the edge width.
		int color = 0x7D << 24;
		float r = radius + spread;
		emit(x - spread, y - spread, x + width + spread, y + height + spread, color, color, color, color, r, r, r, r, blur,
			 AA_PADDING + blur, ROUND_RECT_SHADOW, TextureSetup.noTexture());
	}

	public static void circle(float x, float y, float radius, int color) {
		// A square whose four radii equal half its side renders as a circle.
		fill(x - radius, y - radius, x + radius, y + radius, color, radius, radius, radius, radius, 0);
	}

	/**
	 * The font argument is not used; the vanilla font is always drawn. TEXT_SCALE is 1/12, so size
	 * 24 scales glyphs by 2 and moves them 4.8 down.
	 */
	public static void text(String text, float x, float y, float size, int color, Object font) {
		if (graphics == null) return;
		var pose = graphics.pose();
		pose.pushMatrix();
		pose.translate(x, y + size * TEXT_SHIFT);
		pose.scale(size * TEXT_SCALE, size * TEXT_SCALE);
		graphics.text(Minecraft.getInstance().font, text, 0, 0, color, false);
		pose.popMatrix();
	}

	public static void textShadow(String text, float x, float y, float size, int color, Object font) {
		// The shadow is drawn first so the text covers it. Both positions are rounded so the two
		// copies stay 2 units apart.
		text(text, (float) Math.rint(x + 2), (float) Math.rint(y + 2), size, 0xFF000000, font);
		text(text, (float) Math.rint(x), (float) Math.rint(y), size, color, font);
	}

	/**
	 * Needs no stored context, so it also works outside draw.
	 */
	public static float textWidth(String text, float size, Object font) {
		return net.minecraft.client.Minecraft.getInstance().font.width(text) * size * TEXT_SCALE;
	}

	public static void drawWrappedString(String text, float x, float y, float w,
										 float size, int color, Object font, float lineHeight) {
		if (graphics == null) return;

		var mcFont = Minecraft.getInstance().font;
		var pose = graphics.pose();
		// The wrap width is converted to unscaled font units: w 120 at size 12 (scale 1) wraps at
		// 120.
		var lines = mcFont.split(FormattedText.of(text), (int) (w / (size * TEXT_SCALE)));
		for (int i = 0; i < lines.size(); i++) {
			pose.pushMatrix();
			// lineHeight is a multiple of size; line i starts i * lineHeight * size below the
			// first.
			pose.translate(x, y + size * (TEXT_SHIFT + i * lineHeight));
			pose.scale(size * TEXT_SCALE, size * TEXT_SCALE);
			graphics.text(mcFont, lines.get(i), 0, 0, color, false);
			pose.popMatrix();
		}
	}

	public static float[] wrappedTextBounds(String text, float w, float size,
											Object font, float lineHeight) {
		var mcFont = Minecraft.getInstance().font;
		var lines = mcFont.split(FormattedText.of(text), (int) (w / (size * TEXT_SCALE)));
		int widest = 0;
		for (var line : lines) widest = Math.max(widest, mcFont.width(line));
		// Returns x, y, width and height, with the origin always at 0,0.
		return new float[]{0, 0, widest * size * TEXT_SCALE, lines.size() * size * lineHeight};
	}

	/**
	 * Unknown ids draw nothing. Color -1 is opaque white, which leaves the texture unchanged and
	 * passes emit's alpha check.
	 */
	public static void image(int image, float x, float y, float w, float h, float radius) {
		var texture = IMAGES.get(image);
		if (texture == null) return;
		emit(x, y, x + w, y + h, -1, -1, -1, -1, radius, radius, radius, radius, 0, AA_PADDING,
			 ROUND_RECT_TEXTURED, TextureSetup.singleTexture(
				texture.getTextureView(),
				RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR)
			));
	}

	public static void image(int image, float x, float y, float w, float h) {
		image(image, x, y, w, h, 0);
	}

	public static long nvgCreate(int flags) throws Throwable {
		// On the Vulkan path no NanoVG context exists and 0 is returned.
		return VulkanActive.active ? 0 : (long) nanoVG("NanoVGGL3", "nvgCreate",
				  java.lang.invoke.MethodType.methodType(long.class, int.class)).invokeExact(flags);
	}

	public static int nvgCreateImageRGBA(long ctx, int w, int h, int imageFlags,
										 java.nio.ByteBuffer data) throws Throwable {
		if (!VulkanActive.active) {
			return (int) nanoVG(
				"NanoVG",
				"nvgCreateImageRGBA",
				java.lang.invoke.MethodType.methodType(
					int.class,
					long.class,
					int.class,
					int.class,
					int.class,
					java.nio.ByteBuffer.class
				)
			).invokeExact(ctx, w, h, imageFlags, data);
		}

		// imageFlags are ignored; every image is sampled the same way.
		var image = new com.mojang.blaze3d.platform.NativeImage(w, h, false);
		// Copies w*h*4 bytes, one RGBA pixel per 4 bytes, starting at the buffer's current
		// position. The long product keeps large sizes from overflowing int.
		MemoryUtil.memCopy(MemoryUtil.memAddress(data), image.getPointer(), (long) w * h * 4);
		// Ids keep increasing and are not reused after a delete.
		int id = nextImage++;
		IMAGES.put(id, new DynamicTexture(() -> "odin_image_" + id, image));
		return id;
	}

	public static void nvgDeleteImage(long ctx, int image) throws Throwable {
		if (!VulkanActive.active) {
			nanoVG("NanoVG", "nvgDeleteImage", java.lang.invoke.MethodType.methodType(void.class, long.class, int.class))
				.invokeExact(ctx, image);

			return;
		}
		// Unknown ids are ignored; close releases the texture.
		var texture = IMAGES.remove(image);
		if (texture != null) texture.close();
	}

	/**
	 * Looked up on every call through this class's loader, which also initializes the class.
	 */
	private static java.lang.invoke.MethodHandle nanoVG(String owner, String name,
														java.lang.invoke.MethodType type) throws ReflectiveOperationException {
		return java.lang.invoke.MethodHandles.publicLookup().findStatic(
			Class.forName("org.lwjgl.nanovg." + owner, true, OdinVulkan.class.getClassLoader()),
			name,
			type
		);
	}

	private static void fill(float x0, float y0, float x1, float y1, int color,
							 float tl, float tr, float br, float bl, float edge) {
		emit(x0, y0, x1, y1, color, color, color, color, tl, tr, br, bl, edge, AA_PADDING,
			 ROUND_RECT, TextureSetup.noTexture());
	}

	/**
	 * Queues one rounded-rectangle element: UV0 carries the offset from the
	 * center, UV1 the fixed-point half size, UV2 the packed corner radii and
	 * the line-width attribute the edge width. Fully transparent shapes are
	 * skipped.
	 */
	private static void emit(float x0, float y0, float x1, float y1, int tl, int tr, int br, int bl,
							 float rTl, float rTr, float rBr, float rBl, float edge, float padding,
							 RenderPipeline pipeline, TextureSetup textureSetup) {
		// Skips the shape when no context is stored or when all four corner alphas are zero, for
		// example 0x00FFFFFF.
		if (graphics == null || (((tl | tr | br | bl) & 0xFF000000) == 0)) return;

		float left = Math.min(x0, x1), top = Math.min(y0, y1);
		float right = Math.max(x0, x1), bottom = Math.max(y0, y1);

		float halfWidth = (right - left) * 0.5F;
		float halfHeight = (bottom - top) * 0.5F;
		// Zero-width or zero-height shapes are dropped before any work.
		if (halfWidth <= 0 || halfHeight <= 0) return;

		// A copy, so later pose changes do not move an element already queued.
		var pose = new Matrix3x2f(graphics.pose());
		// The quad is padded and snapped outward to whole units: left 10.3 with padding 2 gives 8.
		int quadX0 = (int) Math.floor(left - padding);
		int quadY0 = (int) Math.floor(top - padding);
		int quadX1 = (int) Math.ceil(right + padding);
		int quadY1 = (int) Math.ceil(bottom + padding);
		// The quad's screen-space bounds are clipped by the current scissor, which can be null,
		// before being stored on the element.
		var area = new ScreenRectangle(
			quadX0,
			quadY0,
			quadX1 - quadX0,
			quadY1 - quadY0
		).transformMaxBounds(pose);

		try {
			var scissor = (ScreenRectangle) SCISSOR_PEEK.invokeExact(
				(Object) SCISSOR_STACK.invokeExact(graphics)
			);
			var state = (GuiRenderState) GUI_RENDER_STATE.invokeExact(
				graphics
			);
			state.addGuiElement(new Element(
				pose, quadX0, quadY0, quadX1, quadY1,
				(left + right) * 0.5F,
				(top + bottom) * 0.5F,
				tl, tr, br, bl,
				fixedPoint(halfWidth),
				fixedPoint(halfHeight),
				packRadius(rTl) | packRadius(rTr) << 8,
				packRadius(rBr) | packRadius(rBl) << 8,
				edge,
				pipeline,
				textureSetup,
				scissor,
				scissor != null ? scissor.intersection(area) : area
			));
		} catch (Throwable t) {
			// Wraps the Throwable that invokeExact may throw, since emit declares no checked
			// exceptions.
			throw new RuntimeException(t);
		}
	}

	private static int fixedPoint(float value) {
		// Stores eighths of a unit, clamped to short range: 10.3 becomes 82.
		return Math.clamp(Math.round(value * 8), Short.MIN_VALUE, Short.MAX_VALUE);
	}

	private static int packRadius(float radius) {
		// Stores quarter units in one byte, so radii top out at 63.75: 5.1 becomes 20. The first
		// radius of each pair goes in the low byte.
		float fixed = Math.clamp(radius, 0, 255 / 4F);
		return Math.clamp(Math.round(fixed * 4), 0, 255);
	}

	private record Element(Matrix3x2f pose, float x0, float y0, float x1, float y1,
						   float centerX, float centerY,
						   int topLeftColor, int topRightColor, int bottomRightColor, int bottomLeftColor,
						   int packedHalfWidth, int packedHalfHeight,
						   int packedRadiiTop, int packedRadiiBottom, float edgeWidth,
						   RenderPipeline pipeline, TextureSetup textureSetup,
						   @Nullable ScreenRectangle scissorArea,
						   @Nullable ScreenRectangle bounds) implements GuiElementRenderState {
		/**
		 * Corners are emitted top-left, bottom-left, bottom-right, top-right. Because the quad
		 * includes the padding, UV0 offsets at the corners reach past the half size.
		 */
		@Override
		public void buildVertices(VertexConsumer consumer) {
			vertex(consumer, x0, y0, topLeftColor);
			vertex(consumer, x0, y1, bottomLeftColor);
			vertex(consumer, x1, y1, bottomRightColor);
			vertex(consumer, x1, y0, topRightColor);
		}

		private void vertex(VertexConsumer consumer, float x, float y, int color) {
			consumer.addVertexWith2DPose(pose, x, y)
				.setColor(color)
				.setUv(x - centerX, y - centerY)
				.setUv1(packedHalfWidth, packedHalfHeight)
				.setUv2(packedRadiiTop, packedRadiiBottom)
				.setLineWidth(edgeWidth);
		}
	}
}
