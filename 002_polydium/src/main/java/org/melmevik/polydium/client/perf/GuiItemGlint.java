/*
 * Draws a cached glint overlay over a GUI item's sprite blit as a separate element. queue records
 * the blit of an item that GuiItemBake marks for a glint overlay. When take is later handed that
 * same element, it consumes the blit and returns an Overlay; any other element gets null. The
 * overlay reuses the blit's pose, scissor and bounds and pairs the blit's atlas with the glint
 * texture. It maps the sprite's UVs through a glint texture matrix captured once and kept until
 * clear runs.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.class_10444;
import net.minecraft.class_1058;
import net.minecraft.class_10789;
import net.minecraft.class_11231;
import net.minecraft.class_11241;
import net.minecraft.class_11244;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4588;
import net.minecraft.class_8030;

import org.joml.Matrix3x2fc;
import org.joml.Matrix4f;
import org.melmevik.polydium.mixin.client.perf.GuiItemGlintPipelinesAccessor;
import org.melmevik.polydium.mixin.client.perf.GuiItemGlintTexturingInvoker;

public final class GuiItemGlint {

    public static boolean withoutFoil;

    private static final class_2960 TEXTURE = class_2960.method_60656("textures/misc/enchanted_glint_item.png");

    /**
     * Compared by identity in take; pendingSprite is read only together with it, and queue sets
     * both at once.
     */
    private static class_11241 pending;
    private static class_1058 pendingSprite;

    /**
     * Stays true from the first overlay until clear resets it, so later overlays reuse the stored
     * entries.
     */
    private static boolean transformed;
    /**
     * These are the six entries that a 2D affine transform of (u, v) needs, with m30 and m31 as
     * the translation.
     */
    private static float m00;
    private static float m10;
    private static float m30;
    private static float m01;
    private static float m11;
    private static float m31;

    private static class_11231 textures;

    private GuiItemGlint() {}

    public static void queue(final class_10444 item, final class_11241 blit) {
        if (GuiItemBake.glintOverlay(item)) {
            pending = blit;
            pendingSprite = ((GuiItemBake.Access) item).polydium$glintSprite();
        } else {
            // Clearing here means a blit queued for an earlier item can never match in take.
            pending = null;
        }
    }

    public static void clear() {
        pending = null;
        transformed = false;
    }

    public static class_11244 take(final class_11244 element) {
        // Consumes the queued blit, so each queued item yields at most one overlay.
        if (element != pending) return null;
        class_11241 blit = pending;
        pending = null;
        // A blit whose color is zero in all RGB bits gets no overlay.
        if ((blit.comp_4067() & 0xFFFFFF) == 0) return null;
        GuiItemGlint.updateTransform();
        return new GuiItemGlint.Overlay(blit, GuiItemGlint.textures(blit.comp_4056().comp_4052()), pendingSprite);
    }

    // Captures the glint texture matrix once per frame without leaving it applied.
    private static void updateTransform() {
        if (transformed) return;
        transformed = true;
        Matrix4f previous = RenderSystem.getTextureMatrix();
        GuiItemGlintTexturingInvoker.polydium$setupGlintTexturing(8.0F);
        Matrix4f matrix = RenderSystem.getTextureMatrix();
        RenderSystem.setTextureMatrix(previous);
        m00 = matrix.m00();
        m10 = matrix.m10();
        m30 = matrix.m30();
        m01 = matrix.m01();
        m11 = matrix.m11();
        m31 = matrix.m31();
    }

    private static class_11231 textures(final GpuTextureView atlas) {
        GpuTextureView glint = class_310.method_1551()
                .method_1531()
                .method_4619(TEXTURE)
                .method_71659();
        // Rebuilt only when the atlas or glint view changes by identity, so consecutive overlays
        // share one textures object.
        if (textures == null || textures.comp_4052() != atlas || textures.comp_4053() != glint) {
            textures = class_11231.method_70901(atlas, glint);
        }
        return textures;
    }

    // Packs u and v as 16-bit normalized values into one int.
    private static int pack(final float u, final float v) {
        // Clamping to 0..1 keeps the product within 0..65535, so each value fits in 16 bits.
        int pu = Math.round(Math.clamp(u, 0F, 1F) * 65535F);
        int pv = Math.round(Math.clamp(v, 0F, 1F) * 65535F);
        // Bit layout from high to low is: low byte of v, high byte of u, low byte of u, high byte
        // of v. Example: u 1 and v 0 give pu 65535, pv 0 and 0x00FFFF00.
        return (pv & 0xFF) << 24 | (pu >>> 8) << 16 | (pu & 0xFF) << 8 | (pv >>> 8);
    }

    private static final class Pipeline {
        /**
         * Because it sits in a nested class, the pipeline is built the first time Pipeline is
         * touched rather than when GuiItemGlint loads. It adds Sampler1 for the glint texture and
         * draws with no depth test and no depth writes.
         */
        static final RenderPipeline GLINT = RenderPipeline.builder(
                        GuiItemGlintPipelinesAccessor.polydium$guiTexturedSnippet())
                .withLocation(class_2960.method_60655("polydium", "pipeline/gui_item_glint"))
                .withVertexShader(class_2960.method_60655("polydium", "core/gui_item_glint_legacy"))
                .withFragmentShader(class_2960.method_60655("polydium", "core/gui_item_glint_legacy"))
                .withSampler("Sampler1")
                .withUniform("Globals", class_10789.field_60031)
                .withBlend(BlendFunction.GLINT)
                .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
                .withDepthWrite(false)
                .build();
    }

    private static final class Overlay implements class_11244 {
        private final class_11241 blit;
        private final class_11231 textures;
        private final class_1058 sprite;

        Overlay(final class_11241 blit, final class_11231 textures, final class_1058 sprite) {
            this.blit = blit;
            this.textures = textures;
            this.sprite = sprite;
        }

        @Override
        public void method_70917(final class_4588 consumer, final float depth) {
            class_11241 b = blit;
            class_1058 s = sprite;
            // Only the RGB bits are kept; they are converted to float and passed as the third
            // argument of each vertex's position call.
            float tint = b.comp_4067() & 0xFFFFFF;
            // The four corners pair each blit position and blit UV with the matching sprite UV
            // corner, walking the rectangle in one consistent winding.
            vertex(consumer, b.comp_4058(), b.comp_4059(), b.comp_4063(), b.comp_4065(),
                    s.method_4594(), s.method_4593(), tint);
            vertex(consumer, b.comp_4058(), b.comp_4061(), b.comp_4063(), b.comp_4066(),
                    s.method_4594(), s.method_4575(), tint);
            vertex(consumer, b.comp_4060(), b.comp_4061(), b.comp_4064(), b.comp_4066(),
                    s.method_4577(), s.method_4575(), tint);
            vertex(consumer, b.comp_4060(), b.comp_4059(), b.comp_4064(), b.comp_4065(),
                    s.method_4577(), s.method_4593(), tint);
        }

        private void vertex(
                final class_4588 consumer,
                final float x,
                final float y,
                final float u,
                final float v,
                final float spriteU,
                final float spriteV,
                final float tint
        ) {
            // The blit's 2D pose places the point, the captured glint matrix moves the sprite UV,
            // and the blit's own UV is packed into the last attribute.
            Matrix3x2fc pose = blit.comp_4057();
            consumer.method_22912(
                            pose.m00() * x + pose.m10() * y + pose.m20(),
                            pose.m01() * x + pose.m11() * y + pose.m21(),
                            tint)
                    .method_22913(
                            m00 * spriteU + m10 * spriteV + m30,
                            m01 * spriteU + m11 * spriteV + m31)
                    .method_39415(GuiItemGlint.pack(u, v));
        }

        @Override
        public RenderPipeline comp_4055() {
            return Pipeline.GLINT;
        }

        @Override
        public class_11231 comp_4056() {
            return textures;
        }

        @Override
        public class_8030 comp_4069() {
            // Scissor and bounds come from the blit, so the overlay is clipped and placed exactly
            // like the item beneath it.
            return blit.comp_4069();
        }

        @Override
        public class_8030 comp_4274() {
            return blit.comp_4274();
        }
    }
}
