/* Stand-in for Minecraft's client (26.x names, plain). The host creates one; getInstance returns it. */
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.class_310;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft extends class_310 {
    public LocalPlayer player;
    public final Gui gui = new Gui();
    public final Options options = new Options();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    private final Window window = new Window();

    public static Minecraft getInstance() {
        return (Minecraft) class_310.method_1551();
    }

    public void invalidateSurfaceConfiguration() {
    }

    public Window getWindow() {
        return window;
    }

    // Legacy line (Calamus names): the same client object, as the legacy code reaches it.
    public net.minecraft.unmapped.C_85740840 f_70816363;
    public int f_31800787;
    public int f_74192110;
    public net.minecraft.unmapped.C_40996800 f_28396371;
    public final LegacyOptions f_58088711 = new LegacyOptions();
    public final net.minecraft.unmapped.C_03140863 f_19113424 = new net.minecraft.unmapped.C_03140863();
    public net.minecraft.unmapped.C_34399650 f_26407825;
    public net.minecraft.unmapped.C_42232651 legacyCamera;
    private net.minecraft.unmapped.C_06196994 legacyFramebuffer;
    private final LegacyTextures legacyTextures = new LegacyTextures();

    public static Minecraft m_20213497() {
        return getInstance();
    }

    public net.minecraft.unmapped.C_06196994 m_17688331() {
        if (legacyFramebuffer == null) legacyFramebuffer = new net.minecraft.unmapped.C_06196994(f_31800787, f_74192110, true);
        return legacyFramebuffer;
    }

    public LegacyTextures m_65924382() {
        return legacyTextures;
    }

    /** Runs the task at once: the stand-in host has one thread. */
    public void m_78135006(Runnable task) {
        task.run();
    }

    public net.minecraft.unmapped.C_42232651 m_67314413() {
        return legacyCamera;
    }

    /** The legacy game settings (their class is unnamed in the code). */
    public static class LegacyOptions {
        public boolean f_63869242;
        public boolean f_20573908;
    }

    /** The legacy texture manager (its class is unnamed in the code). */
    public static class LegacyTextures {
        public void m_69671809(Object texture) {
        }
    }

    public net.minecraft.client.multiplayer.ClientLevel level;

    public final net.minecraft.client.renderer.GameRenderer gameRenderer = new net.minecraft.client.renderer.GameRenderer();
    private net.minecraft.world.entity.Entity cameraEntity;
    private net.minecraft.server.packs.resources.ResourceManager resourceManager = new net.minecraft.server.packs.resources.ResourceManager() {
    };

    public net.minecraft.world.entity.Entity getCameraEntity() {
        return cameraEntity;
    }

    public net.minecraft.server.packs.resources.ResourceManager getResourceManager() {
        return resourceManager;
    }

    /**
     * Always true here; Minecraft checks whether the caller runs on the game thread.
     */
    public boolean isSameThread() {
        return true;
    }

    /**
     * Runs the task at once on the calling thread; Minecraft queues it for the game thread when
     * called from another thread.
     */
    public void execute(Runnable task) {
        task.run();
    }

    private final net.minecraft.client.renderer.texture.TextureManager textureManager = new net.minecraft.client.renderer.texture.TextureManager();

    public net.minecraft.client.renderer.texture.TextureManager getTextureManager() {
        return textureManager;
    }

    private final net.minecraft.client.resources.model.ModelManager modelManager = new net.minecraft.client.resources.model.ModelManager();

    public net.minecraft.client.resources.model.ModelManager getModelManager() {
        return modelManager;
    }

    public final net.minecraft.client.gui.Font font = new net.minecraft.client.gui.Font();
}
