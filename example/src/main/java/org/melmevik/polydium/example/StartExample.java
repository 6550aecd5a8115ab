/*
 * The start example: does the host's part on the built mod and the stand-ins, and no more. It
 * reads fabric.mod.json, creates the language adapters and runs the preLaunch entrypoints as Fabric
 * does, asks each mixin config's plugin about each listed mixin as Mixin does, runs the client
 * entrypoints, fires client ticks, sends a "polydium …" command line through the registered client
 * commands, and lists the files written under the game dir.
 *
 * Usage: StartExample <game dir> [polydium …]
 */
package org.melmevik.polydium.example;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.fabricmc.loader.impl.StandInLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

public final class StartExample {
    private static final int TICKS = 20;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: StartExample <game dir> [polydium …]");
            System.exit(2);
        }
        Path gameDir = Path.of(args[0]).toAbsolutePath();
        Files.createDirectories(gameDir);
        StandInLoader.INSTANCE.setGameDir(gameDir);
        JsonObject mod = json("fabric.mod.json");
        StandInLoader.INSTANCE.addMod(mod.get("id").getAsString(), mod.get("version").getAsString());
        System.out.println("game dir: " + gameDir);
        System.out.println("mod: " + mod.get("id").getAsString() + " " + mod.get("version").getAsString());

        for (var adapter : mod.getAsJsonObject("languageAdapters").entrySet()) {
            Object created = Class.forName(adapter.getValue().getAsString()).getConstructor().newInstance();
            System.out.println("language adapter " + adapter.getKey() + ": created " + created.getClass().getName());
        }
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        for (String name : entries(entrypoints, "preLaunch")) {
            ((PreLaunchEntrypoint) Class.forName(name).getConstructor().newInstance()).onPreLaunch();
            System.out.println("preLaunch: " + name + " ran");
        }

        for (JsonElement file : mod.getAsJsonArray("mixins")) askPlugin(file.getAsString());

        Minecraft client = new Minecraft();
        for (String name : entries(entrypoints, "client")) {
            ((ClientModInitializer) Class.forName(name).getConstructor().newInstance()).onInitializeClient();
            System.out.println("client: " + name + " ran");
        }
        for (int i = 0; i < TICKS; i++) ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        System.out.println("fired " + TICKS + " client ticks; PerfClock.tick = "
                + Class.forName("org.melmevik.polydium.client.perf.PerfClock").getField("tick").get(null));

        CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
        if (args.length > 1) {
            String line = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            System.out.println("> /" + line);
            try {
                System.out.println("command returned " + dispatcher.execute(line, new Source()));
            } catch (Exception e) {
                System.out.println("command failed: " + e.getMessage());
            }
        }

        System.out.println("files under the game dir:");
        try (Stream<Path> files = Files.walk(gameDir)) {
            files.filter(Files::isRegularFile).sorted().forEach(f -> System.out.println("  " + gameDir.relativize(f)));
        }
    }

    /** What Mixin asks a config's plugin: onLoad, then shouldApplyMixin for each mixin and its target. */
    private static void askPlugin(String configFile) throws Exception {
        JsonObject config = json(configFile);
        String pkg = config.get("package").getAsString();
        IMixinConfigPlugin plugin = (IMixinConfigPlugin) Class.forName(config.get("plugin").getAsString())
                .getConstructor().newInstance();
        plugin.onLoad(pkg);
        System.out.println("mixin config " + configFile + " (plugin " + plugin.getClass().getSimpleName() + "):");
        for (String list : new String[]{"mixins", "client"}) {
            for (String name : entries(config, list)) {
                String mixin = pkg + "." + name;
                List<String> targets = targets(mixin);
                boolean apply = false;
                for (String target : targets) apply |= plugin.shouldApplyMixin(target, mixin);
                System.out.println("  " + (apply ? "apply " : "skip  ") + name + " -> " + String.join(", ", targets));
            }
        }
    }

    /** The targets named by a mixin's @Mixin annotation, read from its class file as Mixin does. */
    private static List<String> targets(String mixin) throws IOException {
        ClassNode node = new ClassNode();
        try (InputStream in = resource(mixin.replace('.', '/') + ".class")) {
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        List<String> targets = new ArrayList<>();
        List<AnnotationNode> annotations = node.invisibleAnnotations != null ? node.invisibleAnnotations : List.of();
        for (AnnotationNode annotation : annotations) {
            if (!annotation.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;") || annotation.values == null) continue;
            for (int i = 0; i < annotation.values.size(); i += 2) {
                if (!(annotation.values.get(i + 1) instanceof List<?> values)) continue;
                for (Object value : values) {
                    if (value instanceof Type type) targets.add(type.getClassName());
                    else if (value instanceof String name) targets.add(name.replace('/', '.'));
                }
            }
        }
        return targets;
    }

    private static List<String> entries(JsonObject object, String name) {
        List<String> out = new ArrayList<>();
        if (object.has(name)) for (JsonElement e : object.getAsJsonArray(name)) out.add(e.getAsString());
        return out;
    }

    private static JsonObject json(String resource) throws IOException {
        try (InputStream in = resource(resource)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static InputStream resource(String name) throws IOException {
        InputStream in = StartExample.class.getClassLoader().getResourceAsStream(name);
        if (in == null) throw new IOException("missing resource " + name);
        return in;
    }

    /** The chat of the stand-in client: prints what a command sends. */
    private static final class Source implements FabricClientCommandSource {
        @Override
        public void sendFeedback(Component message) {
            System.out.println("[chat] " + message.getString());
        }

        @Override
        public void sendError(Component message) {
            System.out.println("[chat error] " + message.getString());
        }
    }
}
