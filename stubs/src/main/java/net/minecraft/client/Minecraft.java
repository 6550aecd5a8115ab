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

    public boolean isSameThread() {
        return true;
    }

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
}
