/*
 * Lets a MixinExtras Operation be invoked after the handler that received it has returned. The
 * constructor walks the operation reflectively, through arrays and nested operations, and records
 * every captured LocalRef. call then writes each ref's private state byte before and after
 * invoking the operation. The state field and each class's reference fields are looked up once per
 * class and cached in ClassValue instances.
 */
package org.melmevik.polydium.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Runs a MixinExtras {@link Operation} at a later point in the frame.
 * <p>
 * Every {@code LocalRef} the operation captured is set to {@link #LIVE} for
 * the call and to {@link #DISPOSED} after it.
 */
final class DeferredCall<T> {
    private static final String REF_PACKAGE = "com.llamalad7.mixinextras.sugar.ref.";
    private static final byte LIVE = 0;
    private static final byte DISPOSED = 2;

    /** The {@code state} field each LocalRef class carries. */
    private static final ClassValue<Field> STATE = new ClassValue<>() {
        @Override
        protected Field computeValue(Class<?> type) {
            try {
                Field field = type.getDeclaredField("state");
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                throw new IllegalStateException("Unknown LocalRef layout: " + type.getName(), e);
            }
        }
    };

    /** A class's non-static reference fields, which may hold captured refs or nested operations. */
    private static final ClassValue<Field[]> REFERENCE_FIELDS = new ClassValue<>() {
        @Override
        protected Field[] computeValue(Class<?> type) {
            List<Field> fields = new ArrayList<>();
            for (Field field : type.getDeclaredFields()) {
                // Primitive and static fields are skipped because they cannot hold a captured ref
                // or operation of this instance.
                if (!field.getType().isPrimitive() && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
            return fields.toArray(new Field[0]);
        }
    };

    private final Operation<T> operation;
    private final List<Object> refs = new ArrayList<>();

    DeferredCall(Operation<T> operation) throws IllegalAccessException {
        this.operation = operation;
        // An identity set, so shared or cyclic objects are visited once, each ref is listed once,
        // and equals overrides cannot merge distinct refs.
        collect(operation, Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    T call(Object... args) {
        setState(LIVE);
        try {
            return this.operation.call(args);
        } finally {
            // In finally so the refs are marked disposed even when the operation throws.
            setState(DISPOSED);
        }
    }

    private void setState(byte state) {
        try {
            for (Object ref : this.refs) {
                STATE.get(ref.getClass()).setByte(ref, state);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Finds the refs the operation captured, whether directly, in arrays or
     * through nested operations.
     */
    private void collect(Object object, Set<Object> seen) throws IllegalAccessException {
        if (object == null || !seen.add(object)) {
            return;
        }
        if (object instanceof Object[] array) {
            for (Object element : array) {
                collect(element, seen);
            }
        } else if (isLocalRef(object.getClass())) {
            // Resolved eagerly only to surface an unknown layout now; the result is cached by the
            // ClassValue.
            STATE.get(object.getClass());
            this.refs.add(object);
        } else if (object instanceof Operation) {
            // Only Operation objects are searched further; other captured objects are not
            // descended into.
            for (Field field : REFERENCE_FIELDS.get(object.getClass())) {
                collect(field.get(object), seen);
            }
        }
    }

    private static boolean isLocalRef(Class<?> type) {
        for (Class<?> iface : type.getInterfaces()) {
            // Any interface from the MixinExtras sugar.ref package counts, covering every typed
            // ref variant; only interfaces the class itself implements are checked, not those of
            // its superclasses.
            if (iface.getName().startsWith(REF_PACKAGE)) {
                return true;
            }
        }
        return false;
    }
}
