package org.melmevik.polydium.mixin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.impl.StandInLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The back-port's backend-list mixins apply only when the saved graphics API starts the game on Vulkan, and stand down for Distant Horizons 2. */
class VulkanBackportGateTest {
    private static final String LIST = "org.melmevik.polydium.mixin.client.perf.vulkan.backport.MixinVulkanBackendList";

    @TempDir
    Path gameDir;

    @Test
    void savedVulkanChoiceAdmitsTheBackendList() throws Exception {
        StandInLoader.INSTANCE.setGameDir(gameDir);
        Files.createDirectories(gameDir.resolve("polydium"));
        Files.writeString(gameDir.resolve("polydium/graphics-api"), "vulkan");
        PolydiumMixinPlugin plugin = new PolydiumMixinPlugin();
        // without Iris the gate leaves Mixin's internals alone
        plugin.onLoad("org.melmevik.polydium.mixin");
        assertTrue(plugin.shouldApplyMixin("net.minecraft.client.Minecraft", LIST));
        assertTrue(plugin.shouldApplyMixin("net.minecraft.class_1041", LIST + "Window"));
        assertTrue(Files.exists(gameDir.resolve("polydium/vulkan-start")));

        StandInLoader.INSTANCE.addMod("distanthorizons", "2.3.0");
        assertFalse(plugin.shouldApplyMixin("net.minecraft.client.Minecraft", LIST));
    }
}
