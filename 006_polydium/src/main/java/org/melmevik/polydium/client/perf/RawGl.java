/*
 * Replaces LWJGL's current OpenGL capabilities with native stubs, so mod code that calls OpenGL
 * directly keeps running on the Vulkan backend. install stores the device identity and builds
 * three native callbacks. It also builds a function provider that gives glGetString and
 * glGetIntegerv their own stub and every other name one shared no-op. Each stub answers from the
 * stored fields and tells report whether it could answer. report walks the stack to find the
 * calling class and its mod, logs once per function and class, and queues a toast for unanswered
 * calls, which a tick handler registered by install shows once translations are loaded.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.platform.Window;

import java.lang.reflect.Constructor;
import java.nio.file.InvalidPathException;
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
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.locale.Language;

import org.jspecify.annotations.Nullable;
import org.lwjgl.BufferUtils;
import org.lwjgl.PointerBuffer;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.sdl.SDL_realloc_func;
import org.lwjgl.sdl.SDL_realloc_funcI;
import org.lwjgl.system.FunctionProvider;
import org.lwjgl.system.MemoryUtil;
import org.melmevik.oneconfig.api.notifications.v1.Notifications;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

/**
 * Stands in for OpenGL on the Vulkan backend. {@code glGetString} and {@code glGetIntegerv}
 * answer from the device in use, every other function does nothing, and mods that call OpenGL
 * directly are reported in the log and, when their call went unanswered, with a toast.
 */
public final class RawGl {
  private static final Logger LOGGER = LoggerFactory.getLogger("polydium/vulkan");
  /**
   * RETAIN_CLASS_REFERENCE is required because mod() calls getDeclaringClass on a frame, which a
   * walker without it refuses.
   */
  private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
  /** Key of the toast title shown for a mod whose OpenGL calls do nothing, with the mod name as its only argument. */
  private static final String TOAST_TITLE = "polydium.rawGl.title";
  /**
   * Calls whose no-op is reported as handled rather than as something that may make the mod
   * render incorrectly.
   */
  private static final Set<String> PIPELINE_STATE = Set.of("glEnable", "glDisable", "glBlendFunc",
          "glBlendFuncSeparate", "glDepthFunc", "glDepthMask", "glColorMask", "glPolygonMode", "glPolygonOffset",
          "glScissor", "glViewport", "glFinish", "glFlush", "glGetError");
  /** Called function and calling class, to log each finding once rather than once per frame. */
  private static final Set<String> reported = new HashSet<>();
  /** Mods already told in-game, so a toast is shown at most once per mod per session. */
  private static final Set<String> toasted = new HashSet<>();
  /** Mods waiting for their toast, shown on the next client tick. */
  private static final List<String> pendingToasts = new ArrayList<>();
  /**
   * Native addresses of the encoded identity strings, keyed by the GL name constant, so repeated
   * glGetString calls return the same pointer.
   */
  private static final Map<Integer, Long> strings = new HashMap<>();
  /**
   * Counts every invocation of all three stubs; report uses it to choose which calls to inspect.
   */
  private static long calls;
  /**
   * Written by install and read by the stubs; they stay null or zero until install runs, so
   * vendor() returns null before then.
   */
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
   * Installs OpenGL capabilities whose functions are native stubs: the identity strings and
   * limits come from the device actually in use, and every extension reports as present.
   */
  public static void install(String vendor, String renderer, String version, int maxTextureSize) {
    RawGl.vendor = vendor;
    RawGl.renderer = renderer;
    RawGl.version = version;
    RawGl.maxTextureSize = maxTextureSize;
    try {
      // Used for every function name except the two answered ones; it returns zero and always
      // reports the call as unanswered.
      long noop = stub((ptr, size) -> {
        report(false);
        return 0L;
      });
      // The first argument is the GL name enum passed as a long; a 0 result means the name is not
      // one of the three identity strings, so the call counts as unanswered.
      long getString = stub((name, size) -> {
        long string = string((int) name);
        report(string != 0L);
        return string;
      });
      // glGetIntegerv returns void, so the 0 return is ignored; the answer goes through the data
      // pointer, and integers says whether it was meaningful.
      long getIntegerv = stub((pname, data) -> {
        report(integers((int) pname, data));
        return 0L;
      });
      // LWJGL looks up each entry point by its null-terminated ASCII name; reading it back lets
      // the switch pick a stub, and every name, known or not, gets a non-zero address.
      FunctionProvider functions = name -> {
        String function = MemoryUtil.memASCII(MemoryUtil.memAddress(name));
        return switch (function) {
          case "glGetString" -> getString;
          case "glGetIntegerv" -> getIntegerv;
          default -> noop;
        };
      };
      // contains always says yes while iteration is empty and size is 0, so every extension check
      // passes without listing any extension name.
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
      // Builds the capabilities straight from the stub provider and the all-present set through
      // the reflected constructor, then makes them current through GL.setCapabilities.
      Constructor<GLCapabilities> constructor = GLCapabilities.class.getDeclaredConstructor(
              FunctionProvider.class, Set.class, boolean.class, IntFunction.class);
      constructor.setAccessible(true);
      GL.setCapabilities(constructor.newInstance(functions, everything, false,
              (IntFunction<PointerBuffer>) BufferUtils::createPointerBuffer));
      // Reached only after the capabilities are installed; if any earlier step throws, no handler
      // is registered and the catch below logs the warning instead.
      ClientTickEvents.END_CLIENT_TICK.register(client -> showToasts());
    } catch (Throwable t) {
      LOGGER.warn("Mods that call OpenGL directly will crash the game on the Vulkan backend", t);
    }
  }

  /**
   * Wraps a two-argument handler in a native function. SDL's realloc callback has the needed
   * {@code (long, long) -> long} shape.
   */
  private static long stub(SDL_realloc_funcI function) {
    // Only the native address is kept, so the callback object must stay allocated for as long as
    // these capabilities are current.
    return SDL_realloc_func.create(function).address();
  }

  /**
   * Answers only the identity strings; anything else returns a null pointer. Each string is
   * encoded once and kept.
   */
  private static long string(int name) {
    String value = switch (name) {
      case GL11.GL_VENDOR -> vendor;
      case GL11.GL_RENDERER -> renderer;
      case GL11.GL_VERSION -> version;
      default -> null;
    };
    // Unknown names yield 0 without touching the cache, so only GL_VENDOR, GL_RENDERER and
    // GL_VERSION ever get an entry.
    return value == null ? 0L : strings.computeIfAbsent(name, n -> MemoryUtil.memAddress(MemoryUtil.memASCII(value)));
  }

  /**
   * Answers with the only state that exists: a full-window scissor and viewport, and the real
   * texture size limit. Every other query comes back empty.
   */
  private static boolean integers(int pname, long data) {
    // data must have room for four ints for GL_VIEWPORT and GL_SCISSOR_BOX and one int for any
    // other query.
    switch (pname) {
      case GL11.GL_MAX_TEXTURE_SIZE -> MemoryUtil.memPutInt(data, maxTextureSize);
      case GL11.GL_VIEWPORT, GL11.GL_SCISSOR_BOX -> {
        Window window = Minecraft.getInstance().getWindow();
        // Layout is x, y, width, height at byte offsets 0, 4, 8 and 12; an 854 by 480 window gives
        // 0, 0, 854, 480.
        MemoryUtil.memPutInt(data, 0);
        MemoryUtil.memPutInt(data + 4, 0);
        MemoryUtil.memPutInt(data + 8, window.getWidth());
        MemoryUtil.memPutInt(data + 12, window.getHeight());
      }
      default -> {
        // Only the first int is zeroed; returning false makes the stub report the query as
        // unanswered, which can queue a toast.
        MemoryUtil.memPutInt(data, 0);
        return false;
      }
    }
    return true;
  }

  /**
   * Logs a direct GL call, rate limited. Every call is counted; the first 256 and then every
   * 1021st are inspected, so a call hidden behind a hot path is noticed without flooding the log.
   */
  private static void report(boolean answered) {
    // Post-increment, so the first call is number 0: calls 0 to 255 are all inspected, and after
    // that only 1021, 2042, 3063 and so on.
    long call = calls++;
    if (call >= 256 && call % 1021 != 0) {
      return;
    }
    try {
      // Walking outward from the stub, dropping frames until the first org.lwjgl.opengl one skips
      // the handler and callback plumbing, so frames.get(0) is the LWJGL GL method called; 16
      // frames bound the walk.
      List<StackWalker.StackFrame> frames = WALKER.walk(stack -> stack.dropWhile(frame -> !frame.getClassName()
              .startsWith("org.lwjgl.opengl.")).limit(16).toList());
      // The caller is the first frame outside LWJGL and the blaze3d OpenGL backend.
      StackWalker.StackFrame caller = frames.stream().filter(frame -> !frame.getClassName()
              .startsWith("org.lwjgl.") && !frame.getClassName().startsWith("com.mojang.blaze3d.opengl."))
              .findFirst().orElse(null);
      // No frame outside LWJGL and blaze3d's OpenGL backend within the 16 kept, so there is
      // nothing to attribute the call to.
      if (caller == null) {
        return;
      }
      String function = frames.get(0).getMethodName();
      // LWJGL's unchecked variants carry an n prefix, so nglGetString becomes glGetString and both
      // spellings share one key.
      if (function.startsWith("ngl")) {
        function = function.substring(1);
      }
      // The key is the function, a space and the calling class, so the same function called from
      // another class is logged separately.
      if (!reported.add(function + " " + caller.getClassName())) {
        return;
      }
      ModContainer mod = mod(caller);
      // Falls back to the class name when no mod ships the class; that name is also what the toast
      // deduplication uses.
      String name = mod == null ? caller.getClassName() : mod.getMetadata().getName();
      String site = caller.getClassName() + "." + caller.getMethodName();
      // Calls in PIPELINE_STATE are logged as handled even though their stub answered nothing.
      if (answered || PIPELINE_STATE.contains(function)) {
        LOGGER.warn("{} called {} directly in {}; handled without OpenGL on the Vulkan backend",
                name, function, site);
      } else {
        LOGGER.warn("{} called {} directly in {}; it does nothing on the Vulkan backend, so the mod "
                + "may render incorrectly", name, function, site);
        // toasted is keyed by display name, so several classes of one mod queue a single toast.
        if (toasted.add(name)) {
          pendingToasts.add(name);
        }
      }
    } catch (Throwable t) {
      // Errors are logged and swallowed here so a reporting failure does not propagate into the
      // caller's GL call.
      LOGGER.error("Failed to report a raw OpenGL call", t);
    }
  }

  /**
   * Finds the mod holding the calling class file, or null. The method is resolved by name and
   * parameter types on its declaring class so a MixinMerged annotation can hand ownership to the
   * mixin class. The owner name then becomes a resource path, com.example.Foo giving
   * com/example/Foo.class.
   */
  private static @Nullable ModContainer mod(StackWalker.StackFrame caller) {
    String owner = caller.getClassName();
    try {
      // Code merged in by a mixin belongs to the mod that ships the mixin.
      MixinMerged merged = caller.getDeclaringClass()
              .getDeclaredMethod(caller.getMethodName(), caller.getMethodType().parameterArray())
              .getAnnotation(MixinMerged.class);
      if (merged != null) {
        owner = merged.mixin();
      }
    } catch (ReflectiveOperationException | LinkageError e) {
      // The method cannot be resolved; keep the declaring class as the owner.
    }
    String path = owner.replace('.', '/') + ".class";
    // The first mod in loader order whose file system has the path wins.
    for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
      try {
        if (mod.findPath(path).isPresent()) {
          return mod;
        }
      } catch (InvalidPathException ignored) {
        // Paths the mod's file system cannot represent.
      }
    }
    return null;
  }

  /**
   * Shows the queued toasts, once per mod, as soon as the translations are loaded.
   */
  private static void showToasts() {
    // The translation key acts as the readiness test: until a language containing it is loaded,
    // the queue is kept and retried every tick.
    if (pendingToasts.isEmpty() || !Language.getInstance().has(TOAST_TITLE)) {
      return;
    }
    for (String mod : pendingToasts) {
      Notifications.info(I18n.get(TOAST_TITLE, mod), I18n.get("polydium.rawGl.message"), 10000.0f);
    }
    // toasted still holds each shown mod, so none of them is queued again.
    pendingToasts.clear();
  }
}
