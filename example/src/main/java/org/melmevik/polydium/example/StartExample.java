/*
 * The start example: does the host's part on the built mod and the stand-ins, and no more. It
 * reads fabric.mod.json, creates the language adapters and runs the preLaunch entrypoints as Fabric
 * does, asks each mixin config's plugin about each listed mixin as Mixin does, runs the client
 * entrypoints, fires client ticks, sends a "polydium …" command line through the registered client
 * commands, renders frames while a GPU profile runs, and lists the files written under the game dir.
 * Like Fabric, it provides Mixin's service (MixinHost, found through META-INF/services).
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
import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.frontend.FrontendRenderPipeline;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.fabricmc.loader.impl.StandInLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.melmevik.polydium.client.perf.gpuprofile.GpuProfiler;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.melmevik.polydium.early.EarlyVulkan;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

public final class StartExample {
    private static final int TICKS = 20;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: StartExample <game dir> [polydium …]");
            System.exit(2);
        }
        // The game's log4j implementation: here the API's own simple logger (the legacy settings log through it).
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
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
        // The graphics API choice and the early Vulkan decisions, as EarlyVulkan left them on the game dir.
        System.out.println("graphics API: " + EarlyVulkan.graphicsApi() + (EarlyVulkan.graphicsApiSaved() ? " (saved)" : " (none saved)")
                + "; Vulkan eligible: " + EarlyVulkan.vulkanEligible() + "; auto-Vulkan switched: " + EarlyVulkan.switched()
                + ", pending: " + EarlyVulkan.switchPending() + ", failed: " + EarlyVulkan.failed()
                + "; Vulkan at startup: " + EarlyVulkan.vulkanAtStartup());
        Path options = gameDir.resolve("options.txt");
        if (Files.exists(options)) Files.readAllLines(options).stream().filter(l -> l.startsWith("preferredGraphicsBackend:"))
                .forEach(l -> System.out.println("options.txt: " + l));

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
            if (GpuProfiler.busy()) renderFrames();
        }

        System.out.println("files under the game dir:");
        try (Stream<Path> files = Files.walk(gameDir)) {
            files.filter(Files::isRegularFile).sorted().forEach(f -> System.out.println("  " + gameDir.relativize(f)));
        }
    }

    private static final String[] PASSES = {"sky", "terrain", "entities"};
    private static final int[] DRAWS = {1, 3, 8};

    /**
     * The game's part while a GPU profile runs: the stand-in host has no render loop, so this renders
     * frames until the session is done, doing per frame what the built profiler hooks have the game do.
     * A draw or upload fills a pixel buffer; its stamps are written through the stand-in device.
     */
    private static void renderFrames() {
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        RenderPass pass = encoder::writeTimestamp;
        FrontendRenderPipeline[] pipelines = new FrontendRenderPipeline[PASSES.length];
        for (int p = 0; p < PASSES.length; p++) pipelines[p] = new FrontendRenderPipeline(null, "minecraft:pipeline/" + PASSES[p]);
        int[] target = new int[854 * 480];
        int frames = 0;
        for (long vsync = System.nanoTime(); GpuProfiler.busy(); frames++) {
            GpuProfiler.frame(); // MixinGpuProfileFrame: Minecraft.renderFrame
            if (GpuProfiler.recording) {
                GpuProfiler.beginOp(encoder, GpuProfiler.OP_UPLOAD); // MixinGpuProfileFrontendEncoder: writeToBuffer
                Arrays.fill(target, frames);
                GpuProfiler.end(encoder);
                for (int p = 0; p < PASSES.length; p++) {
                    String name = PASSES[p];
                    GpuProfiler.pass(() -> name); // MixinGpuProfileFrontendEncoder: createRenderPass
                    GpuProfiler.beginPass(null); // MixinGpuProfileGlEncoder: createRenderPass
                    GpuProfiler.end(null);
                    GpuProfiler.pipeline(pipelines[p], FrontendRenderPipeline::name); // MixinGpuProfileFrontendPass: setPipeline
                    for (int d = 0; d < DRAWS[p]; d++) {
                        GpuProfiler.beginDraw(pass, 1); // MixinGpuProfileFrontendPass: drawIndexed
                        Arrays.fill(target, d);
                        GpuProfiler.end(pass);
                    }
                }
            }
            long start = GpuProfiler.presentStart(); // MixinGpuProfileGlSwap: GlSurface.present waits for vsync
            LockSupport.parkNanos((vsync += 16_666_667L) - System.nanoTime());
            GpuProfiler.presentWait(start, true);
        }
        System.out.println("rendered " + frames + " frames (" + String.join(", ", PASSES) + ") while the GPU profile ran");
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
                if (!(annotation.values.get(i + 1) instanceof List<?> values)) continue; // e.g. remap = false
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

    /**
     * The host's Mixin service, as Fabric provides one on the game: its bytecode provider reads a
     * class from the class path without loading it (the plugin's Argentum checks ask it). The
     * example applies no mixins, so the service has no class provider, transformers or containers.
     */
    public static final class MixinHost extends MixinServiceAbstract implements IClassBytecodeProvider {
        @Override public String getName() { return "StartExample"; }
        @Override public boolean isValid() { return true; }
        @Override public IClassProvider getClassProvider() { return null; }
        @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
        @Override public ITransformerProvider getTransformerProvider() { return null; }
        @Override public IClassTracker getClassTracker() { return null; }
        @Override public IMixinAuditTrail getAuditTrail() { return null; }
        @Override public Collection<String> getPlatformAgents() { return List.of(); }
        @Override public IContainerHandle getPrimaryContainer() { return null; }
        @Override public InputStream getResourceAsStream(String name) {
            return StartExample.class.getClassLoader().getResourceAsStream(name);
        }

        @Override
        public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
            return getClassNode(name, false, 0);
        }

        @Override
        public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
            return getClassNode(name, runTransformers, 0);
        }

        @Override
        public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags)
                throws ClassNotFoundException, IOException {
            try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
                if (in == null) throw new ClassNotFoundException(name);
                ClassNode node = new ClassNode();
                new ClassReader(in).accept(node, readerFlags);
                return node;
            }
        }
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
