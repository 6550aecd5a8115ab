/*
 * Gives plain static accessors for the light position and luminance of an entity light source
 * whose class is looked up by name at runtime, so callers can pass it as a plain Object. Handles
 * are resolved once at class initialisation; each accessor then invokes one of them.
 */
package org.melmevik.polydium.client.perf;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Reads the position and luminance of LambDynamicLights' {@code EntityDynamicLightSource} through method handles,
 * so the class is only looked up at runtime.
 */
public final class DynamicLightSourceAccess {

    /**
     * Each coordinate handle is adapted to the type (Object) to double, so callers pass any
     * object, and a receiver of another class fails with a ClassCastException.
     */
    private static final MethodHandle X;
    private static final MethodHandle Y;
    private static final MethodHandle Z;
    private static final MethodHandle LUMINANCE;

    private DynamicLightSourceAccess() {
    }

    static {
        try {
            Class<?> source = Class.forName("dev.lambdaurora.lambdynlights.engine.source.EntityDynamicLightSource");
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            MethodType toDouble = MethodType.methodType(double.class, Object.class);
            X = lookup.findVirtual(source, "getDynamicLightX", MethodType.methodType(double.class)).asType(toDouble);
            Y = lookup.findVirtual(source, "getDynamicLightY", MethodType.methodType(double.class)).asType(toDouble);
            Z = lookup.findVirtual(source, "getDynamicLightZ", MethodType.methodType(double.class)).asType(toDouble);
            LUMINANCE = lookup.findVirtual(source, "getLuminance", MethodType.methodType(int.class))
                    .asType(MethodType.methodType(int.class, Object.class));
        } catch (ReflectiveOperationException e) {
            // If the class or a method is missing, initialisation fails, and later uses of this
            // class throw NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    public static double x(Object source) {
        try {
            // invokeExact needs the call site to match the handle type exactly, hence the double
            // cast and the Object argument.
            return (double) X.invokeExact(source);
        } catch (Throwable t) {
            throw sneaky(t);
        }
    }

    public static double y(Object source) {
        try {
            return (double) Y.invokeExact(source);
        } catch (Throwable t) {
            throw sneaky(t);
        }
    }

    public static double z(Object source) {
        try {
            return (double) Z.invokeExact(source);
        } catch (Throwable t) {
            throw sneaky(t);
        }
    }

    public static int luminance(Object source) {
        try {
            return (int) LUMINANCE.invokeExact(source);
        } catch (Throwable t) {
            throw sneaky(t);
        }
    }

    /**
     * The unchecked cast rethrows any throwable unchanged without wrapping, and the return type
     * lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneaky(Throwable t) throws T {
        throw (T) t;
    }
}
