/*
 * Memoizes a wrapped biome lookup and a wrapped precipitation lookup, calling the supplied
 * Operation only on a miss. biome first tries uniformBiome, which reads per-chunk tables marking
 * single-biome sections, and otherwise falls back to a per-position map. precipitation keeps one
 * PrecipitationColumn per block column. When a map reaches LIMIT it is emptied whole rather than
 * evicted entry by entry. clear drops everything and bumps generation, so callers comparing
 * generation() can see that cached data was reset.
 */
package org.melmevik.polydium.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerRO;

import org.melmevik.polydium.compat.Mods;

/// Caches biome and precipitation lookups for a client level. Biomes are taken directly from sections holding a single biome when
/// all neighbouring quart cells agree, otherwise the original lookup is cached per position. Precipitation is cached per column,
/// biome and sea level, and bypassed entirely when a seasons mod is loaded.
public final class PrecipitationCache {

    private static final int LIMIT = 16384;
    private static final Biome.Precipitation[] VALUES = Biome.Precipitation.values();
    /**
     * Evaluated once at class load, so a seasons mod is detected only if it is loaded by then.
     */
    private static final boolean SEASONAL = Mods.SERENE_SEASONS || Mods.loaded("seasons");
    private final Long2ObjectOpenHashMap<Holder<Biome>> biomes = new Long2ObjectOpenHashMap<>();
    /**
     * For each chunk key, an array indexed like the chunk's sections holding that section's only
     * biome, or null when the section may contain more than one.
     */
    private final Long2ObjectOpenHashMap<Holder<Biome>[]> sections = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<PrecipitationColumn> columns = new Long2ObjectOpenHashMap<>();
    /**
     * A one-entry memo of the last chunk looked up, used by sections before it hashes into the
     * map.
     */
    private long lastChunk;
    private Holder<Biome>[] lastSections;
    private int generation;

    public Holder<Biome> biome(ClientLevel level, BlockPos pos, Operation<Holder<Biome>> original) {
        Holder<Biome> biome = uniformBiome(level, pos);
        if (biome != null) return biome;

        long key = pos.asLong();
        biome = this.biomes.get(key);
        if (biome == null) {
            // At 16384 entries the whole map is cleared before the new entry is added.
            if (this.biomes.size() >= LIMIT) this.biomes.clear();
            biome = original.call(level, pos);
            this.biomes.put(key, biome);
        }
        return biome;
    }

    private Holder<Biome> uniformBiome(ClientLevel level, BlockPos pos) {
        // quart subtracts 2 before shifting, so block x 10 gives (10 - 2) >> 2 = 2. The loop below
        // then checks quart cells 2 and 3 on each axis.
        int quartX = PrecipitationColumn.quart(pos.getX());
        int quartY = PrecipitationColumn.quart(pos.getY());
        int quartZ = PrecipitationColumn.quart(pos.getZ());
        int minQuartY = level.getMinY() >> 2;
        Holder<Biome> result = null;
        for (int corner = 0; corner < 4; corner++) {
            // Addition binds tighter than shift, so this computes the chunk of quart cell quartX +
            // (corner & 1). Corners 0 to 3 cover offsets (0,0), (1,0), (0,1) and (1,1).
            Holder<Biome>[] chunk = this.sections(level, quartX + (corner & 1) >> 2, quartZ + (corner >> 1) >> 2);
            if (chunk == null) return null;

            for (int y = quartY; y <= quartY + 1; y++) {
                Holder<Biome> biome = chunk[PrecipitationColumn.section(y, minQuartY, chunk.length)];
                // The result stands only if all eight cells map to single-biome sections with the
                // same Holder, compared by reference.
                if (biome == null || (result != null && biome != result)) return null;
                result = biome;
            }
        }
        return result;
    }

    private Holder<Biome>[] sections(ClientLevel level, int chunkX, int chunkZ) {
        long key = PrecipitationColumn.key(chunkX, chunkZ);
        if (this.lastSections != null && this.lastChunk == key) return this.lastSections;

        Holder<Biome>[] result = this.sections.get(key);
        if (result == null) {
            LevelChunk chunk = level.getChunkSource().getChunk(chunkX, chunkZ, false);
            // An unloaded chunk is not recorded, so it is looked up again on the next call.
            if (chunk == null) return null;

            LevelChunkSection[] chunkSections = chunk.getSections();
            result = new Holder[chunkSections.length];
            for (int i = 0; i < result.length; i++) {
                PalettedContainerRO<Holder<Biome>> biomes = chunkSections[i].getBiomes();
                Holder<Biome> first = biomes.get(0, 0, 0);
                // A section counts as single-biome only when its container cannot hold any biome
                // other than the one at (0,0,0). Otherwise its slot stays null.
                if (!biomes.maybeHas(biome -> biome != first)) result[i] = first;
            }
            this.sections.put(key, result);
        }
        this.lastChunk = key;
        return this.lastSections = result;
    }

    public Biome.Precipitation precipitation(Biome biome, BlockPos pos, int seaLevel, Operation<Biome.Precipitation> original) {
        // With a seasons mod present, every call goes to the original, and the column map is never
        // used.
        if (SEASONAL) return original.call(biome, pos, seaLevel);

        long key = PrecipitationColumn.key(pos.getX(), pos.getZ());
        PrecipitationColumn column = this.columns.get(key);
        if (column == null) {
            if (this.columns.size() >= LIMIT) this.columns.clear();
            column = new PrecipitationColumn();
            this.columns.put(key, column);
        }

        // The column returns UNKNOWN when the biome or sea level differs from what it stores, or
        // when Y lies outside its known ranges.
        int cached = column.get(biome, seaLevel, pos.getY());
        if (cached != PrecipitationColumn.UNKNOWN) return VALUES[cached];

        Biome.Precipitation precipitation = original.call(biome, pos, seaLevel);
        // The snow flag decides whether this Y widens the column's cold range or its warm range.
        column.put(biome, seaLevel, pos.getY(), precipitation.ordinal(), precipitation == Biome.Precipitation.SNOW);
        return precipitation;
    }

    public int generation() {
        return this.generation;
    }

    public void clear() {
        this.biomes.clear();
        this.sections.clear();
        this.columns.clear();
        // Nulling lastSections stops sections from returning an array dropped from the map, even
        // though lastChunk keeps its old value.
        this.lastSections = null;
        this.generation++;
    }

    public interface Access {
        PrecipitationCache polydium$precipitationCache();
    }
}
