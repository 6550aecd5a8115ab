/*
 * Starts one background thread that loads a fixed list of class names through the game's class
 * loader, so the first inventory open finds them already loaded.
 */
package org.melmevik.polydium.client.perf;

import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Loads, without initializing, classes used when the inventory is opened, on
 * a background daemon thread.
 */
public final class InventoryClassPreload {

    /**
     * Inner classes use the binary name with a dollar sign, as Class.forName requires.
     */
    private static final List<String> CLASSES = List.of(
        "net.minecraft.client.gui.ItemSlotMouseAction",
        "net.fabricmc.fabric.api.client.creativetab.v1.FabricCreativeModeInventoryScreen",
        "net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen",
        "net.minecraft.client.gui.screens.recipebook.RecipeBookComponent",
        "net.minecraft.client.gui.screens.recipebook.CraftingRecipeBookComponent",
        "net.minecraft.client.gui.screens.recipebook.RecipeBookComponent$TabInfo",
        "net.minecraft.world.entity.player.StackedItemContents",
        "net.minecraft.world.entity.player.StackedContents",
        "net.minecraft.client.gui.screens.recipebook.SlotSelectTime",
        "net.minecraft.client.gui.screens.recipebook.GhostSlots",
        "net.minecraft.client.gui.screens.recipebook.RecipeBookPage",
        "net.minecraft.client.gui.screens.recipebook.OverlayRecipeComponent",
        "net.minecraft.client.gui.screens.recipebook.RecipeButton",
        "net.minecraft.client.gui.screens.inventory.EffectsInInventory",
        "net.minecraft.client.gui.BundleMouseActions",
        "net.minecraft.stats.RecipeBookSettings$1",
        "net.minecraft.client.gui.screens.recipebook.GhostSlots$GhostSlot",
        "net.minecraft.client.renderer.entity.state.ArmedEntityRenderState$1",
        "net.minecraft.client.model.AnimationUtils",
        "net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRenderEvents",
        "net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRenderEvents$AllowCapeRender"
    );

    private InventoryClassPreload() {
    }

    public static void start() {
        // Uses the loader that loaded Minecraft, so the classes land where the game itself
        // resolves them.
        ClassLoader loader = Minecraft.class.getClassLoader();
        // A daemon thread, so it never keeps the JVM alive at exit.
        Thread.ofPlatform().daemon().name("Polydium Inventory Preload").start(() -> {
            for (String name : CLASSES) {
                try {
                    // Passing false skips static initializers, so no class initialization runs on
                    // this thread. Any error other than a missing class, such as a LinkageError,
                    // ends the thread and skips the remaining names.
                    Class.forName(name, false, loader);
                } catch (ClassNotFoundException ignored) {
                    // Missing on this loader, nothing to load.
                }
            }
        });
    }
}
