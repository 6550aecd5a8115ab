/*
 * Decides, as a Mixin config plugin, which of this mod's mixins get applied. shouldApplyMixin
 * rejects a mixin whose class name contains any entry of the comma-separated polydium.disable
 * system property. It then rejects one whose STAND_DOWN fragment matches while a listed mod is
 * loaded. Last, it drops the Sodium perf package unless the installed Sodium version fits a
 * supported prefix. The properties and the Sodium check are read once, at class initialization.
 */
package org.melmevik.polydium.mixin;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

import org.objectweb.asm.tree.ClassNode;
import org.melmevik.polydium.compat.Mods;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public class PolydiumMixinPlugin implements IMixinConfigPlugin {
	private static final String SODIUM_PERF_PACKAGE = "org.melmevik.polydium.mixin.client.perf.sodium.";
	private static final String[] SODIUM_PERF_VERSIONS = {"0.9.2"};

	/**
	 * False when Sodium is absent; a version string such as "0.9.2+build" passes because it starts
	 * with the listed prefix.
	 */
	public static final boolean SODIUM_PERF = FabricLoader.getInstance().getModContainer("sodium").map(ModContainer::getMetadata)
			.map(metadata -> metadata.getVersion().getFriendlyString())
			.map(version -> Arrays.stream(SODIUM_PERF_VERSIONS).anyMatch(version::startsWith))
			.orElse(false);

	/**
	 * An unset property splits into a single empty entry, which the matching loops skip, so
	 * nothing is disabled or enabled by default.
	 */
	private static final String[] DISABLED = System.getProperty("polydium.disable", "").split(",");
	private static final String[] ENABLED = System.getProperty("polydium.enable", "").split(",");

	/**
	 * Mixins that step aside when another mod doing the same job is loaded. Keyed by mixin class name fragment,
	 * mapped to the mod ids that make it stand down.
	 */
	private static final Map<String, String[]> STAND_DOWN = Map.ofEntries(
			Map.entry("TextWidthCache", new String[] {"modernui"}),
			Map.entry("LtrTextFastPath", new String[] {"modernui"}),
			Map.entry("PreparedText", new String[] {"caxton"}),
			Map.entry("SinglePassTextShadow", new String[] {"caxton"})
	);

	/**
	 * Opt-in check for other code: the name must contain a polydium.enable entry, and
	 * polydium.disable still wins over it.
	 */
	public static boolean isEnabled(final String fragment) {
		return contains(ENABLED, fragment) && !isDisabled(fragment);
	}

	private static boolean contains(final String[] fragments, final String name) {
		for (final String s : fragments) {
			if (!s.isEmpty() && name.contains(s)) return true;
		}

		return false;
	}

	/**
	 * Returns at the first loaded mod found for any matching fragment, logging at debug level
	 * which mod caused it.
	 */
	private static boolean standsDown(final String mixinClassName) {
		for (final Map.Entry<String, String[]> entry : STAND_DOWN.entrySet()) {
			if (!mixinClassName.contains(entry.getKey())) continue;
			for (final String mod : entry.getValue()) {
				if (!Mods.loaded(mod)) continue;
				LoggerFactory.getLogger("polydium/perf").debug("{} stands down: {} is loaded", mixinClassName, mod);
				return true;
			}
		}
		return false;
	}

	public static boolean isDisabled(final String mixinClassName) {
		for (final String s : DISABLED) {
			if (!s.isEmpty() && mixinClassName.contains(s)) return true;
		}

		return false;
	}

	public boolean shouldApplyMixin(final String targetClassName, final String mixinClassName) {
		// Any mixin can be turned off through the polydium.disable property
		if (isDisabled(mixinClassName)) return false;
		// Step aside when another mod does the same job
		if (standsDown(mixinClassName)) return false;

		// Mixins outside the Sodium perf package pass regardless; those inside need a supported
		// Sodium version.
		return SODIUM_PERF || !mixinClassName.startsWith(SODIUM_PERF_PACKAGE);
	}

	@Override
	public void onLoad(final String mixinPackage) {
	}

	@Override
	public String getRefMapperConfig() {
		// Null tells Mixin to use the config's own refmap setting.
		return null;
	}

	@Override
	public void acceptTargets(final Set<String> myTargets, final Set<String> otherTargets) {
	}

	@Override
	public List<String> getMixins() {
		// Null adds no mixins beyond those listed in the config.
		return null;
	}

	@Override
	public void preApply(final String targetClassName, final ClassNode targetClass, final String mixinClassName, final IMixinInfo mixinInfo) {
	}

	@Override
	public void postApply(final String targetClassName, final ClassNode targetClass, final String mixinClassName, final IMixinInfo mixinInfo) {
	}
}
