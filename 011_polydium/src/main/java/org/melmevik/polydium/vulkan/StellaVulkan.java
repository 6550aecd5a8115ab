/*
 * Lets Stella Lumina's OpenGL rendering run on Vulkan by emulating the GL calls it makes.
 * renderToTexture sets the output target and transforms, then invokes the state's render-content
 * callback. While that callback runs, the GL calls land here: bind and attribute calls record
 * per-VAO strides and the bound texture, nglBufferSubData turns raw vertex memory into a GPU
 * buffer, and glDrawArrays chooses a pipeline and draws into a render pass that opens on first
 * use. Texture uploads and mipmap generation close that pass first. When the callback returns, the
 * pass and every vertex buffer from that call are closed.
 */
package org.melmevik.polydium.vulkan;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DestFactor;
import com.mojang.blaze3d.platform.SourceFactor;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;

import net.minecraft.class_1011;
import net.minecraft.class_10789;
import net.minecraft.class_287;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_9799;
import net.minecraft.class_9801;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryUtil;
import org.melmevik.polydium.vulkan.compat.ColorTargetState;

/**
 * GL entry points for Stella Lumina. While Vulkan is active they record
 * its draws into a render pass on the current output colour texture
 * instead of calling OpenGL; otherwise they pass straight through to GL.
 * {@link #glTexImage2D} recreates the texture on every level 0 upload
 * with a full mip chain, and {@link #glGenerateMipmap} fills the lower
 * levels.
 */
public final class StellaVulkan {
	private StellaVulkan() {
	}

	/**
	 * Base for all three pipelines below: both uniform blocks, with culling off.
	 */
	private static final RenderPipeline.Snippet SNIPPET = VulkanRenderPipeline
		.withDepth(RenderPipeline.builder()
			.withUniform("DynamicTransforms", class_10789.field_60031)
			.withUniform("Projection", class_10789.field_60031)
			.withCull(false), null)
		.buildSnippet();

	/**
	 * Builds an untextured pipeline from SNIPPET that uses the gui shaders and the field_1576
	 * vertex format. The two shape pipelines differ only in name and blend.
	 */
	private static RenderPipeline shape(String name, BlendFunction blend) {
		return VulkanRenderPipeline
			.withColor(RenderPipeline.builder(SNIPPET)
				.withLocation(class_2960.method_60655("polydium", "pipeline/stella_lumina_" + name))
				.withVertexShader("core/gui").withFragmentShader("core/gui")
				.withVertexFormat(class_290.field_1576, VertexFormat.class_5596.field_27379), new ColorTargetState(blend))
			.build();
	}

	private static final RenderPipeline SHAPE = shape("shape", BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA);
	/**
	 * Source factor DST_ALPHA with destination ZERO replaces the destination with the incoming
	 * colour scaled by the existing alpha. glDrawArrays picks this pipeline when the last
	 * glBlendFunc used GL_DST_ALPHA as its source factor.
	 */
	private static final RenderPipeline SHAPE_IN = shape("shape_in", new BlendFunction(SourceFactor.DST_ALPHA, DestFactor.ZERO));
	/**
	 * Used for draws whose VAO stride is 32, sampling the bound texture through Sampler0.
	 */
	private static final RenderPipeline TEXTURE = VulkanRenderPipeline
		.withColor(RenderPipeline.builder(SNIPPET)
			.withLocation(class_2960.method_60655("polydium", "pipeline/stella_lumina_texture"))
			.withVertexShader("core/position_tex_color").withFragmentShader("core/position_tex_color")
			.withSampler("Sampler0").withVertexFormat(class_290.field_1575, VertexFormat.class_5596.field_27379),
			new ColorTargetState(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA))
		.build();

	/**
	 * Backing state for one texture id from glGenTextures. texture and view stay null until a
	 * level 0 glTexImage2D. mipmapped becomes true only after glGenerateMipmap, and it chooses the
	 * sampler used in glDrawArrays.
	 */
	private static final class Texture {
		GpuTexture texture;
		GpuTextureView view;
		boolean mipmapped;
	}

	/**
	 * Holds only ids created by glGenTextures, so binding any other id draws nothing.
	 */
	private static final Map<Integer, Texture> TEXTURES = new HashMap<>();
	/**
	 * Maps a VAO id to the stride of the last glVertexAttribPointer call made while it was bound.
	 * 28 means untextured and 32 means textured; with any other stride, uploads and textured draws
	 * are skipped.
	 */
	private static final Map<Integer, Integer> STRIDES = new HashMap<>();
	/**
	 * Every vertex buffer created during one renderToTexture call; its finally block closes and
	 * clears them.
	 */
	private static final List<GpuBuffer> FRAME_BUFFERS = new ArrayList<>();
	/**
	 * Resolved once, from the class of the first state passed in, and reused on later calls.
	 */
	private static MethodHandle renderContent;
	private static MethodHandle invoke;

	// Shared counter for every GL name handed out while Vulkan is active.
	private static int nextId = 1;
	/**
	 * Non-null only while renderToTexture runs. glDrawArrays does nothing while it is null.
	 */
	private static GpuTextureView target;
	private static GpuBufferSlice transforms;
	/**
	 * Opened lazily by pass() and closed by texture work and at the end of renderToTexture.
	 */
	private static RenderPass pass;
	/**
	 * The most recent upload. Every draw uses it until the next upload replaces it.
	 */
	private static GpuBuffer vertices;
	private static int boundVao;
	private static int boundTexture;
	private static boolean maskBlend;
	/**
	 * Scissor state is only recorded here and is applied on each draw.
	 */
	private static boolean scissor;
	private static int scissorX;
	private static int scissorY;
	private static int scissorW;
	private static int scissorH;

	/**
	 * Returns without rendering when there is no output colour override.
	 */
	public static void renderToTexture(Object state) throws Throwable {
		GpuTextureView color = RenderSystem.outputColorTextureOverride;
		if (color == null) return;
		if (renderContent == null) {
			// The state's render content is a Kotlin Function2 taking width and height.
			Class<?> function2 = Class.forName("kotlin.jvm.functions.Function2", false, state.getClass().getClassLoader());
			renderContent = MethodHandles.publicLookup().findVirtual(state.getClass(), "getRenderContent", MethodType.methodType(function2)).asType(MethodType.methodType(Object.class, Object.class));
			invoke = MethodHandles.publicLookup().findVirtual(function2, "invoke", MethodType.methodType(Object.class, Object.class, Object.class)).asType(MethodType.methodType(Object.class, Object.class, Object.class, Object.class));
		}

		target = color;
		// Identity matrices and a white colour, allocated once per call and shared by every pass
		// opened during it.
		transforms = RenderSystem.getDynamicUniforms()
			.method_71106(new Matrix4f(), new Vector4f(1, 1, 1, 1), new Vector3f(), new Matrix4f());
		try {
			// The callback receives the width and height of mip level 0, boxed, so its GL calls
			// arrive here while target is set.
			Object content = (Object) renderContent.invokeExact(state);
			Object result = (Object) invoke.invokeExact(content, (Object) color.getWidth(0), (Object) color.getHeight(0));
		} finally {
			// The pass is closed before the buffers it drew from. Clearing vertices keeps a later
			// call from reusing a closed buffer.
			endPass();
			target = null;
			vertices = null;
			for (GpuBuffer frame : FRAME_BUFFERS) frame.close();
			FRAME_BUFFERS.clear();
		}
	}

	/**
	 * Opens the pass on target the first time it is needed in a run of draws, binding the default
	 * uniforms and then DynamicTransforms.
	 */
	private static RenderPass pass() {
		if (pass == null) {
			pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "Stella Lumina", target, OptionalInt.empty());
			RenderSystem.bindDefaultUniforms(pass);
			pass.setUniform("DynamicTransforms", transforms);
		}
		return pass;
	}

	private static void endPass() {
		if (pass != null) {
			pass.close();
			pass = null;
		}
	}

	/**
	 * Vertex layout comes from the bound VAO's stride, and the blend mode from maskBlend.
	 */
	public static void glDrawArrays(int mode, int first, int count) {
		if (!VulkanActive.active) {
			GL33C.glDrawArrays(mode, first, count);
			return;
		}
		if (target == null || vertices == null) return;
		boolean textured = STRIDES.getOrDefault(boundVao, 0) == 32;
		RenderPass pass = pass();
		pass.setPipeline(textured ? TEXTURE : maskBlend ? SHAPE_IN : SHAPE);
		pass.setVertexBuffer(0, vertices);
		// Scissor is set on every draw because GL state can change between draws sharing one pass.
		if (scissor) pass.enableScissor(scissorX, scissorY, scissorW, scissorH);
		else pass.disableScissor();
		if (textured) {
			Texture texture = TEXTURES.get(boundTexture);
			// The pipeline and vertex buffer are already set, but with no registered texture
			// nothing is drawn.
			if (texture == null) return;
			pass.bindTexture("Sampler0", texture.view, RenderSystem.getSamplerCache().method_76520(FilterMode.LINEAR, texture.mipmapped));
		}

		pass.draw(first, count);
	}

	/**
	 * In the Vulkan path, target and offset are ignored and data is read as a raw address. A
	 * 32-byte vertex holds x, y, two floats at 8 and 12, and four colour floats at 16 to 28. A
	 * 28-byte vertex holds x, y, four colour floats at 8 to 20, and coverage at 24.
	 */
	public static void nglBufferSubData(int target, long offset, long size, long data) {
		if (!VulkanActive.active) {
			GL33C.nglBufferSubData(target, offset, size, data);
			return;
		}
		int stride = STRIDES.getOrDefault(boundVao, 0);
		// Precedence makes this (stride is neither 28 nor 32) or (size is less than one vertex).
		if (stride != 28 && stride != 32 || size < stride) return;
		// The uploaded vertices are kept until the next draw call uses them.
		boolean textured = stride == 32;
		VertexFormat format = textured ? class_290.field_1575 : class_290.field_1576;
		// Trailing bytes are dropped: 90 bytes at stride 28 gives 3 vertices.
		int count = (int) (size / stride);
		// The staging storage is sized for the converted format, not for the GL stride.
		try (class_9799 bytes = new class_9799(count * format.getVertexSize())) {
			class_287 builder = new class_287(bytes, VertexFormat.class_5596.field_27379, format);
			for (int i = 0; i < count; i++) {
				long v = data + (long) i * stride;
				float x = MemoryUtil.memGetFloat(v), y = MemoryUtil.memGetFloat(v + 4);

				if (textured) {
					builder.method_22912(x, y, 0).method_22913(MemoryUtil.memGetFloat(v + 8), MemoryUtil.memGetFloat(v + 12)).method_22915(MemoryUtil.memGetFloat(v + 16), MemoryUtil.memGetFloat(v + 20), MemoryUtil.memGetFloat(v + 24), MemoryUtil.memGetFloat(v + 28));
				} else {
					// Premultiply the colour by the coverage value that follows it.
					float coverage = MemoryUtil.memGetFloat(v + 24);
					builder.method_22912(x, y, 0).method_22915(MemoryUtil.memGetFloat(v + 8) * coverage, MemoryUtil.memGetFloat(v + 12) * coverage, MemoryUtil.memGetFloat(v + 16) * coverage, MemoryUtil.memGetFloat(v + 20) * coverage);
				}
			}
			// The finished mesh becomes a vertex buffer that is tracked in FRAME_BUFFERS, so
			// renderToTexture closes it.
			try (class_9801 mesh = builder.method_60800()) {
				vertices = RenderSystem.getDevice().createBuffer(() -> "Stella Lumina vertices", GpuBuffer.USAGE_VERTEX, mesh.method_60818());
				FRAME_BUFFERS.add(vertices);
			}
		}
	}

	/**
	 * Buffers, VAOs, programs, shaders and textures all draw from nextId, so ids never collide
	 * across kinds.
	 */
	public static int glGenBuffers() {
		return VulkanActive.active ? nextId++ : GL33C.glGenBuffers();
	}

	public static int glGenVertexArrays() {
		return VulkanActive.active ? nextId++ : GL33C.glGenVertexArrays();
	}

	public static int glCreateProgram() {
		return VulkanActive.active ? nextId++ : GL33C.glCreateProgram();
	}

	public static int glCreateShader(int type) {
		return VulkanActive.active ? nextId++ : GL33C.glCreateShader(type);
	}

	/**
	 * Always reports GL_TRUE, so any compile or link status check passes.
	 */
	public static int glGetProgrami(int program, int pname) {
		return VulkanActive.active ? GL11.GL_TRUE : GL33C.glGetProgrami(program, pname);
	}

	public static int glGetShaderi(int shader, int pname) {
		return VulkanActive.active ? GL11.GL_TRUE : GL33C.glGetShaderi(shader, pname);
	}

	public static String glGetProgramInfoLog(int program) {
		return VulkanActive.active ? "" : GL33C.glGetProgramInfoLog(program);
	}

	public static String glGetShaderInfoLog(int shader) {
		return VulkanActive.active ? "" : GL33C.glGetShaderInfoLog(shader);
	}

	public static int glGetUniformLocation(int program, CharSequence name) {
		return VulkanActive.active ? 0 : GL33C.glGetUniformLocation(program, name);
	}

	/**
	 * Both queries report 0, and glIsEnabled reports false.
	 */
	public static int glGetInteger(int pname) {
		return VulkanActive.active ? 0 : GL33C.glGetInteger(pname);
	}

	public static boolean glIsEnabled(int cap) {
		return !VulkanActive.active && GL33C.glIsEnabled(cap);
	}

	/**
	 * When active, params is left untouched.
	 */
	public static void glGetIntegerv(int pname, int[] params) {
		if (!VulkanActive.active) GL33C.glGetIntegerv(pname, params);
	}

	/**
	 * The calls from here on have no effect while Vulkan is active.
	 */
	public static void glActiveTexture(int texture) {
		if (!VulkanActive.active) GL33C.glActiveTexture(texture);
	}

	public static void glAttachShader(int program, int shader) {
		if (!VulkanActive.active) GL33C.glAttachShader(program, shader);
	}

	public static void glBindBuffer(int target, int buffer) {
		if (!VulkanActive.active) GL33C.glBindBuffer(target, buffer);
	}

	public static void glBindSampler(int unit, int sampler) {
		if (!VulkanActive.active) GL33C.glBindSampler(unit, sampler);
	}

	public static void glBlendFuncSeparate(int sfactorRGB, int dfactorRGB, int sfactorAlpha, int dfactorAlpha) {
		if (!VulkanActive.active) GL33C.glBlendFuncSeparate(sfactorRGB, dfactorRGB, sfactorAlpha, dfactorAlpha);
	}

	public static void glBufferData(int target, long size, int usage) {
		if (!VulkanActive.active) GL33C.glBufferData(target, size, usage);
	}

	public static void glColorMask(boolean red, boolean green, boolean blue, boolean alpha) {
		if (!VulkanActive.active) GL33C.glColorMask(red, green, blue, alpha);
	}

	public static void glCompileShader(int shader) {
		if (!VulkanActive.active) GL33C.glCompileShader(shader);
	}

	public static void glDeleteBuffers(int buffer) {
		if (!VulkanActive.active) GL33C.glDeleteBuffers(buffer);
	}

	public static void glDeleteProgram(int program) {
		if (!VulkanActive.active) GL33C.glDeleteProgram(program);
	}

	public static void glDeleteShader(int shader) {
		if (!VulkanActive.active) GL33C.glDeleteShader(shader);
	}

	public static void glDeleteVertexArrays(int array) {
		if (!VulkanActive.active) GL33C.glDeleteVertexArrays(array);
	}

	public static void glEnableVertexAttribArray(int index) {
		if (!VulkanActive.active) GL33C.glEnableVertexAttribArray(index);
	}

	public static void glLinkProgram(int program) {
		if (!VulkanActive.active) GL33C.glLinkProgram(program);
	}

	public static void glPixelStorei(int pname, int param) {
		if (!VulkanActive.active) GL33C.glPixelStorei(pname, param);
	}

	public static void glShaderSource(int shader, CharSequence string) {
		if (!VulkanActive.active) GL33C.glShaderSource(shader, string);
	}

	public static void glTexParameteri(int target, int pname, int param) {
		if (!VulkanActive.active) GL33C.glTexParameteri(target, pname, param);
	}

	public static void glUniform1i(int location, int v0) {
		if (!VulkanActive.active) GL33C.glUniform1i(location, v0);
	}

	public static void glUniformMatrix4fv(int location, boolean transpose, float[] value) {
		if (!VulkanActive.active) GL33C.glUniformMatrix4fv(location, transpose, value);
	}

	public static void glUseProgram(int program) {
		if (!VulkanActive.active) GL33C.glUseProgram(program);
	}

	/**
	 * The view is closed before its texture. Nulling both lets glGenerateMipmap detect a texture
	 * that has no storage.
	 */
	private static void close(Texture texture) {
		if (texture.view != null) texture.view.close();
		if (texture.texture != null) texture.texture.close();
		texture.view = null;
		texture.texture = null;
	}

	/**
	 * While Vulkan is active, internalFormat, border and type are ignored and storage is always
	 * RGBA8. Uploads to levels other than 0 are dropped, so lower levels come only from
	 * glGenerateMipmap.
	 */
	public static void glTexImage2D(int target, int level, int internalFormat, int width, int height, int border, int format, int type, ByteBuffer pixels) {
		if (!VulkanActive.active) {
			GL33C.glTexImage2D(target, level, internalFormat, width, height, border, format, type, pixels);
			return;
		}
		// The pass ends before the texture is replaced or written, because a draw in it may sample
		// this texture.
		endPass();
		Texture texture = TEXTURES.get(boundTexture);
		if (texture == null || level != 0) return;
		close(texture);
		GpuDevice device = RenderSystem.getDevice();
		// Allocate the full mip chain; glGenerateMipmap fills the lower levels.
		int mips = 32 - Integer.numberOfLeadingZeros(Math.max(width, height));
		texture.texture = device.createTexture(() -> "Stella Lumina " + boundTexture, GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_RENDER_ATTACHMENT, TextureFormat.RGBA8, width, height, 1, mips);
		texture.view = device.createTextureView(texture.texture);
		// Every new upload resets the flag until glGenerateMipmap runs again.
		texture.mipmapped = false;
		// A null pixel buffer only allocates storage.
		if (pixels == null) return;
		// Single-channel coverage uploads are expanded to RGBA.
		ByteBuffer rgba = pixels;
		if (format == GL11.GL_RED) {
			rgba = MemoryUtil.memAlloc(width * height * 4);
			for (int i = 0; i < width * height; i++) {
				// Reads by absolute index, so the caller's buffer position does not move. A byte
				// of 0x80 becomes four 0x80 bytes, which is premultiplied white at that coverage.
				byte coverage = pixels.get(pixels.position() + i);
				rgba.put(i * 4, coverage).put(i * 4 + 1, coverage).put(i * 4 + 2, coverage).put(i * 4 + 3, coverage);
			}
		}
		try {
			// Writes all of level 0 at the origin.
			device.createCommandEncoder().writeToTexture(texture.texture, rgba, class_1011.class_1012.field_4997, 0, 0, 0, 0, width, height);
		} finally {
			// Frees only the expanded copy and never the caller's buffer.
			if (rgba != pixels) MemoryUtil.memFree(rgba);
		}
	}

	/**
	 * Uses the texture bound by glBindTexture. The target argument matters only in the GL path.
	 */
	public static void glGenerateMipmap(int target) {
		if (!VulkanActive.active) {
			GL33C.glGenerateMipmap(target);
			return;
		}
		Texture texture = TEXTURES.get(boundTexture);
		if (texture == null || texture.texture == null) return;
		// The pass is closed before XaeroVulkan.generateMipmaps works on the texture. Setting
		// mipmapped afterwards changes the sampler that glDrawArrays binds.
		endPass();
		XaeroVulkan.generateMipmaps(texture.texture);
		texture.mipmapped = true;
	}

	/**
	 * The id is stored without checking, and an id missing from TEXTURES is handled at draw or
	 * upload time.
	 */
	public static void glBindTexture(int target, int texture) {
		if (!VulkanActive.active) GL33C.glBindTexture(target, texture);
		else boundTexture = texture;
	}

	public static void glBindVertexArray(int array) {
		if (!VulkanActive.active) GL33C.glBindVertexArray(array);
		else boundVao = array;
	}

	/**
	 * Only the stride is kept, and each call overwrites the entry for the bound VAO.
	 */
	public static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, long pointer) {
		if (!VulkanActive.active) GL33C.glVertexAttribPointer(index, size, type, normalized, stride, pointer);
		else STRIDES.put(boundVao, stride);
	}

	/**
	 * Any other source factor, together with dfactor, selects the normal SHAPE blend.
	 */
	public static void glBlendFunc(int sfactor, int dfactor) {
		if (!VulkanActive.active) GL33C.glBlendFunc(sfactor, dfactor);
		else maskBlend = sfactor == GL11.GL_DST_ALPHA;
	}

	/**
	 * Only the scissor test is tracked, and other capabilities are ignored.
	 */
	public static void glEnable(int cap) {
		if (!VulkanActive.active) GL33C.glEnable(cap);
		else if (cap == GL11.GL_SCISSOR_TEST) scissor = true;
	}

	public static void glDisable(int cap) {
		if (!VulkanActive.active) GL33C.glDisable(cap);
		else if (cap == GL11.GL_SCISSOR_TEST) scissor = false;
	}

	/**
	 * Stored values take effect on the next glDrawArrays, and only while the scissor test is
	 * enabled.
	 */
	public static void glScissor(int x, int y, int width, int height) {
		if (!VulkanActive.active) {
			GL33C.glScissor(x, y, width, height);
			return;
		}
		scissorX = x;
		scissorY = y;
		scissorW = width;
		scissorH = height;
	}

	/**
	 * Deleting an unknown id does nothing.
	 */
	public static void glDeleteTextures(int texture) {
		if (!VulkanActive.active) GL33C.glDeleteTextures(texture);
		else {
			Texture removed = TEXTURES.remove(texture);
			if (removed != null) {
				close(removed);
			}
		}
	}

	/**
	 * Registers an empty entry so that a later bind and upload can find it.
	 */
	public static int glGenTextures() {
		if (!VulkanActive.active) return GL33C.glGenTextures();
		int texture = nextId;
		nextId++;
		TEXTURES.put(texture, new Texture());
		return texture;
	}
}
