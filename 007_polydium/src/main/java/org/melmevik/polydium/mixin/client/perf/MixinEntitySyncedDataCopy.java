/*
 * Gives each Entity three plain fields that mirror the shared-flags byte, the custom name and the
 * name-visible flag, and replaces four getters so they read those fields when copying is active.
 * The fields hold only what calls to polydium$storeSyncedValue have put in them. polydium$copies
 * decides on every call whether a getter reads the field or reads entityData as before.
 */
package org.melmevik.polydium.mixin.client.perf;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;

import org.melmevik.polydium.client.PolydiumToggles;
import org.melmevik.polydium.client.perf.SyncedDataCopy;
import org.melmevik.polydium.mixin.PolydiumMixinPlugin;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Keeps copies of three synced-data values of {@code Entity} (shared flags, custom name,
 * name visibility) and overwrites the four read paths to serve the stored copies.
 * Switchable at runtime via {@code PolydiumToggles.syncedDataCopies}.
 */
@Mixin(value = Entity.class, priority = 999)
public abstract class MixinEntitySyncedDataCopy implements SyncedDataCopy {

    /** Whether the store mixin is enabled; if not, reads fall through to the live data. */
    @Unique private static final boolean polydium$STORED =
        !PolydiumMixinPlugin.isDisabled("org.melmevik.polydium.mixin.client.perf.MixinSyncedDataStore");

    /**
     * The shadowed static accessors serve as identity keys in polydium$storeSyncedValue and as the
     * lookup keys on the fallback read path.
     */
    @Shadow @Final protected static EntityDataAccessor<Byte> DATA_SHARED_FLAGS_ID;
    @Shadow @Final private static EntityDataAccessor<Optional<Component>> DATA_CUSTOM_NAME;
    @Shadow @Final private static EntityDataAccessor<Boolean> DATA_CUSTOM_NAME_VISIBLE;
    @Shadow @Final protected SynchedEntityData entityData;

    /**
     * Until a value is stored, these keep Java defaults: flags 0, a null name and false
     * visibility.
     */
    @Unique private byte polydium$sharedFlags;
    @Unique private Component polydium$customName;
    @Unique private boolean polydium$customNameVisible;

    /**
     * Compares the accessor by reference with the three shadowed keys and ignores any other
     * accessor, so unrelated synced values pass through with no effect.
     */
    @Override
    public void polydium$storeSyncedValue(EntityDataAccessor<?> accessor, Object value) {
        if (accessor == DATA_SHARED_FLAGS_ID) {
            this.polydium$sharedFlags = (Byte) value;
        } else if (accessor == DATA_CUSTOM_NAME) {
            // An empty Optional becomes null, so the getters can test the field directly without
            // unwrapping on each read.
            this.polydium$customName = ((Optional<Component>) value).orElse(null);
        } else if (accessor == DATA_CUSTOM_NAME_VISIBLE) {
            this.polydium$customNameVisible = (Boolean) value;
        }
    }

    /**
     * Read on every getter call, so flipping PolydiumToggles.syncedDataCopies takes effect at
     * once, while polydium$STORED is fixed when the class initializes.
     */
    @Unique
    private static boolean polydium$copies() {
        return polydium$STORED && PolydiumToggles.syncedDataCopies;
    }

    /** @reason serve the stored copy instead of the synced data read */
    @Overwrite
    protected boolean getSharedFlag(int flagId) {
        // Tests bit flagId of the byte. For flagId 3, 1 << 3 is 8, and flags 0b1010 (10) give 10 &
        // 8 = 8, so the result is true.
        if (polydium$copies()) return (this.polydium$sharedFlags & (1 << flagId)) != 0;
        return (this.entityData.get(DATA_SHARED_FLAGS_ID) & (1 << flagId)) != 0;
    }

    /** @reason serve the stored copy instead of the synced data read */
    @Overwrite
    public Component getCustomName() {
        if (polydium$copies()) return this.polydium$customName;
        return this.entityData.get(DATA_CUSTOM_NAME).orElse(null);
    }

    /** @reason serve the stored copy instead of unwrapping the synced optional */
    @Overwrite
    public boolean hasCustomName() {
        // A null field stands for an empty Optional, so this gives the same answer as isPresent on
        // the fallback path.
        if (polydium$copies()) return this.polydium$customName != null;
        return this.entityData.get(DATA_CUSTOM_NAME).isPresent();
    }

    /** @reason serve the stored copy instead of the synced data read */
    @Overwrite
    public boolean isCustomNameVisible() {
        if (polydium$copies()) return this.polydium$customNameVisible;
        return this.entityData.get(DATA_CUSTOM_NAME_VISIBLE);
    }
}
