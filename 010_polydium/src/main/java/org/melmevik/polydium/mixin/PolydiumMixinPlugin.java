/*
 * Mixin config plugin that enables or skips each mixin according to the sub-package it lives in.
 * It reads PolydiumConfig.INSTANCE each time Mixin asks. Two gates inspect Argentum classes
 * through Mixin's bytecode provider instead of loading them. The other hooks do nothing, and
 * getMixins returns null, so the plugin adds no mixins of its own.
 */
package org.melmevik.polydium.mixin;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.melmevik.polydium.PolydiumConfig;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

public class PolydiumMixinPlugin implements IMixinConfigPlugin {
    private static final String PACKAGE = "org.melmevik.polydium.mixin.";

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        PolydiumConfig config = PolydiumConfig.INSTANCE;
        // The first package segment after PACKAGE picks the config gate; anything else always applies.
        String pkg = mixinClassName.substring(PACKAGE.length(), mixinClassName.indexOf('.', PACKAGE.length()));
        // For example, a mixin in PACKAGE + "hud.SomeMixin" yields "hud" and follows
        // config.hudCaching.
        return switch (pkg) {
            case "particle" -> config.particleCollision;
            case "entity" -> config.entityBlockCaching;
            // The world mixins serve both particle collision and entity block caching, so they
            // apply if either option is on.
            case "world" -> config.particleCollision || config.entityBlockCaching;
            case "tick" -> config.tickCulling;
            case "hud" -> config.hudCaching;
            case "hologram" -> config.hologramFastPath;
            case "shadow" -> config.entityShadowCache;
            case "srv" -> config.connectSrvLookup;
            case "limiter" -> config.preciseFrameLimiter;
            case "border" -> config.worldBorderCaching;
            // Skipped when Argentum ships its own GL state mirror.
            case "glmirror" -> config.glStateMirror && !classExists("dev.rdh.argentum.impl.render.GlStateMirror");
            // This gate ignores every Polydium option. It applies only when Argentum's config has
            // a primitive directRendering field, so without Argentum it is skipped.
            case "directrendering" -> argentumHasPrimitiveDirectRendering();
            default -> true;
        };
    }

    /**
     * Whether a class is available to Mixin's bytecode provider, checked without loading it.
     */
    private static boolean classExists(String name) {
        try {
            // The class bytes are read but never defined. A missing class shows up as
            // ClassNotFoundException or IOException, which gives false.
            MixinService.getService().getBytecodeProvider().getClassNode(name);
            return true;
        } catch (ClassNotFoundException | IOException ignored) {
            return false;
        }
    }

    /**
     * Whether Argentum's config declares {@code directRendering} as a primitive {@code boolean} field.
     */
    private static boolean argentumHasPrimitiveDirectRendering() {
        try {
            ClassNode argentum = MixinService.getService()
                    .getBytecodeProvider()
                    .getClassNode("dev.rdh.argentum.impl.config.ArgentumConfig");
            // The match uses the field name and the JVM descriptor Z, meaning boolean. A Boolean
            // wrapper field has a different descriptor and does not match.
            return argentum.fields.stream()
                    .anyMatch(field -> field.name.equals("directRendering") && field.desc.equals("Z"));
        } catch (ClassNotFoundException | IOException ignored) {
            return false;
        }
    }

    @Override
    public void onLoad(String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
