/*
 * Replaces LoadingOverlay's render extraction for fading-in reloads when the hideReloadOverlay
 * toggle is on. If a level or a GUI screen exists, only that screen is drawn. Once the reload is
 * done, this path reports the result through onFinish, re-initialises the screen and removes the
 * overlay itself. Other overlays, and fading-in reloads with neither a level nor a screen, use the
 * vanilla path.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.platform.Window;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.packs.resources.ReloadInstance;

import org.melmevik.polydium.client.PolydiumToggles;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Hides fading-in reload overlays when enabled: while a world or screen is present, the screen keeps
 * rendering and the reload is finished and the overlay closed without drawing it. Otherwise the
 * vanilla overlay renders.
 */
@Mixin(LoadingOverlay.class)
public abstract class MixinHideReloadOverlay {

    @Shadow @Final private boolean fadeIn;
    @Shadow @Final private Minecraft minecraft;
    @Shadow @Final private ReloadInstance reload;
    @Shadow @Final private Consumer<Optional<Throwable>> onFinish;
    @Shadow private long fadeOutStart;

    @WrapMethod(method = "extractRenderState")
    private void polydium$skipReloadRender(
            GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, Operation<Void> original) {
        // Overlays with fadeIn false, and every overlay while the toggle is off, take the vanilla
        // path unchanged.
        if (!PolydiumToggles.hideReloadOverlay || !this.fadeIn) {
            original.call(graphics, mouseX, mouseY, partialTick);
            return;
        }
        if (this.minecraft.level != null || this.polydium$screen() != null) {
            // draw the screen underneath and finish the reload without the overlay
            if (this.polydium$screen() != null) {
                this.polydium$screen().extractRenderStateWithTooltipAndSubtitles(graphics, mouseX, mouseY, partialTick);
            }
            // The reload is finished only while fadeOutStart is -1 and the reload is done. The
            // overlay is then removed, so later frames no longer reach this code.
            if (this.fadeOutStart == -1L && this.reload.isDone()) {
                try {
                    // checkExceptions rethrows a failure from the reload, and that failure goes to
                    // onFinish in place of the empty result.
                    this.reload.checkExceptions();
                    this.onFinish.accept(Optional.empty());
                } catch (Throwable t) {
                    this.onFinish.accept(Optional.of(t));
                }
                if (this.polydium$screen() != null) {
                    Window window = this.minecraft.getWindow();
                    // The screen is re-initialised at the current GUI-scaled size so it is rebuilt
                    // after the reload.
                    this.polydium$screen().init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
                }
                this.polydium$closeOverlay();
            }
            return;
        }
        // With no level and no screen there is nothing to show behind the overlay, so the vanilla
        // overlay draws.
        original.call(graphics, mouseX, mouseY, partialTick);
    }

    @Unique
    private Screen polydium$screen() {
        return this.minecraft.gui.screen();
    }

    @Unique
    private void polydium$closeOverlay() {
        this.minecraft.gui.setOverlay(null);
    }
}
