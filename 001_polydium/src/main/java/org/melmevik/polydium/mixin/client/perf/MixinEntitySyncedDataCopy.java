package org.melmevik.polydium.mixin.client.perf;

import java.util.Optional;

import net.minecraft.class_1297;
import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_2945;

import org.melmevik.polydium.client.PolydiumToggles;
import org.melmevik.polydium.client.perf.SyncedDataCopy;
import org.melmevik.polydium.mixin.PolydiumMixinPlugin;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Mirrors the shared flags byte, the custom name and its visibility as they are stored, so the getters can skip
 * the synced data lookup while the copies are enabled.
 */
@Mixin(value = class_1297.class, priority = 999)
public abstract class MixinEntitySyncedDataCopy implements SyncedDataCopy {
    /**
     * The copies are trusted only if the store mixin that fills them is applied; if it is disabled
     * the fields stay at their defaults.
     */
    @Unique
    private static final boolean polydium$STORED = !PolydiumMixinPlugin.isDisabled("org.melmevik.polydium.mixin.client.perf.MixinSyncedDataStore");

    @Shadow
    @Final
    protected static class_2940<Byte> field_5990;
    @Shadow
    @Final
    private static class_2940<Optional<class_2561>> field_6027;
    @Shadow
    @Final
    private static class_2940<Boolean> field_5975;
    @Shadow
    @Final
    protected class_2945 field_6011;

    @Unique
    private byte polydium$sharedFlags;
    @Unique
    private class_2561 polydium$customName;
    @Unique
    private boolean polydium$customNameVisible;

    /**
     * Keys other than the three mirrored ones are ignored; an empty custom name is held as null.
     */
    @Override
    public void polydium$storeSyncedValue(class_2940<?> key, Object value) {
        if (key == field_5990) this.polydium$sharedFlags = (Byte) value;
        else if (key == field_6027) this.polydium$customName = (class_2561) ((Optional<?>) value).orElse(null);
        else if (key == field_5975) this.polydium$customNameVisible = (Boolean) value;
    }

    /**
     * Checked on every call, so turning the toggle off goes back to the synced data at once.
     */
    @Unique
    private static boolean polydium$copies() {
        return polydium$STORED && PolydiumToggles.syncedDataCopies;
    }

    /**
     * @reason Serve getSharedFlag from the stored byte.
     */
    @Overwrite
    protected boolean method_5795(final int id) {
        // Same bit test as the synced path; id 5 reads bit 0x20 of the stored byte.
        if (polydium$copies()) return (this.polydium$sharedFlags & 1 << id) != 0;
        return (this.field_6011.method_12789(field_5990) & 1 << id) != 0;
    }

    /**
     * @reason Serve getCustomName from the stored field.
     */
    @Overwrite
    public class_2561 method_5797() {
        if (polydium$copies()) return this.polydium$customName;
        return this.field_6011.method_12789(field_6027).orElse(null);
    }

    /**
     * @reason Serve hasCustomName from the stored field.
     */
    @Overwrite
    public boolean method_16914() {
        // Matches the synced path, where an empty Optional is stored as null.
        if (polydium$copies()) return this.polydium$customName != null;
        return this.field_6011.method_12789(field_6027).isPresent();
    }

    /**
     * @reason Serve isCustomNameVisible from the stored field.
     */
    @Overwrite
    public boolean method_5807() {
        if (polydium$copies()) return this.polydium$customNameVisible;
        return this.field_6011.method_12789(field_5975);
    }
}
