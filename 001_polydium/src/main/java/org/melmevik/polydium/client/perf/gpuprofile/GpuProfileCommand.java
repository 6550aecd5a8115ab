/*
 * Registers the client command polydium gpuprofile, with an optional seconds argument, and starts
 * a GpuProfiler recording whose summary is sent to the command's source and copied to the
 * clipboard. The command returns 1 when recording starts and 0 when start refuses.
 */
package org.melmevik.polydium.client.perf.gpuprofile;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * {@code /polydium gpuprofile [seconds]}: record GPU timings while the player keeps playing, then post the summary
 * to chat and copy it to the clipboard.
 */
public final class GpuProfileCommand {
    private static final int DEFAULT_SECONDS = 10;
    private static final int MAX_SECONDS = 120;

    private GpuProfileCommand() {
    }

    public static void register() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) -> dispatcher.register(
                ClientCommandManager.literal("polydium")
                        .then(ClientCommandManager.literal("gpuprofile")
                                .executes(ctx -> run(ctx.getSource(), DEFAULT_SECONDS))
                                .then(ClientCommandManager.argument("seconds", IntegerArgumentType.integer(1, MAX_SECONDS))
                                        .executes(ctx -> run(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "seconds")))))));
    }

    private static int run(FabricClientCommandSource source, int seconds) {
        // The callback receives the summary from GpuProfiler and keeps the source captured from
        // this invocation for its feedback.
        boolean started = GpuProfiler.start(seconds, summary -> {
            source.sendFeedback(class_2561.method_43470(summary));
            // also copy the summary to the clipboard
            class_310.method_1551().field_1774.method_1455(summary);
        });
        // A false result from start is reported as a recording already in progress, and nothing
        // else is done.
        if (!started) {
            source.sendError(class_2561.method_43470("A GPU profile is already being recorded"));
            return 0;
        }
        source.sendFeedback(class_2561.method_43470(
                "Recording GPU timings for " + seconds + " s. Keep playing normally."));
        return 1;
    }
}
