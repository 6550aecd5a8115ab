/*
 * Draws an enchantment glint over baked GUI item blits as a separate element. queue records a blit
 * when GuiItemBake.glintOverlay accepts the item state. take is offered each element and returns
 * an Overlay only for that same blit instance, then empties the pending slot. The Overlay repeats
 * the blit's quad with a pipeline that samples the atlas and glint textures together. The sprite's
 * u/v pass through the glint texturing matrix, the blit's own u/v are packed into the vertex
 * colour, and its RGB tint goes in z. The matrix is re-read after each clear, and the texture
 * setup is reused until the atlas or glint view changes.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.TextureTransform;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fc;
import org.joml.Matrix4f;
import org.melmevik.polydium.mixin.client.perf.GuiItemGlintPipelinesAccessor;

/**
 * Enchantment glint for baked GUI items, drawn as an overlay element over the item's blit.
 *
 * <p>A blit is queued only when {@link GuiItemBake#glintOverlay} accepts the item; the overlay then samples the atlas
 * and the glint texture together, transforming the sprite's u/v with vanilla's glint texturing matrix.
 */
public final class GuiItemGlint {
    public static boolean withoutFoil;

    private static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/misc/enchanted_glint_item.png");

    /**
     * Matched against elements by identity in take. pendingSprite is read only when pending
     * matched.
     */
    private static BlitRenderState pending;
    private static TextureAtlasSprite pendingSprite;

    private static boolean transformed;
    /**
     * Six entries of the glint matrix, applied as a 2D affine map: u' = m00*u + m10*v + m30 and v'
     * = m01*u + m11*v + m31.
     */
    private static float m00;
    private static float m10;
    private static float m30;
    private static float m01;
    private static float m11;
    private static float m31;
    private static TextureSetup textures;

    private GuiItemGlint() {
    }

    /**
     * The else branch drops any earlier blit, so a later element cannot match a stale one.
     */
    public static void queue(ItemStackRenderState state, BlitRenderState source) {
        if (GuiItemBake.glintOverlay(state)) {
            pending = source;
            pendingSprite = ((GuiItemBake.Access) state).polydium$glintSprite();
        } else {
            pending = null;
        }
    }

    public static void clear() {
        pending = null;
        transformed = false;
    }

    /**
     * The overlay element for the queued blit, or null for every other element.
     */
    public static GuiElementRenderState take(GuiElementRenderState element) {
        if (element != pending) return null;
        BlitRenderState blit = pending;
        pending = null;
        // Blits whose RGB bits are all zero get no overlay, whatever their alpha; for example,
        // 0xFF000000 & 0xFFFFFF is 0.
        if ((blit.color() & 0xFFFFFF) == 0) return null;
        updateTransform();
        return new Overlay(blit, textures(blit.textureSetup().texure0()), pendingSprite);
    }

    private static void updateTransform() {
        if (transformed) return;
        transformed = true;

        Matrix4f matrix = TextureTransform.GLINT_TEXTURING.getMatrix();
        m00 = matrix.m00();
        m10 = matrix.m10();
        m30 = matrix.m30();
        m01 = matrix.m01();
        m11 = matrix.m11();
        m31 = matrix.m31();
    }

    /**
     * The atlas is sampled with NEAREST and the glint with LINEAR, both repeating. The setup is
     * rebuilt only when either view instance differs from the cached one.
     */
    private static TextureSetup textures(GpuTextureView atlas) {
        GpuTextureView glint = Minecraft.getInstance().getTextureManager().getTexture(TEXTURE).getTextureView();
        if (textures == null || textures.texure0() != atlas || textures.texure1() != glint) {
            textures = TextureSetup.doubleTexture(
                atlas, RenderSystem.getSamplerCache().getRepeat(FilterMode.NEAREST),
                glint, RenderSystem.getSamplerCache().getRepeat(FilterMode.LINEAR)
            );
        }
        return textures;
    }

    /** Packs u and v, clamped to [0, 1], as 16-bit unorm values spread over the four colour bytes. */
    private static int pack(float u, float v) {
        int pu = Math.round(Math.clamp(u, 0.0F, 1.0F) * 65535.0F);
        int pv = Math.round(Math.clamp(v, 0.0F, 1.0F) * 65535.0F);
        // For example, u=0.5 and v=1 give pu=32768 (0x8000) and pv=65535 (0xFFFF), which pack to
        // 0xFF8000FF: the low byte of v, both bytes of u, then the high byte of v.
        return (pv & 0xFF) << 24 | (pu >>> 8) << 16 | (pu & 0xFF) << 8 | pv >>> 8;
    }

    private static final class Pipeline {
        /**
         * Extends the GUI textured snippet with a second sampler for the glint texture, a Globals
         * uniform buffer and glint blending.
         */
        static final RenderPipeline GLINT = RenderPipeline.builder(GuiItemGlintPipelinesAccessor.polydium$guiTexturedSnippet())
            .withLocation(Identifier.fromNamespaceAndPath("polydium", "pipeline/gui_item_glint"))
            .withVertexShader(Identifier.fromNamespaceAndPath("polydium", "core/gui_item_glint_legacy"))
            .withFragmentShader(Identifier.fromNamespaceAndPath("polydium", "core/gui_item_glint_legacy"))
            .withSampler("Sampler1")
            .withUniform("Globals", UniformType.UNIFORM_BUFFER)
            .withColorTargetState(new ColorTargetState(BlendFunction.GLINT))
            .build();
    }

    /** Glint quad over the blit's quad, sharing its pose, scissor area and bounds. */
    private static final class Overlay implements GuiElementRenderState {
        private final BlitRenderState blit;
        private final TextureSetup textures;
        private final TextureAtlasSprite sprite;

        Overlay(BlitRenderState blit, TextureSetup textures, TextureAtlasSprite sprite) {
            this.blit = blit;
            this.textures = textures;
            this.sprite = sprite;
        }

        @Override
        public void buildVertices(VertexConsumer builder) {
            BlitRenderState b = blit;
            TextureAtlasSprite s = sprite;
            // The blit colour's RGB bits as a float, passed as the z coordinate of every vertex.
            float tint = b.color() & 0xFFFFFF;
            // Corners follow the blit's order (top-left, bottom-left, bottom-right, top-right),
            // pairing each blit u/v with the matching sprite corner.
            vertex(builder, b.x0(), b.y0(), b.u0(), b.v0(), s.getU0(), s.getV0(), tint);
            vertex(builder, b.x0(), b.y1(), b.u0(), b.v1(), s.getU0(), s.getV1(), tint);
            vertex(builder, b.x1(), b.y1(), b.u1(), b.v1(), s.getU1(), s.getV1(), tint);
            vertex(builder, b.x1(), b.y0(), b.u1(), b.v0(), s.getU1(), s.getV0(), tint);
        }

        private void vertex(VertexConsumer builder, float x, float y, float u, float v, float au, float av, float tint) {
            Matrix3x2fc pose = blit.pose();
            // Applies the blit's 3x2 pose: x' = m00*x + m10*y + m20 and y' = m01*x + m11*y + m21.
            builder.addVertex(pose.m00() * x + pose.m10() * y + pose.m20(), pose.m01() * x + pose.m11() * y + pose.m21(), tint)
                .setUv(m00 * au + m10 * av + m30, m01 * au + m11 * av + m31)
                .setColor(pack(u, v));
        }

        @Override
        public RenderPipeline pipeline() {
            return Pipeline.GLINT;
        }

        @Override
        public TextureSetup textureSetup() {
            return textures;
        }

        @Override
        public ScreenRectangle scissorArea() {
            return blit.scissorArea();
        }

        @Override
        public ScreenRectangle bounds() {
            return blit.bounds();
        }
    }
}
