/*
 * Boots the client entrypoint against a temporary game directory and checks three of its effects.
 * The end-of-tick hook advances PerfClock.tick, the config file holds one key per switch field,
 * and a reload picks up an edited value. The client commands are then registered through the
 * Fabric callback, and the GPU profile command is run twice with a source that collects chat. The
 * profiler property and the game directory are set before initialisation.
 */
package org.melmevik.polydium.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.impl.StandInLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.melmevik.oneconfig.api.config.v1.annotations.Switch;
import org.melmevik.polydium.client.perf.PerfClock;

/** The client entrypoint on the stand-in host: ticks, the config file, and the GPU profile command. */
class StartTest {
    @TempDir
    Path gameDir;

    @Test
    void clientEntrypointCountsTicksKeepsTheConfigAndAnswersTheCommand() throws Exception {
        System.setProperty("polydium.gpuProfiler", "true");
        StandInLoader.INSTANCE.setGameDir(gameDir);
        Minecraft client = new Minecraft();
        new PolydiumClient().onInitializeClient();

        long before = PerfClock.tick;
        // Each END_CLIENT_TICK invocation must add exactly one to the tick counter.
        for (int i = 0; i < 3; i++) ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        assertEquals(before + 3, PerfClock.tick);

        Path file = gameDir.resolve("config").resolve("OneConfig").resolve("polydium.json");
        JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        // The keys in the written file must be exactly the names of the PolydiumToggles fields
        // marked with Switch, no more and no fewer.
        Set<String> switches = Arrays.stream(PolydiumToggles.class.getDeclaredFields())
                .filter(f -> f.isAnnotationPresent(Switch.class)).map(f -> f.getName()).collect(Collectors.toSet());
        assertEquals(switches, json.keySet());

        // The flipped value is written to disk, and preload must copy it back into the static
        // toggle.
        boolean flipped = !PolydiumToggles.hideTitleFade;
        json.addProperty("hideTitleFade", flipped);
        Files.writeString(file, json.toString());
        PolydiumConfig.INSTANCE.preload();
        assertEquals(flipped, PolydiumToggles.hideTitleFade);

        List<String> chat = new ArrayList<>();
        CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
        FabricClientCommandSource source = new FabricClientCommandSource() {
            public void sendFeedback(Component message) {
                chat.add(message.getString());
            }

            public void sendError(Component message) {
                chat.add("error: " + message.getString());
            }
        };
        // The first run starts a 5 s recording and returns 1. The second, given no duration, is
        // refused while that recording is active, returns 0 and reports through sendError.
        assertEquals(1, dispatcher.execute("polydium gpuprofile 5", source));
        assertEquals(0, dispatcher.execute("polydium gpuprofile", source));
        assertEquals(List.of("Recording GPU timings for 5 s. Keep playing normally.",
                "error: A GPU profile is already being recorded"), chat);
    }
}
