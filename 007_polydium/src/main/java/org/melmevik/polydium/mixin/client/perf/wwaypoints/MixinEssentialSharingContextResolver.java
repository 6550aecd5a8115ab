/*
 * Caches reflective lookups made by the wrapped resolver: one Class.forName result, and getMethod
 * results per class and name. A not-found exception is stored in place of a value, so later calls
 * rethrow it without repeating the lookup. Both caches are static and shared across all calls and
 * threads, and the shown code never clears them.
 */
package org.melmevik.polydium.mixin.client.perf.wwaypoints;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "com.wwaypoints.client.sharing.EssentialSharingContextResolver", remap = false)
public abstract class MixinEssentialSharingContextResolver {

    /**
     * Outer key is the class and inner key is the method name only; the parameter array is not
     * part of the key.
     */
    @Unique
    private static final Map<Class<?>, Map<String, Object>> polydium$lookups = new ConcurrentHashMap<>();
    /**
     * Holds either the loaded Class or the ClassNotFoundException; null means no lookup has
     * finished yet. After the first lookup, the name and loader of later calls are not consulted.
     */
    @Unique
    private static volatile Object polydium$essential;

    /**
     * Caches the forName result, or the ClassNotFoundException it threw; other exceptions are not cached.
     */
    @WrapOperation(
            method = "resolve",
            at = @At(value = "INVOKE", target = "Ljava/lang/Class;forName(Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/lang/Class;"),
            require = 0
    )
    private static Class<?> polydium$cachedEssential(String name, boolean initialize, ClassLoader loader, Operation<Class<?>> original) throws ClassNotFoundException {
        Object cached = polydium$essential;
        if (cached == null) {
            try {
                cached = original.call(name, initialize, loader);
            } catch (Exception e) {
                // Other failures propagate uncached, so the next call tries the lookup again.
                if (!(e instanceof ClassNotFoundException)) throw e;
                cached = e;
            }
            // There is no lock, so threads that race on the first call may each run forName, and
            // the last write stays.
            polydium$essential = cached;
        }
        // The same exception instance is rethrown on every later call.
        if (cached instanceof ClassNotFoundException e) throw e;
        return (Class<?>) cached;
    }

    /**
     * Caches getMethod results per class and name; a NoSuchMethodException is stored and rethrown too.
     */
    @WrapOperation(
            method = {"resolve", "identityFromSession"},
            at = @At(value = "INVOKE", target = "Ljava/lang/Class;getMethod(Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;"),
            require = 0
    )
    private static Method polydium$cachedGetMethod(Class<?> type, String name, Class<?>[] parameters, Operation<Method> original) throws NoSuchMethodException {
        // The per-class map is created on first sight of the class and kept afterwards.
        Map<String, Object> lookups = polydium$lookups.computeIfAbsent(type, k -> new ConcurrentHashMap<>());
        Object cached = lookups.get(name);
        if (cached == null) {
            try {
                cached = original.call(type, name, parameters);
            } catch (Exception e) {
                if (!(e instanceof NoSuchMethodException)) throw e;
                cached = e;
            }
            // Concurrent first calls for one name may each run getMethod before one of them stores
            // its result here.
            lookups.put(name, cached);
        }
        if (cached instanceof NoSuchMethodException e) throw e;
        return (Method) cached;
    }

}
