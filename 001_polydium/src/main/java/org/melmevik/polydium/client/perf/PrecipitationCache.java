/*
 * Answers biome and precipitation lookups for a client world from caches in front of the original
 * operations. biome first tries uniformBiome, which reads per-chunk arrays of uniform section
 * biomes built by sections, and only then uses a per-position map. precipitation keeps one
 * PrecipitationColumn per x, z column. All maps live until clear, which also bumps generation.
 */
package org.melmevik.polydium.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_638;
import net.minecraft.class_6880;
import net.minecraft.class_7522;

import org.melmevik.polydium.compat.Mods;

/**
 * Caches biome and precipitation lookups for the client world. Biomes are answered directly when the
 * surrounding chunk sections hold a single biome, precipitation is kept per column.
 */
public final class PrecipitationCache {
    /**
     * When the biome or column map reaches this size, the whole map is cleared rather than evicted
     * entry by entry.
     */
    private static final int LIMIT = 16_384;

    private static final class_1959.class_1963[] VALUES = class_1959.class_1963.values();
    /**
     * Seasons mods make precipitation vary over time, so it is not cached while one is loaded.
     */
    private static final boolean SEASONAL = Mods.SERENE_SEASONS || Mods.loaded("seasons");

    private final Long2ObjectOpenHashMap<class_6880<class_1959>> biomes = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<class_6880<class_1959>[]> sections = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<PrecipitationColumn> columns = new Long2ObjectOpenHashMap<>();

    private long lastChunk;
    private class_6880<class_1959>[] lastSections;
    private int generation;

    public class_6880<class_1959> biome(class_638 level, class_2338 pos, Operation<class_6880<class_1959>> original) {
        class_6880<class_1959> biome = uniformBiome(level, pos);
        if (biome != null) {
            return biome;
        }
        // The per-position map is consulted only when the neighbouring quarts are not a single
        // biome.
        long key = pos.method_10063();
        biome = biomes.get(key);
        if (biome == null) {
            if (biomes.size() >= LIMIT) {
                biomes.clear();
            }
            biome = original.call(level, pos);
            biomes.put(key, biome);
        }
        return biome;
    }

    private class_6880<class_1959> uniformBiome(class_638 level, class_2338 pos) {
        // PrecipitationColumn.quart offsets by half a quart, so the two quarts sampled per axis,
        // quart and quart + 1, bracket the position.
        int quartX = PrecipitationColumn.quart(pos.method_10263());
        int quartY = PrecipitationColumn.quart(pos.method_10264());
        int quartZ = PrecipitationColumn.quart(pos.method_10260());
        int minQuartY = level.method_31607() >> 2;
        class_6880<class_1959> result = null;

        for (int corner = 0; corner < 4; corner++) {
            // The corner's low bit adds 1 to the x quart and its high bit adds 1 to the z quart,
            // and >> 2 turns a quart into a chunk coordinate. Block x 17 gives quart 3, so chunks
            // 0 and 1 are sampled.
            class_6880<class_1959>[] chunk = sections(level, quartX + (corner & 1) >> 2, quartZ + (corner >> 1) >> 2);
            if (chunk == null) {
                return null;
            }
            for (int y = quartY; y <= quartY + 1; y++) {
                // All eight samples, over two quarts on each axis, must fall in sections with a
                // uniform biome and must agree; otherwise null sends the caller to the
                // per-position lookup.
                class_6880<class_1959> biome = chunk[PrecipitationColumn.section(y, minQuartY, chunk.length)];
                if (biome == null || result != null && biome != result) {
                    return null;
                }
                result = biome;
            }
        }
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private class_6880<class_1959>[] sections(class_638 level, int chunkX, int chunkZ) {
        long key = PrecipitationColumn.key(chunkX, chunkZ);
        // A one-entry memo of the last chunk avoids a map lookup for the four corners, which
        // usually share a chunk.
        if (lastSections != null && lastChunk == key) {
            return lastSections;
        }
        class_6880<class_1959>[] result = sections.get(key);
        if (result == null) {
            // Chunks that are not loaded are not cached; the caller falls back to the regular lookup.
            class_2818 chunk = level.method_2935().method_12126(chunkX, chunkZ, false);
            if (chunk == null) {
                return null;
            }
            class_2826[] chunkSections = chunk.method_12006();
            result = new class_6880[chunkSections.length];
            for (int i = 0; i < result.length; i++) {
                class_7522<class_6880<class_1959>> biomes = chunkSections[i].method_38294();
                class_6880<class_1959> first = biomes.method_12321(0, 0, 0);
                // An entry is set only when method_19526 finds no biome differing from the one at
                // 0, 0, 0; a mixed section leaves null, which uniformBiome rejects.
                if (!biomes.method_19526(biome -> biome != first)) {
                    result[i] = first;
                }
            }
            // This map has no size limit and is emptied only by clear.
            sections.put(key, result);
        }
        lastChunk = key;
        lastSections = result;
        return result;
    }

    public class_1959.class_1963 precipitation(class_1959 biome, class_2338 pos, int seaLevel, Operation<class_1959.class_1963> original) {
        // While a seasons mod is loaded, every call goes to the original operation.
        if (SEASONAL) {
            return original.call(biome, pos);
        }
        // The column is keyed by block x and z; its entries are checked against the biome and sea
        // level on each read.
        long key = PrecipitationColumn.key(pos.method_10263(), pos.method_10260());
        PrecipitationColumn column = columns.get(key);
        if (column == null) {
            if (columns.size() >= LIMIT) {
                columns.clear();
            }
            columns.put(key, column = new PrecipitationColumn());
        }
        // UNKNOWN means no value covers this height yet. Any other value is an ordinal that
        // indexes VALUES.
        int cached = column.get(biome, seaLevel, pos.method_10264());
        if (cached != PrecipitationColumn.UNKNOWN) {
            return VALUES[cached];
        }
        class_1959.class_1963 precipitation = original.call(biome, pos);
        // The snow flag is whether the result is class_1959.class_1963.field_9383, which decides
        // whether the height extends the cold or the warm range.
        column.put(biome, seaLevel, pos.method_10264(), precipitation.ordinal(), precipitation == class_1959.class_1963.field_9383);
        return precipitation;
    }

    public int generation() {
        return generation;
    }

    public void clear() {
        biomes.clear();
        sections.clear();
        columns.clear();
        // Resetting lastSections is needed because sections() would otherwise keep returning the
        // old array for lastChunk.
        lastSections = null;
        // generation counts clears, so a holder can tell that the cache has been emptied since it
        // last looked.
        generation++;
    }

    public interface Access {
        PrecipitationCache polydium$precipitationCache();
    }
}
