/*
 * Keeps resource-pack core shaders that would fail under the newer shader format out of the loaded
 * shader set. replaceLegacy checks the top copy of each file and, when it is legacy, swaps in the
 * nearest copy below it that is not. The string check isLegacy is public, and the overload that
 * takes a resource feeds it the file text.
 */
package org.melmevik.polydium.client;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Replaces pre-26.3 core shaders shipped by resource packs with the nearest
// non-legacy copy of the same file from the packs below them. A shader counts
// as legacy if it uses #moj_import, if it is a .glsl include with its own
// #version, or if it is a .vsh/.fsh without any layout(location) qualifier.
public final class LegacyCoreShaders {

	private LegacyCoreShaders() {}

	private static final Pattern LAYOUT_LOCATION = Pattern.compile("layout\\s*\\(\\s*location");

	/**
	 * The #moj_import test runs before the extension tests, so it marks any file as legacy. A .vsh
	 * containing "layout (location = 0) in vec3 Position;" matches the pattern and counts as
	 * current. Files with other extensions are never legacy without #moj_import.
	 */
	public static boolean isLegacy(String path, String source) {
		if (source.contains("#moj_import")) return true;
		if (path.endsWith(".glsl")) return source.contains("#version");
		if (path.endsWith(".vsh") || path.endsWith(".fsh")) return !LAYOUT_LOCATION.matcher(source).find();
		return false;
	}

	private static final Logger LOGGER = LoggerFactory.getLogger("Polydium");

	/**
	 * The map is copied only on the first replacement, so callers get back the same instance when
	 * nothing changed. Entries from the vanilla pack are never checked. A legacy file with no
	 * usable fallback stays in the result.
	 */
	public static Map<Identifier, Resource> replaceLegacy(Map<Identifier, Resource> files, ResourceManager manager) {
		Map<Identifier, Resource> result = null;
		for (Map.Entry<Identifier, Resource> entry : files.entrySet()) {
			Identifier location = entry.getKey();
			Resource top = entry.getValue();
			if ("vanilla".equals(top.sourcePackId()) || !isLegacy(location, top)) continue;
			Resource fallback = fallback(location, manager.getResourceStack(location));
			if (fallback == null) continue;
			LOGGER.warn("Resource pack {} has a pre-26.3 shader {}, using the one from {} instead", top.sourcePackId(), location, fallback.sourcePackId());
			if (result == null) result = new HashMap<>(files);
			result.put(location, fallback);
		}
		return result == null ? files : result;
	}

	// Walks the stack below the top entry for the nearest copy that isn't legacy;
	// null when there is none.
	private static Resource fallback(Identifier location, List<Resource> stack) {
		// The top copy sits at the end of the stack, so the search starts one below it. For a
		// stack of three, it tries index 1 and then index 0. A stack of size 0 or 1 skips the loop
		// and yields null.
		for (int i = stack.size() - 2; i >= 0; i--) {
			Resource resource = stack.get(i);
			if (!isLegacy(location, resource)) return resource;
		}
		return null;
	}

	private static boolean isLegacy(Identifier location, Resource resource) {
		try {
			return isLegacy(location.getPath(), resource.readAllAsString());
		} catch (IOException e) {
			// An unreadable copy counts as current, so it is left in place, or it can itself be
			// picked as a fallback.
			return false;
		}
	}
}
