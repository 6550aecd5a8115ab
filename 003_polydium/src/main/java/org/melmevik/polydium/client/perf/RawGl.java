/*
 * Installs a GLCapabilities object in which every OpenGL function pointer leads to one of three
 * native callbacks, so raw GL calls made through LWJGL land in Java code instead of a missing
 * context. Two callbacks answer glGetString and glGetIntegerv from the values stored by install;
 * the third is a shared no-op. Every call goes through report, which walks the stack to find the
 * calling class, resolves it to a mod name, logs each function/class pair once and queues a toast
 * when the call did nothing. The static sets, the toast queue and the call counter persist across
 * calls, and showToasts drains the queue on client ticks.
 */
package org.melmevik.polydium.client.perf;

import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntFunction;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModOrigin;
import net.minecraft.class_1074;
import net.minecraft.class_2477;
import net.minecraft.class_310;

import org.jspecify.annotations.Nullable;
import org.lwjgl.BufferUtils;
import org.lwjgl.PointerBuffer;
import org.lwjgl.glfw.GLFWAllocateCallback;
import org.lwjgl.glfw.GLFWAllocateCallbackI;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.FunctionProvider;
import org.lwjgl.system.MemoryUtil;
import org.melmevik.oneconfig.api.notifications.v1.Notifications;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

import static org.lwjgl.opengl.GL11C.GL_MAX_TEXTURE_SIZE;
import static org.lwjgl.opengl.GL11C.GL_RENDERER;
import static org.lwjgl.opengl.GL11C.GL_SCISSOR_BOX;
import static org.lwjgl.opengl.GL11C.GL_VENDOR;
import static org.lwjgl.opengl.GL11C.GL_VERSION;
import static org.lwjgl.opengl.GL11C.GL_VIEWPORT;
import static org.lwjgl.system.MemoryUtil.NULL;

/**
 * Keeps the game running when a mod calls OpenGL directly on the Vulkan backend instead of through the render-system API. A stub set of GL capabilities is installed, so those calls reach harmless stubs instead of a missing GL context, and the user is told which mod called GL and in which method.
 *
 * <p><strong>This is a HACK, not a real Vulkan implementation of the GL API.</strong> The calls are not executed on the GPU: {@code glGetString} and {@code glGetIntegerv} answer a few queries, every other function is a no-op, so whatever the mod draws with them may come out wrong while the game stays alive.</p>
 */
public final class RawGl {

	private static final Logger LOGGER = LoggerFactory.getLogger("polydium/vulkan");
	/**
	 * RETAIN_CLASS_REFERENCE is required because name calls getDeclaringClass and getMethodType on
	 * the frames, which throw UnsupportedOperationException without it.
	 */
	private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
	private static final String TOAST_TITLE = "polydium.rawGl.title";
	/**
	 * Serves both as a translation key and as a sentinel in pendingToasts, so showToasts can tell
	 * an unknown caller apart from a real mod name.
	 */
	private static final String UNKNOWN_MOD = "polydium.rawGl.unknownMod";
	// Pipeline state calls that can safely do nothing: the backend owns that state.
	private static final Set<String> PIPELINE_STATE = Set.of(
		"glEnable", "glDisable", "glBlendFunc", "glBlendFuncSeparate",
		"glDepthFunc", "glDepthMask", "glColorMask", "glPolygonMode", "glPolygonOffset",
		"glScissor", "glViewport", "glFinish", "glFlush", "glGetError");
	/**
	 * Entries have the form "function className", so each GL function is reported once per calling
	 * class, however often it is called.
	 */
	private static final Set<String> reported = new HashSet<>();
	/**
	 * Holds the mod names (or UNKNOWN_MOD) already queued, so each mod gets at most one toast.
	 */
	private static final Set<String> toasted = new HashSet<>();
	/**
	 * Filled by report and emptied by showToasts only once the title translation exists, so toasts
	 * queued early wait here.
	 */
	private static final List<String> pendingToasts = new ArrayList<>();
	/**
	 * Maps a GL name constant to a native string address; each string is allocated once and
	 * reused, so repeated glGetString calls return the same pointer.
	 */
	private static final Map<Integer, Long> strings = new HashMap<>();
	/**
	 * Counts every stubbed call and is used only for throttling in report.
	 */
	private static long calls;
	private static String vendor;
	private static String renderer;
	private static String version;
	private static int maxTextureSize;

	private RawGl() {
	}

	/**
	 * The vendor string passed to {@link #install}.
	 */
	public static String vendor() {
		return vendor;
	}

	/**
	 * Build and install the stub GL capabilities.
	 */
	public static void install(String vendor, String renderer, String version, int maxTextureSize) {
		RawGl.vendor = vendor;
		RawGl.renderer = renderer;
		RawGl.version = version;
		RawGl.maxTextureSize = maxTextureSize;
		try {
			// The fallback for every function except the two queries; the arguments are ignored,
			// and report(false) marks the call as unanswered, so it can raise a toast unless it is
			// a pipeline state call.
			long noop = stub((size, user) -> {
				report(false);
				return NULL;
			});
			// The first argument carries the GL name enum and is narrowed to int; only a non-NULL
			// string counts as answered.
			long getString = stub((name, user) -> {
				long string = string((int)name);
				report(string != NULL);
				return string;
			});
			// The first argument is pname and the second is the destination pointer that integers
			// writes through.
			long getIntegerv = stub((pname, data) -> {
				report(integers((int)pname, data));
				return NULL;
			});
			// Reads the requested function name as a null-terminated ASCII string at the given
			// address and returns one of the three callback addresses; no name maps to NULL, so
			// every function LWJGL looks up appears available.
			FunctionProvider functions = name -> switch (MemoryUtil.memASCII(MemoryUtil.memAddress(name))) {
				case "glGetString" -> getString;
				case "glGetIntegerv" -> getIntegerv;
				default -> noop;
			};
			// Every extension reports as supported.
			Set<String> everything = new AbstractSet<>() {
				@Override
				public boolean contains(Object extension) {
					return true;
				}

				@Override
				public Iterator<String> iterator() {
					return Collections.emptyIterator();
				}

				@Override
				public int size() {
					return 0;
				}
			};
			// This constructor is not public, so it is fetched and opened by reflection; if it
			// cannot be found, the exception reaches the catch below and nothing is installed.
			var ctor = GLCapabilities.class.getDeclaredConstructor(FunctionProvider.class, Set.class, boolean.class, IntFunction.class);
			ctor.setAccessible(true);
			GL.setCapabilities(ctor.newInstance(functions, everything, false, (IntFunction<PointerBuffer>)BufferUtils::createPointerBuffer));
			// Pending toasts are shown on a client tick once the translations are loaded.
			ClientTickEvents.END_CLIENT_TICK.register(client -> showToasts());
		} catch (Throwable t) {
			// Any failure, whether in reflection or in native callback creation, ends install here
			// with only this warning, and the tick listener is not registered.
			LOGGER.warn("Mods that call OpenGL directly will crash the game on the Vulkan backend", t);
		}
	}

	/**
	 * Wraps a Java lambda in a native GLFWAllocateCallback and returns its function pointer; the
	 * callback is never freed here, so the address handed to GL stays in use.
	 */
	private static long stub(GLFWAllocateCallbackI function) {
		return GLFWAllocateCallback.create(function).address();
	}

	/**
	 * {@code glGetString} returns a pointer to a null-terminated string; hand back a cached native copy of the vendor, renderer or version, or {@code NULL} for any other name.
	 */
	private static long string(int name) {
		// For example, GL_RENDERER yields the renderer string passed to install, while
		// GL_EXTENSIONS falls to the default and yields NULL.
		String value = switch (name) {
			case GL_VENDOR -> vendor;
			case GL_RENDERER -> renderer;
			case GL_VERSION -> version;
			default -> null;
		};
		// The first native copy for each name is reused for every later query; a null value,
		// including one passed to install, returns NULL and is not cached.
		return value == null ? NULL : strings.computeIfAbsent(name, n -> MemoryUtil.memAddress(MemoryUtil.memASCII(value)));
	}

	/**
	 * {@code glGetIntegerv} writes its result through a pointer: answer the viewport, scissor box and maximum texture size, and write zero for everything else. Returns whether the query was answered.
	 */
	private static boolean integers(int pname, long data) {
		switch (pname) {
			case GL_VIEWPORT:
			case GL_SCISSOR_BOX: {
				// {x, y, width, height}: the full window framebuffer.
				var window = class_310.method_1551().method_22683();
				// Writes four consecutive 4-byte ints, so the caller's buffer must hold 16 bytes;
				// for an 854x480 window it receives 0, 0, 854, 480.
				MemoryUtil.memPutInt(data, 0);
				MemoryUtil.memPutInt(data + 4L, 0);
				MemoryUtil.memPutInt(data + 8L, window.method_4489());
				MemoryUtil.memPutInt(data + 12L, window.method_4506());
				return true;
			}
			case GL_MAX_TEXTURE_SIZE:
				// Writes a single int, the value given to install.
				MemoryUtil.memPutInt(data, maxTextureSize);
				return true;
			default:
				// Zero is written so the caller reads a defined value, and returning false lets
				// report treat the call like a no-op.
				MemoryUtil.memPutInt(data, 0);
				return false;
		}
	}

	/**
	 * Log the code that made a raw GL call (throttled), and queue a toast for calls that did nothing.
	 */
	private static void report(boolean answered) {
		// Throttle: look at the first 256 calls, then only every 1021st.
		long call = calls++;
		// Calls 0 through 255 are all examined, 256 through 1020 are skipped, and then only 1021,
		// 2042, 3063 and so on are examined.
		if (call >= 256 && call % 1021 != 0) {
			return;
		}
		try {
			// dropWhile skips this class's own frames and the stub lambdas until the first
			// org.lwjgl.opengl frame, which is the GL entry point the caller used; at most 16
			// frames from there are kept.
			List<StackWalker.StackFrame> frames = WALKER.walk(stack -> stack
				.dropWhile(frame -> !frame.getClassName().startsWith("org.lwjgl.opengl."))
				.limit(16)
				.toList());
			// The first frame outside LWJGL and the GL render system is the code that called GL
			StackWalker.StackFrame caller = frames.stream()
				.filter(frame -> !frame.getClassName().startsWith("org.lwjgl.") && !frame.getClassName().startsWith("com.mojang.blaze3d.opengl."))
				.findFirst().orElse(null);
			// Reached when no org.lwjgl.opengl frame was found or all kept frames belong to LWJGL
			// or the render system; nothing is logged then. Otherwise frames is non-empty, so
			// get(0) below is safe.
			if (caller == null) {
				return;
			}
			// The GL entry point that was invoked (frame 0, e.g. nglClear for glClear); strip the "n" so it matches the documented name.
			String function = frames.get(0).getMethodName();
			if (function.startsWith("ngl")) {
				function = function.substring(1);
			}
			// add returns false for a pair already seen, which ends the report before the costlier
			// mod lookup.
			if (!reported.add(function + " " + caller.getClassName())) {
				return;
			}
			// null means no mod or jar could be found; the log then says "Unknown code" and the
			// toast uses the UNKNOWN_MOD sentinel.
			String name = name(caller);
			String logName = name != null ? name : "Unknown code";
			// Name the call site too, so the log pins down where GL was called
			String site = caller.getClassName() + "." + caller.getMethodName();
			// An answered query or a pipeline state call is handled, so it is only logged.
			if (answered || PIPELINE_STATE.contains(function)) {
				LOGGER.warn("{} called {} directly in {}; handled without OpenGL on the Vulkan backend", logName, function, site);
				return;
			}
			LOGGER.warn("{} called {} directly in {}; it does nothing on the Vulkan backend, so the mod may render incorrectly", logName, function, site);
			// Tell the user in-game as well, once per mod.
			String toast = name != null ? name : UNKNOWN_MOD;
			if (toasted.add(toast)) {
				pendingToasts.add(toast);
			}
		} catch (Throwable t) {
			// Failures are logged here rather than propagated out of the native stub.
			LOGGER.error("Failed to report a raw OpenGL call", t);
		}
	}

	/**
	 * The display name of the mod the caller belongs to: found by the class's code source, else by the mod that contains the class (or, for a method merged in by a mixin, the mixin class), else the name of the jar it was loaded from, else {@code null}.
	 */
	private static @Nullable String name(StackWalker.StackFrame caller) {
		// For a method merged in by a mixin, the mixin class names the owner.
		String owner = caller.getClassName();
		boolean merged = false;
		try {
			// The lookup uses the exact parameter types from the frame; if it fails, owner stays
			// as the caller's class and merged stays false.
			Method method = caller.getDeclaringClass().getDeclaredMethod(caller.getMethodName(), caller.getMethodType().parameterArray());
			var mixin = method.getAnnotation(MixinMerged.class);
			if (mixin != null) {
				owner = mixin.mixin();
				// The target class's code source belongs to the target, not to the mod that owns the mixin.
				merged = true;
			}
		} catch (ReflectiveOperationException | LinkageError ignored) {
		}
		// When source is null, only modWith can name the mod, and the jar-name fallback below
		// cannot apply.
		Path source = merged ? null : codeSource(caller.getDeclaringClass());
		ModContainer mod = source == null ? null : modAt(source);
		// Fall back to the mod whose files contain the owner class.
		if (mod == null) {
			// For example, "com.example.Foo" becomes "com/example/Foo.class", the path form
			// findPath expects.
			mod = modWith(owner.replace('.', '/') + ".class");
		}
		if (mod != null) {
			return mod.getMetadata().getName();
		}
		// Only a regular file, such as a jar, yields its file name; a directory code source gives
		// null.
		if (source != null && Files.isRegularFile(source)) {
			return source.getFileName().toString();
		}
		return null;
	}

	/**
	 * The path the class was loaded from (its code-source location), or {@code null} if it isn't locatable.
	 */
	private static @Nullable Path codeSource(Class<?> type) {
		try {
			CodeSource source = type.getProtectionDomain().getCodeSource();
			URL location = source == null ? null : source.getLocation();
			// Absolute and normalized, so that modAt can compare it against mod origin paths in
			// the same form.
			return location == null ? null : Path.of(location.toURI()).toAbsolutePath().normalize();
		} catch (URISyntaxException | IllegalArgumentException | FileSystemNotFoundException | SecurityException e) {
			// Non-file URLs and unsupported file systems all end up here, and the code source
			// counts as unknown.
			return null;
		}
	}

	/**
	 * The Fabric mod whose origin path is the given path.
	 */
	private static @Nullable ModContainer modAt(Path source) {
		for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
			ModOrigin origin = mod.getOrigin();
			// Only PATH origins are compared; other kinds are skipped before getPaths is read.
			if (origin.getKind() != ModOrigin.Kind.PATH) {
				continue;
			}
			for (Path path : origin.getPaths()) {
				// Both sides are absolute and normalized, so differing spellings of the same
				// location still match.
				if (path.toAbsolutePath().normalize().equals(source)) {
					return mod;
				}
			}
		}
		return null;
	}

	/**
	 * The first mod whose files contain the given class file.
	 */
	private static @Nullable ModContainer modWith(String classFile) {
		// When several mods contain the same class path, the first in getAllMods order wins.
		for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
			try {
				if (mod.findPath(classFile).isPresent()) {
					return mod;
				}
			} catch (InvalidPathException ignored) {
			}
		}
		return null;
	}

	private static void showToasts() {
		// Returns while class_2477.method_10517().method_4678 reports the title key missing, so
		// queued toasts wait for a later tick.
		if (pendingToasts.isEmpty() || !class_2477.method_10517().method_4678(TOAST_TITLE)) {
			return;
		}
		for (String mod : pendingToasts) {
			// The UNKNOWN_MOD sentinel is itself translated before going into the title, while
			// real mod names go in unchanged; the duration argument is 10000.0f.
			Notifications.info(
				class_1074.method_4662(TOAST_TITLE, mod.equals(UNKNOWN_MOD) ? class_1074.method_4662(UNKNOWN_MOD) : mod),
				class_1074.method_4662("polydium.rawGl.message"),
				10000.0f);
		}
		// Cleared only after every entry is shown; toasted keeps the same mods from being queued
		// again.
		pendingToasts.clear();
	}
}
