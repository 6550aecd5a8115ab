package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Modifier;
import java.util.Map;

import org.melmevik.polydium.compat.Mods;
import org.slf4j.LoggerFactory;

/**
 * Pools ETF's {@code ETFSubmitData} instances on the render thread so they are reused each frame instead of
 * allocated anew.
 *
 * <p>Active only when ETF is loaded and {@code ETFSubmitData} has the expected two instance fields.
 */
public final class EtfSubmitDataPool {

    private static final int CAPACITY = 4096;

    private static final Object[] DATA = new Object[CAPACITY];

    private static final MethodHandle MOUNTED_STATE;
    private static final MethodHandle SET_BACKUP_STATE;
    private static final MethodHandle GET_DATA;

    private static int size;
    /**
     * Entries below this index are handed out in the current frame.
     */
    private static int next;

    private EtfSubmitDataPool() {
    }

    /**
     * The next pool entry with its backup state set to ETF's current state, or null when no pooled entry is left
     * or the pool is not active.
     */
    public static Object acquire() throws Throwable {
        if (MOUNTED_STATE == null || next == size || !RenderSystem.isOnRenderThread()) {
            return null;
        }
        Object data = DATA[next++];
        SET_BACKUP_STATE.invokeExact(data, (Object) MOUNTED_STATE.invokeExact());
        return data;
    }

    /**
     * Adds a newly created instance to the pool once all pooled entries are in use.
     */
    public static void created(Object data) {
        if (MOUNTED_STATE != null && next == size && size < CAPACITY && RenderSystem.isOnRenderThread()) {
            DATA[size++] = data;
            next = size;
        }
    }

    public static void recycle() {
        try {
            for (int i = 0; i < next; i++) {
                // Drop the backup state and data so old states are not retained.
                SET_BACKUP_STATE.invokeExact(DATA[i], (Object) null);
                ((Map<?, ?>) GET_DATA.invokeExact(DATA[i])).clear();
            }
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        next = 0;
    }

    static {
        MethodHandle mounted = null;
        MethodHandle setBackup = null;
        MethodHandle getData = null;
        if (Mods.loaded("entity_texture_features")) {
            try {
                ClassLoader loader = EtfSubmitDataPool.class.getClassLoader();
                String pkg = "traben.entity_texture_features.features.state.";
                Class<?> data = Class.forName(pkg + "ETFSubmitData", false, loader);
                Class<?> state = Class.forName(pkg + "ETFEntityRenderState", false, loader);
                int fields = 0;
                for (java.lang.reflect.Field field : data.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        fields++;
                    }
                }
                // A different field layout disables pooling.
                if (fields != 2) {
                    LoggerFactory.getLogger("polydium/perf").info(
                            "ETF submit data pool disabled: ETFSubmitData has {} fields", fields);
                } else {
                    MethodHandles.Lookup lookup = MethodHandles.lookup();
                    mounted = lookup.findStatic(Class.forName(pkg + "ETFState", false, loader),
                            "state", MethodType.methodType(state))
                            .asType(MethodType.methodType(Object.class));
                    setBackup = lookup.findSetter(data, "backupState", state)
                            .asType(MethodType.methodType(void.class, Object.class, Object.class));
                    getData = lookup.findGetter(data, "data", Map.class)
                            .asType(MethodType.methodType(Map.class, Object.class));
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                mounted = null;
                LoggerFactory.getLogger("polydium/perf").info("ETF submit data pool disabled: {}", e.toString());
            }
        }
        MOUNTED_STATE = mounted;
        SET_BACKUP_STATE = setBackup;
        GET_DATA = getData;
    }

}
