/*
 * start hands a fixed list of class names to a new daemon thread. That thread loads each class
 * through class_310's class loader without running static initializers. A name that is not found
 * is skipped, and the remaining names still load.
 */
package org.melmevik.polydium.client.perf;

import java.util.List;

import net.minecraft.class_310;

/**
 * Loads classes used by inventory screens on a background daemon thread, without initializing
 * them, so the first inventory opened does not have to load them itself.
 */
public final class InventoryClassPreload {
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
        // The loader is taken on the calling thread, so the worker uses the game classes' loader
        // rather than its own context loader.
        ClassLoader loader = class_310.class.getClassLoader();
        // As a daemon the thread never keeps the JVM alive, and start returns without waiting for
        // it.
        Thread.ofPlatform().daemon().name("Polydium Inventory Preload").start(() -> {
            for (String name : CLASSES) {
                try {
                    // Passing false loads the class without initializing it, so static
                    // initializers still run on the class's first real use.
                    Class.forName(name, false, loader);
                } catch (ClassNotFoundException ignored) {
                }
            }
        });
    }
}
