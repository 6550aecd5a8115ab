/*
 * Draws the glint of a baked GUI item as a separate element over its cached slot. queue()
 * remembers the blit of a glint-baked item and that item's glint sprite. When that same element
 * object later reaches take(), it returns an Overlay that reuses the blit's pose, rectangle,
 * scissor and bounds, pairs the atlas with the glint texture, and draws through a dedicated
 * pipeline. All state is static with a single pending slot, so queue() and take() must run for one
 * blit before the next queue(); clear() drops the pending blit and forces the glint matrix to be
 * read again.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.TextureTransform;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fc;
import org.joml.Matrix4f;
import org.melmevik.polydium.mixin.client.perf.GuiItemGlintPipelinesAccessor;

// Draws the enchantment glint of a baked GUI item as a separate overlay on top
// of its cached atlas slot.
public final class GuiItemGlint {

    private static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/misc/enchanted_glint_item.png");

    /**
     * Compared by identity in take(). Each queue() either replaces or drops it.
     */
    private static BlitRenderState pending;
    private static TextureAtlasSprite pendingSprite;

    public static boolean withoutFoil;

    // Cached terms of the glint texture matrix, rebuilt after each clear().
    private static boolean transformed;
    /**
     * The 2D affine part of the glint matrix: u' = m00*u + m10*v + m30 and v' = m01*u + m11*v +
     * m31.
     */
    private static float m00, m10, m30, m01, m11, m31;
    private static TextureSetup textures;

    private GuiItemGlint() {
    }

    public static void queue(ItemStackRenderState item, BlitRenderState blit) {
        if (GuiItemBake.glintOverlay(item)) {
            pending = blit;
            pendingSprite = ((GuiItemBake.Access) item).polydium$glintSprite();
        } else {
            // Clearing here stops a blit queued for an earlier item from matching once a non-glint
            // item follows.
            pending = null;
        }
    }

    public static void clear() {
        pending = null;
        transformed = false;
    }

    // Returns the glint overlay for the blit last queued, if this element is that blit.
    public static GuiElementRenderState take(GuiElementRenderState element) {
        if (element != pending) return null;
        BlitRenderState blit = pending;
        // Cleared before any return, so the same element can never yield a second overlay.
        pending = null;
        // Alpha is masked off, so only an RGB of 0, as in 0xFF000000, counts as black.
        if ((blit.color() & 0xFFFFFF) == 0) return null; // nothing would draw
        // Read lazily once between clears, so every overlay of one pass uses the same glint
        // offset.
        updateTransform();
        return new Overlay(blit, textures(blit.textureSetup().texure0()), pendingSprite);
    }

    private static void updateTransform() {
        if (transformed) return;
        transformed = true;
        // Only rows 0 and 1 of columns 0, 1 and 3 are kept; the z terms play no part in 2D texture
        // coordinates.
        Matrix4f m = TextureTransform.GLINT_TEXTURING.createMatrix();
        m00 = m.m00();
        m10 = m.m10();
        m30 = m.m30();
        m01 = m.m01();
        m11 = m.m11();
        m31 = m.m31();
    }

    // Rebuilt only when the atlas view or the glint view changes.
    private static TextureSetup textures(GpuTextureView atlas) {
        // Looked up on every call, but the reference comparison below means a new setup is only
        // built when a view actually changed.
        GpuTextureView glint = Minecraft.getInstance().getTextureManager()
                .getTexture(TEXTURE).getTextureView();
        if (textures == null
                || textures.texure0() != atlas
                || textures.texure1() != glint) {
            // The atlas is sampled with nearest filtering and the glint with linear filtering,
            // both repeating.
            textures = TextureSetup.doubleTexture(
                    atlas,
                    RenderSystem.getSamplerCache().getRepeat(FilterMode.NEAREST),
                    glint,
                    RenderSystem.getSamplerCache().getRepeat(FilterMode.LINEAR));
        }
        return textures;
    }

    // Packs u and v, each clamped to 0..1 and scaled to 16 bits, into the four
    // color bytes.
    private static int pack(float r, float g) {
        // Example: u = 1.0 gives 65535 (0xFFFF) and v = 0.5 gives round(32767.5) = 32768 (0x8000),
        // which packs to 0x00FFFF80. Whatever reads the colour has to reverse this byte layout to
        // get the coordinates back.
        int u = Math.round(Math.clamp(r, 0.0f, 1.0f) * 65535f);
        int v = Math.round(Math.clamp(g, 0.0f, 1.0f) * 65535f);
        return ((v & 0xFF) << 24)
                | ((u >>> 8) << 16)
                | ((u & 0xFF) << 8)
                | (v >>> 8);
    }

    private static final class Pipeline {
        /**
         * Held in a nested class so the pipeline is built only the first time Pipeline.GLINT is
         * touched, by the first overlay drawn.
         */
        static final RenderPipeline GLINT = RenderPipeline.builder(
                GuiItemGlintPipelinesAccessor.polydium$guiTexturedSnippet()
        )
                .withLocation(Identifier.fromNamespaceAndPath("polydium", "pipeline/gui_item_glint"))
                .withVertexShader(Identifier.fromNamespaceAndPath("polydium", "core/gui_item_glint"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("polydium", "core/gui_item_glint"))
                .withBindGroupLayout(BindGroupLayouts.SAMPLER1)
                .withColorTargetState(new ColorTargetState(BlendFunction.GLINT))
                .build();
    }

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
        public void buildVertices(VertexConsumer consumer) {
            BlitRenderState b = blit;
            TextureAtlasSprite s = sprite;
            // Any 24-bit value fits a float's mantissa exactly, so 0xFFFFFF arrives as 16777215.0.
            // The RGB travels in the position's third component because the colour slot carries
            // the packed atlas uv.
            float c = b.color() & 0xFFFFFF;
            // The four corners are written in the order x0y0, x0y1, x1y1, x1y0, pairing each
            // corner's atlas uv with the matching corner of the sprite.
            vertex(consumer, b.x0(), b.y0(), b.u0(), b.v0(), s.getU0(), s.getV0(), c);
            vertex(consumer, b.x0(), b.y1(), b.u0(), b.v1(), s.getU0(), s.getV1(), c);
            vertex(consumer, b.x1(), b.y1(), b.u1(), b.v1(), s.getU1(), s.getV1(), c);
            vertex(consumer, b.x1(), b.y0(), b.u1(), b.v0(), s.getU1(), s.getV0(), c);
        }

        private void vertex(
                VertexConsumer consumer,
                float x,
                float y,
                float u,
                float v,
                float spriteU,
                float spriteV,
                float color
        ) {
            // Applies the blit's 2D affine pose, x' = m00*x + m10*y + m20, so the overlay lands
            // exactly on the item.
            Matrix3x2fc pose = blit.pose();
            consumer.addVertex(
                            pose.m00() * x + pose.m10() * y + pose.m20(),
                            pose.m01() * x + pose.m11() * y + pose.m21(),
                            color)
                    // Glint texture coordinates from the sprite uv.
                    .setUv(m00 * spriteU + m10 * spriteV + m30,
                            m01 * spriteU + m11 * spriteV + m31)
                    // The blit's atlas uv, packed into the color.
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
            // Using the blit's own scissor and bounds clips the overlay exactly as the item it
            // covers.
            return blit.scissorArea();
        }

        @Override
        public ScreenRectangle bounds() {
            return blit.bounds();
        }
    }
}
