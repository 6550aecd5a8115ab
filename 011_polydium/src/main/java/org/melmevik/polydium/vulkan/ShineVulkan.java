/*
 * Adapts the Shine mod's colored-light, bloom and rim-mask terrain rendering to the Vulkan path by
 * patching the terrain GLSL and feeding it a std140 uniform block in place of GL uniforms. While
 * Vulkan is active, the GL uniform calls below are intercepted: they return fixed fake locations
 * and copy values into static arrays, marking the block dirty. A pass runs beginPass, then
 * prepareRegion for each region, then bindPass, then bindRegion in the same region order, and
 * finally endPass. prepareRegion asks Shine to upload and writes a new slice only when the block
 * is dirty. Shine's own entry points are reached through method handles resolved once.
 */
package org.melmevik.polydium.vulkan;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.shaders.ShaderType;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;
import net.minecraft.class_11280;
import net.minecraft.class_12137;
import net.minecraft.class_276;
import net.minecraft.class_2960;

import org.lwjgl.opengl.GL20;
import org.melmevik.polydium.compat.Mods;
import org.melmevik.polydium.vulkan.compat.RenderArea;
import org.melmevik.polydium.vulkan.compat.RenderPassDescriptor;

public final class ShineVulkan {
	public static final boolean LOADED = Mods.loaded("shine");

	private static final int PROGRAM = 1;
	private static final int MAX_LIGHTS = 64;
	/**
	 * Fake uniform locations handed out by glGetUniformLocation while Vulkan is active;
	 * glUniform1i and glUniform4fv recognise them and route the writes into the static arrays.
	 */
	private static final int COUNT = 0;
	private static final int POS_RADIUS = 1;
	private static final int COLOR = 2;
	/**
	 * Byte size of one ShineTerrain std140 block: two ints padded to 16 bytes, then two arrays of
	 * 64 vec4 at 1024 bytes each, so 16 + 1024 + 1024 = 2064, matching the offsets Block writes.
	 */
	private static final int BLOCK_SIZE = 2064;
	/**
	 * Passed as the region size to Shine's region check and added to the origin to form the upload
	 * bounds; for example, origin (256, 0, -128) gives bounds up to (384, 64, 0).
	 */
	private static final int REGION_WIDTH = 128;
	private static final int REGION_HEIGHT = 64;
	private static final int REGION_LENGTH = 128;

	private ShineVulkan() {
	}

	/**
	 * Builds a pass with three color attachments in slot order: main color, Shine source target,
	 * Shine mask target, matching fragment outputs at locations 0, 1 and 2 in the patched shader.
	 * A null Shine target gets an unused attachment so later slots keep their index. Depth is
	 * attached only when target.method_71640 is non-null, and the render area covers mip level 0
	 * of the color view.
	 */
	public static VulkanRenderPass createRenderPass(VulkanDevice device, class_276 target) {
		class_276 bloom = (class_276) Shine.call(Shine.SOURCE_TARGET);
		class_276 rim = (class_276) Shine.call(Shine.MASK_TARGET);
		GpuTextureView colorView = target.method_71639();
		RenderPassDescriptor descriptor = RenderPassDescriptor.create(() -> "Terrain")
			.withColorAttachment(colorView, Optional.empty());
		if (bloom != null) descriptor.withColorAttachment(bloom.method_71639());
		else descriptor.withUnusedColorAttachment();
		if (rim != null) descriptor.withColorAttachment(rim.method_71639());
		else descriptor.withUnusedColorAttachment();
		if (target.method_71640() != null)
			descriptor.withDepthAttachment(target.method_71640(), OptionalDouble.empty());
		descriptor.withRenderArea(new RenderArea(0, 0, colorView.getWidth(0), colorView.getHeight(0)));
		return (VulkanRenderPass) device.createCommandEncoder().createRenderPass(descriptor);
	}

	/**
	 * True only when Shine exposes a mask view and reports custom masks; Block writes it as
	 * u_ShineUseMasks, and the shader uses a mask of 1.0 when it is 0.
	 */
	private static boolean useMasks;
	private static int lightCount;
	/**
	 * Flat xyzw arrays for up to 64 lights, filled by glUniform4fv and read by Block; lights
	 * beyond lightCount keep whatever values were last written.
	 */
	private static final float[] posRadius = new float[MAX_LIGHTS * 4];
	private static final float[] color = new float[MAX_LIGHTS * 4];
	/**
	 * Set whenever light data may have changed, so the next prepareRegion writes a fresh block;
	 * while false, regions reuse the last slice.
	 */
	private static boolean dirty;
	private static class_11280<Block> storage;
	private static GpuBufferSlice slice;
	/**
	 * Slices in the order regions were prepared; nextSlice walks this list during bindRegion.
	 */
	private static final List<GpuBufferSlice> slices = new ArrayList<>();
	private static int nextSlice;

	/**
	 * Must run before the pass's prepareRegion calls: it selects and uploads Shine's program,
	 * empties the slice list, and forces the first region to write a new block.
	 */
	public static void beginPass() {
		useMasks = Shine.call(Shine.MASK_VIEW) != null && (boolean) Shine.call(Shine.HAS_CUSTOM_MASKS);
		Shine.run(Shine.SET_PROGRAM, PROGRAM);
		Shine.run(Shine.UPLOAD, PROGRAM);
		slices.clear();
		nextSlice = 0;
		dirty = true;
	}

	public static void prepareRegion(RenderRegion region) {
		int x = region.getOriginX();
		int y = region.getOriginY();
		int z = region.getOriginZ();
		try {
			// invokeExact needs the call's types to match the handle exactly, hence the boolean
			// cast and the explicit double casts; any throwable from the handle is rethrown
			// unchecked.
			if ((boolean) Shine.SHOULD_UPLOAD_REGION.invokeExact(PROGRAM, x, y, z, REGION_WIDTH, REGION_HEIGHT, REGION_LENGTH))
				Shine.UPLOAD_BOUNDS.invokeExact(PROGRAM, (double) x, (double) y, (double) z, (double) (x + REGION_WIDTH), (double) (y + REGION_HEIGHT), (double) (z + REGION_LENGTH));
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}
		// Checked after Shine's upload so that any uniform writes it makes through the intercepted
		// calls land in this region's block.
		if (dirty) {
			// Created lazily on first use with the block size and light count; later calls reuse
			// it.
			if (storage == null) storage = new class_11280<>("Shine terrain UBO", BLOCK_SIZE, MAX_LIGHTS);
			slice = storage.method_71102(new Block());
			dirty = false;
		}
		// Each region gets one entry, shared with earlier regions when nothing changed, so
		// bindRegion can index in the same order.
		slices.add(slice);
	}

	/**
	 * Binds Shine's mask view with a nearest-filter sampler from the cache. Without a mask view it
	 * binds the block atlas and its sampler instead, so u_ShineMaskTex always has a texture.
	 */
	public static void bindPass(VulkanRenderPass pass, GpuTextureView blockAtlas, class_12137 blockSampler) {
		GpuTextureView mask = (GpuTextureView) Shine.call(Shine.MASK_VIEW);
		pass.bindTexture("u_ShineMaskTex", mask != null ? mask : blockAtlas,
			mask != null ? RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST) : blockSampler);
	}

	/**
	 * Consumes the next prepared slice; calling it more often than prepareRegion ran in this pass
	 * makes slices.get throw IndexOutOfBoundsException.
	 */
	public static void bindRegion(VulkanRenderPass pass) {
		pass.setUniform("ShineTerrain", slices.get(nextSlice++));
	}

	public static void endPass() {
		Shine.run(Shine.SET_PROGRAM, 0);
	}

	public static void endFrame() {
		// Does nothing until prepareRegion has created storage.
		if (storage != null) storage.method_71100();
	}

	/**
	 * Lays the static light state into the std140 layout of BLOCK: flag at offset 0, count at 4,
	 * positions from 16 and colors from 1040, each float at i * 4 for i in 0 to 255. Absolute puts
	 * leave the buffer position unchanged, and the values are read at the time method_71104 runs.
	 */
	private static final class Block implements class_11280.class_11281 {
		@Override
		public void method_71104(ByteBuffer buffer) {
			int base = buffer.position();
			buffer.putInt(base, useMasks ? 1 : 0);
			buffer.putInt(base + 4, lightCount);
			for (int i = 0; i < MAX_LIGHTS * 4; i++) {
				buffer.putFloat(base + 16 + i * 4, posRadius[i]);
				buffer.putFloat(base + 16 + 1024 + i * 4, color[i]);
			}
		}
	}

	/**
	 * Under OpenGL this passes straight through; under Vulkan it maps the three Shine uniform
	 * names to the fake locations and every other name to -1.
	 */
	public static int glGetUniformLocation(int program, CharSequence name) {
		if (!VulkanActive.active) return GL20.glGetUniformLocation(program, name);
		return switch (name.toString()) {
			case "u_ShineColoredLightCount" -> COUNT;
			case "u_ShineColoredLightPosRadius" -> POS_RADIUS;
			case "u_ShineColoredLightColor" -> COLOR;
			default -> -1;
		};
	}

	public static void glUniform1i(int location, int value) {
		if (!VulkanActive.active) GL20.glUniform1i(location, value);
		else if (location == COUNT) {
			// Capped at 64 so the shader loop stays inside its arrays; a count of 0 or less makes
			// the shader skip colored light entirely.
			lightCount = Math.min(value, MAX_LIGHTS);
			dirty = true;
		}
	}

	/**
	 * Copies from the buffer's current position without moving it, at most 256 floats. For
	 * example, 8 floats fill the first two lights and leave the rest unchanged. Unknown locations
	 * are ignored.
	 */
	public static void glUniform4fv(int location, FloatBuffer value) {
		if (!VulkanActive.active) {
			GL20.glUniform4fv(location, value);
			return;
		}
		float[] target = location == POS_RADIUS ? posRadius : location == COLOR ? color : null;
		if (target != null) {
			value.get(value.position(), target, 0, Math.min(value.remaining(), target.length));
			dirty = true;
		}
	}

	/**
	 * Returns Boolean.TRUE while Vulkan is active and otherwise hands back the argument unchanged.
	 */
	public static Object attachmentGate(Object directStateAccess) {
		return VulkanActive.active ? Boolean.TRUE : directStateAccess;
	}

	/**
	 * Method handles into the Shine mod, resolved once when this nested class initialises; a
	 * missing class or method surfaces as ExceptionInInitializerError on first use.
	 */
	private static final class Shine {
		static final MethodHandle SOURCE_TARGET;
		static final MethodHandle MASK_TARGET;
		static final MethodHandle MASK_VIEW;
		static final MethodHandle HAS_CUSTOM_MASKS;
		static final MethodHandle SET_PROGRAM;
		static final MethodHandle UPLOAD;
		static final MethodHandle SHOULD_UPLOAD_REGION;
		static final MethodHandle UPLOAD_BOUNDS;

		static {
			try {
				MethodHandles.Lookup lookup = MethodHandles.publicLookup();
				SOURCE_TARGET = getter(lookup, "com.bloom.client.render.BloomSourceRenderer", "getSourceTarget", class_276.class);
				MASK_TARGET = getter(lookup, "com.bloom.client.rimlight.render.RimLightMaskRenderer", "getMaskTarget", class_276.class);
				MASK_VIEW = getter(lookup, "com.bloom.client.render.BloomMaskAtlas", "getMaskTextureView", GpuTextureView.class);
				HAS_CUSTOM_MASKS = getter(lookup, "com.bloom.client.config.BloomMaskConfig", "hasCustomMasks", boolean.class);
				Class<?> lights = Class.forName("com.bloom.client.coloredlight.ColoredLightRenderer");
				SET_PROGRAM = lookup.findStatic(lights, "setCurrentSodiumProgramId", MethodType.methodType(void.class, int.class));
				UPLOAD = lookup.findStatic(lights, "uploadSodiumUniforms", MethodType.methodType(void.class, int.class));
				SHOULD_UPLOAD_REGION = lookup.findStatic(lights, "shouldUploadSodiumUniformsForRegion",
					MethodType.methodType(boolean.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class));
				UPLOAD_BOUNDS = lookup.findStatic(lights, "uploadSodiumUniformsForBounds",
					MethodType.methodType(void.class, int.class, double.class, double.class, double.class, double.class, double.class, double.class));
			} catch (ReflectiveOperationException e) {
				throw new ExceptionInInitializerError(e);
			}
		}

		/**
		 * Resolves a no-argument static getter and adapts its return type to Object, so call can
		 * use one invokeExact signature for every getter, boxing the boolean of hasCustomMasks.
		 */
		private static MethodHandle getter(MethodHandles.Lookup lookup, String owner, String name, Class<?> type)
			throws ReflectiveOperationException {
			return lookup.findStatic(Class.forName(owner), name, MethodType.methodType(type))
				.asType(MethodType.methodType(Object.class));
		}

		/**
		 * Wraps any throwable in RuntimeException.
		 */
		static Object call(MethodHandle handle) {
			try {
				return handle.invokeExact();
			} catch (Throwable t) {
				throw new RuntimeException(t);
			}
		}

		static void run(MethodHandle handle, int value) {
			try {
				handle.invokeExact(value);
			} catch (Throwable t) {
				throw new RuntimeException(t);
			}
		}
	}

	/**
	 * Only these two shader ids are rewritten; shader passes all others through unchanged.
	 */
	private static final class_2960 TERRAIN_SHADER = class_2960.method_60655("polydium", "sodium/block_layer_opaque");
	private static final class_2960 VANILLA_TERRAIN_SHADER = class_2960.method_60656("core/terrain");
	/**
	 * std140 block shared by both patched stages; its member order and sizes fix the offsets Block
	 * writes and BLOCK_SIZE.
	 */
	private static final String BLOCK = """
		layout(std140) uniform ShineTerrain {
		    int u_ShineUseMasks;
		    int u_ShineColoredLightCount;
		    vec4 u_ShineColoredLightPosRadius[64];
		    vec4 u_ShineColoredLightColor[64];
		};
		""";

	/**
	 * Returns the source untouched unless it mentions the light count uniform or MaskSampler; each
	 * replace is a no-op when its declaration text is absent.
	 */
	private static String vanillaTerrain(String source) {
		// Turns Shine's colored-light uniforms in the vanilla terrain shader into plain globals with no lights.
		if (!source.contains("u_ShineColoredLightCount") && !source.contains("MaskSampler")) return source;
		return source
			.replace("uniform int u_ShineColoredLightCount;", "const int u_ShineColoredLightCount = 0;")
			.replace("uniform vec4 u_ShineColoredLightPosRadius[64];", "vec4 u_ShineColoredLightPosRadius[64];")
			.replace("uniform vec4 u_ShineColoredLightColor[64];", "vec4 u_ShineColoredLightColor[64];");
	}

	/**
	 * Returns the source as given, null included, when Shine isn't loaded. For TERRAIN_SHADER,
	 * vertex sources get the vertex patch and every other stage gets the fragment patch.
	 */
	static String shader(class_2960 id, ShaderType type, String source) {
		if (!LOADED || source == null) return source;
		if (id.equals(VANILLA_TERRAIN_SHADER)) return vanillaTerrain(source);
		if (!id.equals(TERRAIN_SHADER)) return source;
		return type == ShaderType.VERTEX ? vertex(source) : fragment(source);
	}

	/**
	 * Each replace requires its anchor text, so a source without it fails loudly. This stage adds
	 * flat outputs for the material and rim flag, the uniform block and light functions, then
	 * rewrites the lightmap lookup.
	 */
	private static String vertex(String source) {
		String shader = source.replace("\r\n", "\n");
		shader = replace(shader, "out vec2 v_TexCoord;",
			"out vec2 v_TexCoord;\nflat out uint v_Material;\nflat out uint v_ShineRimLightIncluded;");
		shader = replace(shader, "uniform sampler2D u_LightTex; // The light map texture sampler",
			"uniform sampler2D u_LightTex; // The light map texture sampler\n"
				+ BLOCK + """

				vec3 shine_colored_light_tonemap(vec3 c) {
				    float l = dot(c, vec3(0.2126, 0.7152, 0.0722));
				    vec3 tc = c / (c + 1.0);
				    return mix(c / (l + 1.0), tc, tc);
				}

				vec4 shine_apply_colored_light(vec3 position, vec4 baseColor, vec2 lightUv) {
				    vec3 lightColor = vec3(0.0);
				    float blockLight = smoothstep(0.5 / 16.0, 20.5 / 16.0, clamp(lightUv.x, 0.0, 1.0));
				    if (u_ShineColoredLightCount <= 0 || blockLight <= 0.0) {
				        return baseColor;
				    }
				    float lightScale = blockLight * 3.5;
				    for (int i = 0; i < u_ShineColoredLightCount; ++i) {
				        vec4 posRadius = u_ShineColoredLightPosRadius[i];
				        vec4 colorIntensity = u_ShineColoredLightColor[i];
				        vec3 delta = posRadius.xyz - position;
				        float distSqr = dot(delta, delta);
				        float radiusSqr = posRadius.w * posRadius.w;
				        if (distSqr >= radiusSqr) {
				            continue;
				        }
				        float intensity = smoothstep(0.0, 1.0, 1.0 - sqrt(distSqr) * colorIntensity.a);
				        lightColor = max(lightColor, colorIntensity.rgb * intensity * lightScale);
				    }
				    if (dot(lightColor, vec3(1.0)) <= 0.0) {
				        return baseColor;
				    }
				    return vec4(baseColor.rgb + clamp(shine_colored_light_tonemap(lightColor), 0.0, 1.0), baseColor.a);
				}
				""");
		// The low bit of the lightmap x coordinate carries the rim-light flag. For example, x =
		// 0.5 gives 128 and flag 0, while x = 129/256 gives 129 and flag 1; masking with 254
		// restores 128 before sampling.
		return replace(shader, "v_Color = _vert_color * texture(u_LightTex, _vert_tex_light_coord);", """
			    uint shineLightX = uint(round(_vert_tex_light_coord.x * 256.0));
			    uint shineLightY = uint(round(_vert_tex_light_coord.y * 256.0));
			    v_ShineRimLightIncluded = shineLightX & 1u;
			    vec2 shineLightCoord = vec2(float(shineLightX & 254u), float(shineLightY)) / vec2(256.0);
			    v_Color = _vert_color * texture(u_LightTex, shineLightCoord);
			    v_Color = shine_apply_colored_light(position, v_Color, shineLightCoord);
			    v_Material = _material_params;
			""");
	}

	/**
	 * Adds the mask sampler, two extra outputs at locations 1 and 2 matching the attachments from
	 * createRenderPass, flat inputs from the vertex stage and helper functions, then appends bloom
	 * and rim output after the fog write.
	 */
	private static String fragment(String source) {
		String shader = source.replace("\r\n", "\n");
		shader = replace(shader, "uniform sampler2D u_BlockTex; // The block texture",
			"uniform sampler2D u_BlockTex; // The block texture\n"
				+ "uniform sampler2D u_ShineMaskTex; // Shine runtime mask atlas\n"
				+ BLOCK + """

				vec2 shine_nearest_uv(vec2 uv, vec2 pixelSize) {
				    vec2 du = dFdx(uv);
				    vec2 dv = dFdy(uv);
				    vec2 texelScreenSize = sqrt(du * du + dv * dv);
				    vec2 safeTexelScreenSize = max(texelScreenSize, vec2(1.0e-6));
				    vec2 uvTexelCoords = uv / pixelSize;
				    vec2 texelCenter = round(uvTexelCoords) - 0.5f;
				    vec2 texelOffset = uvTexelCoords - texelCenter;
				    texelOffset = (texelOffset - 0.5f) * pixelSize / safeTexelScreenSize + 0.5f;
				    texelOffset = clamp(texelOffset, 0.0f, 1.0f);
				    return (texelCenter + texelOffset) * pixelSize;
				}

				float shine_sample_mask(vec2 uv) {
				    ivec2 maskSize = textureSize(u_ShineMaskTex, 0);
				    ivec2 texel = ivec2(floor(uv * vec2(maskSize)));
				    texel = clamp(texel, ivec2(0), maskSize - ivec2(1));
				    return texelFetch(u_ShineMaskTex, texel, 0).r;
				}

				vec4 shine_sample_base_texel(sampler2D source, vec2 uv) {
				    ivec2 atlasSize = textureSize(source, 0);
				    ivec2 texel = ivec2(floor(uv * vec2(atlasSize)));
				    texel = clamp(texel, ivec2(0), atlasSize - ivec2(1));
				    return texelFetch(source, texel, 0);
				}
				""");
		shader = replace(shader, "out vec4 fragColor; // The output fragment for the color framebuffer",
			"layout(location = 0) out vec4 fragColor; // The output fragment for the color framebuffer\n"
				+ "layout(location = 1) out vec4 bloomColor;\n"
				+ "layout(location = 2) out vec4 shineRimMaskColor;");
		shader = replace(shader, "in float fadeFactor;",
			"in float fadeFactor;\n"
				+ "flat in uint v_Material;\n"
				+ "flat in uint v_ShineRimLightIncluded;");
		// Source strength uses bits 3 to 7 of the material. Codes 0 to 20 map to 0 through 1.0 in
		// steps of 0.05, and codes 21 to 31 map to 1 + (code - 20) * 4/11, so 31 gives 5.0.
		shader = replace(shader, "void main() {", """
			float shine_decode_source_strength(uint packedMaterial) {
			    uint sourceCode = (packedMaterial >> 3u) & 0x1Fu;
			    if (sourceCode <= 20u) {
			        return float(sourceCode) * 0.05;
			    }
			    return 1.0 + float(sourceCode - 20u) * (4.0 / 11.0);
			}

			float shine_decode_rim_mask(uint packedMaterial) {
			    return ((packedMaterial >> 8u) & 1u) == 1u ? 1.0 : 0.0;
			}

			void main() {""");
		// Bloom alpha is strength times mask divided by 5 and clamped, so code 31 with a full mask
		// gives 1.0. Fragments failing the mask or strength test write zero bloom, and the rim
		// mask output is the flag passed from the vertex stage.
		return replace(shader, """
			fragColor = _linearFog(color, v_FragDistance, u_FogColor, u_EnvironmentFog, u_RenderFog, fadeFactor);
			}""", """
			fragColor = _linearFog(color, v_FragDistance, u_FogColor, u_EnvironmentFog, u_RenderFog, fadeFactor);
			    shineRimMaskColor = vec4(float(v_ShineRimLightIncluded));
			    float maskValue = (u_ShineUseMasks == 0) ? 1.0 : shine_sample_mask(shine_nearest_uv(v_TexCoord, u_TexelSize));
			    float bloomStrength = shine_decode_source_strength(v_Material);
			    if (maskValue <= 0.5 || bloomStrength <= 1.0e-5) {
			        bloomColor = vec4(0.0);
			    } else {
			        float fogValue = max(1.0 - fadeFactor, total_fog_value(v_FragDistance.y, v_FragDistance.x, u_EnvironmentFog.x, u_EnvironmentFog.y, u_RenderFog.x, u_RenderFog.y));
			        float fogAttenuation = 1.0 - fogValue;
			        vec4 shineSource = shine_sample_base_texel(u_BlockTex, shine_nearest_uv(v_TexCoord, u_TexelSize)) * v_Color;
			        vec4 shineFoggedSource = _linearFog(shineSource, v_FragDistance, u_FogColor, u_EnvironmentFog, u_RenderFog, fadeFactor);
			        bloomColor = vec4(shineFoggedSource.rgb * shineFoggedSource.a * fogAttenuation, clamp((bloomStrength * maskValue) / 5.0, 0.0, 1.0));
			    }
			}
			""");
	}

	/**
	 * Throws IllegalStateException naming the anchor when it is absent; otherwise replaces every
	 * occurrence.
	 */
	private static String replace(String shader, String target, String replacement) {
		if (!shader.contains(target))
			throw new IllegalStateException("Shine Vulkan terrain patch: missing '" + target + "'");
		return shader.replace(target, replacement);
	}
}
