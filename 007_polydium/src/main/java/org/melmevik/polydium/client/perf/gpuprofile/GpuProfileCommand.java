/*
 * Registers the client command "polydium gpuprofile" with an optional seconds argument and starts
 * a GPU profile through GpuProfiler.start. The command replies at once that recording has begun.
 * When the profile finishes, the summary is sent to chat and copied to the clipboard.
 */
package org.melmevik.polydium.client.perf.gpuprofile;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class GpuProfileCommand {
    /**
     * Used when the command is run with no seconds argument.
     */
    private static final int DEFAULT_SECONDS = 10;
    /**
     * Brigadier limits the argument to 1 through this value, so run() never receives a duration
     * outside that range.
     */
    private static final int MAX_SECONDS = 120;

    private GpuProfileCommand() {
    }

    public static void register() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, buildContext) ->
            dispatcher.register(ClientCommands.literal("polydium")
                .then(ClientCommands.literal("gpuprofile")
                    .executes(ctx -> run(ctx.getSource(), DEFAULT_SECONDS))
                    .then(ClientCommands.argument("seconds", IntegerArgumentType.integer(1, MAX_SECONDS))
                        .executes(ctx -> run(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "seconds"))))
                )
            )
        );
    }

    private static int run(FabricClientCommandSource source, int seconds) {
        // The callback runs once the profile finishes, not during this call, and it reports
        // through the same command source.
        boolean started = GpuProfiler.start(seconds, summary -> {
            source.sendFeedback(Component.literal(summary));
            Minecraft.getInstance().keyboardHandler.setClipboard(summary);
        });
        // A false result means a profile is already recording, and returning 0 tells Brigadier the
        // command did nothing.
        if (!started) {
            source.sendError(Component.literal("A GPU profile is already being recorded"));
            return 0;
        }
        source.sendFeedback(Component.literal("Recording GPU timings for " + seconds + " s. Keep playing normally."));
        return 1;
    }
}
