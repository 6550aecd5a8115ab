/*
 * Switches Iris off by reaching into Mixin's internals and replacing each mixin class list of
 * Iris's configs with an empty list, then records this in applied. processor and field find the
 * mixin processor through MixinEnvironment's transformer; EssentialVulkan uses the same route.
 */
package org.melmevik.polydium.vulkan;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.extensibility.IMixinConfig;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Empties Iris's mixin lists so Iris stays switched off on the Vulkan backend.
 */
public final class IrisVulkanGate {
    private IrisVulkanGate() {
    }

    /**
     * Set only once every matching config has been emptied; it stays false if apply throws or is
     * never called.
     */
    public static boolean applied;

    // Covers registered as well as still pending mixin configs
    public static void apply() {
        try {
            List<IMixinConfig> configs = new ArrayList<>();
            for (Config config : Mixins.getConfigs()) {
                configs.add(config.getConfig());
            }
            // pendingConfigs is read through field, so the wrappers around the processor are
            // searched as well.
            for (Object pending : (List<?>)field(processor(), "pendingConfigs")) {
                configs.add((IMixinConfig)pending);
            }
            for (IMixinConfig config : configs) {
                // Configs are matched by the prefix of their mixin package, so every config under
                // net.irisshaders.iris. gets emptied.
                if (!config.getMixinPackage().startsWith("net.irisshaders.iris."))
                    continue;
                for (String list : new String[] {"mixinClasses", "mixinClassesClient", "mixinClassesServer"}) {
                    Field field = config.getClass().getDeclaredField(list);
                    field.setAccessible(true);
                    // A null list is left null; only existing lists are swapped for empty ones, so
                    // the config still loads but applies no mixins.
                    if (field.get(config) != null)
                        field.set(config, new ArrayList<>());
                }
            }
            applied = true;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot switch Iris off for the Vulkan backend", e);
        }
    }


    // Also used by EssentialVulkan when adding its late mixin config.
    static Object processor() throws ReflectiveOperationException {
        Field transformer = MixinEnvironment.class.getDeclaredField("transformer");
        transformer.setAccessible(true);
        // transformer is a static field, so it is read with a null instance before field searches
        // its value for processor.
        return field(transformer.get(null), "processor");
    }

    // Walk down the wrappers holding an IMixinTransformer until the named field turns up
    static Object field(Object instance, String name) throws ReflectiveOperationException {
        Object current = instance;
        // At most four levels are walked; e.g. for transformer -> wrapper -> inner transformer,
        // processor is found at depth 1. A level with no further IMixinTransformer ends the search
        // with the exception below.
        for (int depth = 0; depth < 4; depth++) {
            Object wrapped = null;
            for (Class<?> c = current.getClass(); c != null; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()))
                        continue;
                    field.setAccessible(true);
                    if (field.getName().equals(name))
                        return field.get(current);
                    Object value = field.get(current);
                    // If several fields hold a transformer, the last one seen is followed; a field
                    // that points back to current is ignored, so the walk cannot loop on itself.
                    if (value instanceof IMixinTransformer inner && inner != current)
                        wrapped = inner;
                }
            }
            if (wrapped == null)
                break;
            current = wrapped;
        }
        throw new NoSuchFieldException(name + " in " + current.getClass().getName());
    }
}
