package org.melmevik.polydium.mixin.client.perf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;

import com.mojang.blaze3d.platform.NativeImage;

import org.junit.jupiter.api.Test;

/** The alpha-test coverage that replaces MipmapGenerator.alphaTestCoverage. */
class MipmapCoverageTest {
    private static float coverage(int[][] alphas, float cutoff) throws Exception {
        NativeImage image = new NativeImage(alphas[0].length, alphas.length);
        for (int y = 0; y < alphas.length; y++) {
            for (int x = 0; x < alphas[y].length; x++) image.setPixel(x, y, alphas[y][x] << 24 | 0xFFFFFF);
        }
        Method method = MixinMipmapCoverage.class.getDeclaredMethod("polydium$alphaTestCoverage",
                NativeImage.class, float.class, float.class, com.llamalad7.mixinextras.injector.wrapoperation.Operation.class);
        method.setAccessible(true);
        return (float) method.invoke(null, image, cutoff, 1.0f, null);
    }

    @Test
    void coverageIsTheShareOfBilinearSubsamplesAboveTheCutoff() throws Exception {
        // every cell opaque, every cell clear
        assertEquals(1.0f, coverage(new int[][]{{255, 255}, {255, 255}}, 0.5f));
        assertEquals(0.0f, coverage(new int[][]{{0, 0}, {0, 0}}, 0.5f));
        // a clear-to-opaque ramp across one cell: the samples take fx = 0.125 … 0.875, half above 0.5
        assertEquals(0.5f, coverage(new int[][]{{0, 255}, {0, 255}}, 0.5f));
        // two cells, one opaque and one a ramp: (1 + 0.5) / 2
        assertEquals(0.75f, coverage(new int[][]{{255, 255, 0}, {255, 255, 0}}, 0.5f), 1.0e-6f);
        // a sample exactly at the cutoff does not count
        assertEquals(0.0f, coverage(new int[][]{{0, 0}, {0, 0}}, 0.0f));
    }
}
