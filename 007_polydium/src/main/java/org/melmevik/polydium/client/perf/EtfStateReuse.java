/*
 * Makes ETF reuse its per-entity state when the render state is being reused. install() replaces
 * ETF's static constructor field with an implementation that delegates to make().
 * EntityStateReuse.create calls expect() to mark the entity as reused or tracked, and make()
 * consumes that mark. A reused entity's stored ETF state is reset in place by copying fields from
 * a template. A tracked entity gets a freshly made state that is stored for later reuse. clear()
 * drops the marks when the pass ends.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.invoke.LambdaMetafactory;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.minecraft.world.entity.Entity;

import org.melmevik.polydium.compat.Mods;
import org.slf4j.LoggerFactory;

/**
 * Replaces ETF's render state constructor so that an entity whose render state is being reused also
 * reuses its ETF state, reset to the field values of a freshly constructed template.
 */
public final class EtfStateReuse {
    private static final boolean ETF = Mods.loaded("entity_texture_features");
    private static final String ETF_PACKAGE = "traben.entity_texture_features.";
    private static final String ETF_STATE = ETF_PACKAGE + "features.state.ETFEntityRenderStateViaReference";
    private static final String EMF_STATE = "traben.entity_model_features.models.animation.state."
        + "EMFEntityRenderStateViaReference";
    /**
     * The fixed (Object)void type lets make() call each resetter with invokeExact.
     */
    private static final MethodType RESET = MethodType.methodType(void.class, Object.class);
    /**
     * ClassValue computes each resetter once per class, so the template and the copy chain are
     * built only on first use.
     */
    private static final ClassValue<MethodHandle> RESETTERS = new ClassValue<>() {
        @Override
        protected MethodHandle computeValue(Class<?> type) {
            // Only ETF's and EMF's own state classes are reset.
            return type.getName().equals(ETF_STATE) || type.getName().equals(EMF_STATE) ? resetter(type) : null;
        }
    };

    /**
     * install() is attempted at most once, whether it succeeds, finds an empty slot or fails.
     */
    private static boolean tried;
    private static Object original;
    private static MethodHandle originalMake;
    // The entity whose next ETF state may be reused, or the one whose fresh state should be kept.
    private static Entity reusedEntity;
    private static Entity trackedEntity;

    private EtfStateReuse() {}

    static void expect(Entity entity, boolean reused) {
        // Without a working install, no mark is kept.
        if (originalMake == null) {
            trackedEntity = null;
            reusedEntity = null;
            return;
        }
        // At most one of the two marks is set, and each points at the entity just handled by
        // create().
        reusedEntity = reused ? entity : null;
        trackedEntity = reused ? null : entity;
    }

    static void clear() {
        trackedEntity = null;
        reusedEntity = null;
    }

    static void install() {
        if (tried || !ETF) return;
        tried = true;
        try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            ClassLoader loader = EtfStateReuse.class.getClassLoader();
            Class<?> api = Class.forName("traben.entity_texture_features.ETF", true, loader);
            Class<?> init = Class.forName(
                "traben.entity_texture_features.features.state.ETFEntityRenderState$ETFRenderStateInit", true, loader);
            Class<?> entity = Class.forName("traben.entity_texture_features.utils.ETFEntity", true, loader);
            Class<?> state = Class.forName("traben.entity_texture_features.features.state.ETFEntityRenderState",
                true, loader);
            Field slot = api.getField("etfRenderStateConstructor");
            Object current = slot.get(null);
            // With an empty slot there is nothing to delegate to, so originalMake stays null and
            // install is never retried.
            if (current == null) return;
            // The handle is adapted to (Object, Object)Object so that make() can call it with
            // invokeExact on untyped arguments.
            originalMake = lookup.findVirtual(init, "make", MethodType.methodType(state, entity))
                .asType(MethodType.methodType(Object.class, Object.class, Object.class));
            original = current;
            // Install an implementation of ETF's constructor interface that delegates to make below.
            MethodType type = MethodType.methodType(state, entity);
            MethodHandle target = lookup.findStatic(EtfStateReuse.class, "make",
                MethodType.methodType(Object.class, Object.class));
            // The factory type takes no captured arguments, so the metafactory builds a plain
            // instance of ETF's interface whose make method forwards straight to the static make
            // below.
            Object replacement = LambdaMetafactory.metafactory(lookup, "make", MethodType.methodType(init),
                type, target, type).getTarget().invoke();
            // From here on, every ETF state that ETF constructs passes through make().
            slot.set(null, replacement);
        } catch (Throwable t) {
            // On failure, originalMake is reset so that expect() keeps both marks empty.
            originalMake = null;
            LoggerFactory.getLogger("polydium/perf").info("ETF state reuse disabled: {}", t.toString());
        }
    }

    private static Object make(Object entity) throws Throwable {
        // Unmarked entities, null, and calls off the render thread are handled by ETF's original
        // constructor.
        if (entity == null || (entity != reusedEntity && entity != trackedEntity) || !RenderSystem.isOnRenderThread()) {
            return originalMake.invokeExact(original, entity);
        }
        boolean reuse = entity == reusedEntity;
        // Both marks are consumed by the first call, so each expect() covers exactly one ETF
        // state.
        trackedEntity = null;
        reusedEntity = null;

        EntityStateReuse.Holder holder = (EntityStateReuse.Holder) entity;
        Object state = holder.polydium$etfState();
        // A state is reused only if one was stored and its class has a resetter. Otherwise a new
        // state is made below.
        if (reuse && state != null) {
            MethodHandle reset = RESETTERS.get(state.getClass());
            if (reset != null) {
                reset.invokeExact(state);
                return state;
            }
        }
        state = originalMake.invokeExact(original, entity);
        // Only states whose class can be reset are stored; any other result clears the stored
        // slot.
        holder.polydium$setEtfState(state != null && RESETTERS.get(state.getClass()) != null ? state : null);
        return state;
    }

    /**
     * A handle that copies every non-static, non-final field from a template built with the
     * one-argument constructor (given {@code null}) into the state it is applied to. Fields named
     * {@code polydium$...} are left alone. Null if the class cannot be handled.
     */
    private static MethodHandle resetter(Class<?> state) {
        try {
            Constructor<?> ctor = null;
            // If several public constructors take one parameter, the last one found is used.
            for (Constructor<?> candidate : state.getConstructors()) {
                if (candidate.getParameterCount() == 1) ctor = candidate;
            }
            if (ctor == null) return null;
            // The template is built once per class with a null argument, and its field values
            // become the reset values.
            Object fresh = ctor.newInstance((Object) null);
            MethodType copyType = MethodType.methodType(void.class, Object.class, Object.class);
            MethodHandle copy = MethodHandles.empty(copyType);
            // The walk covers the class and every superclass below Object, so inherited fields are
            // copied as well.
            for (Class<?> owner = state; owner != Object.class; owner = owner.getSuperclass()) {
                MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(owner, MethodHandles.lookup());
                for (Field field : owner.getDeclaredFields()) {
                    // Static fields are not per-instance and final fields have no setter, so both
                    // are skipped.
                    if ((field.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) != 0) continue;
                    if (field.getName().startsWith("polydium$")) continue;
                    // (target, template) -> target.field = template.field
                    MethodHandle set = MethodHandles.filterArguments(lookup.unreflectSetter(field), 1,
                        lookup.unreflectGetter(field));
                    // foldArguments runs the previous chain first and then this setter, so after
                    // the walk all fields are copied in turn.
                    copy = MethodHandles.foldArguments(set.asType(copyType), copy);
                }
            }
            // Binding the template as the second argument leaves a handle that takes just the
            // target state.
            return MethodHandles.insertArguments(copy, 1, fresh).asType(RESET);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // A class that cannot be handled gets no resetter, so make() always builds new states
            // for it.
            LoggerFactory.getLogger("polydium/perf")
                .info("ETF state reuse disabled for {}: {}", state.getName(), e.toString());
            return null;
        }
    }
}
