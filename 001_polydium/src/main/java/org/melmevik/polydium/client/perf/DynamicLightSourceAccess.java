/*
 * Resolves four getters by class name once, during static initialization, and adapts each handle
 * to take a plain Object, so callers need no compile-time link to that interface. Each accessor
 * invokes its handle exactly and rethrows any failure unchanged.
 */
package org.melmevik.polydium.client.perf;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Reads the public getters of LambDynamicLights' {@code EntityDynamicLightSource} through method
 * handles instead of referencing the interface itself.
 */
public final class DynamicLightSourceAccess {
    private static final MethodHandle X;
    private static final MethodHandle Y;
    private static final MethodHandle Z;
    private static final MethodHandle LUMINANCE;

    static {
        try {
            // If the class or any getter is missing, the whole class fails to initialize and every
            // later use of it throws.
            Class<?> source = Class.forName("dev.lambdaurora.lambdynlights.engine.source.EntityDynamicLightSource");
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            // asType widens the receiver to Object, so each invokeExact below must pass an Object
            // and cast the result to exactly double or int, or it throws WrongMethodTypeException.
            MethodType toDouble = MethodType.methodType(double.class, Object.class);
            X = lookup.findVirtual(source, "getDynamicLightX", MethodType.methodType(double.class)).asType(toDouble);
            Y = lookup.findVirtual(source, "getDynamicLightY", MethodType.methodType(double.class)).asType(toDouble);
            Z = lookup.findVirtual(source, "getDynamicLightZ", MethodType.methodType(double.class)).asType(toDouble);
            LUMINANCE = lookup.findVirtual(source, "getLuminance", MethodType.methodType(int.class))
                    .asType(MethodType.methodType(int.class, Object.class));
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private DynamicLightSourceAccess() {
    }

    public static double x(Object source) {
        try {
            // An argument that does not implement the interface fails the cast added by asType
            // with a ClassCastException, which is rethrown as is.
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

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneaky(Throwable t) throws T {
        throw (T) t;
    }
}
