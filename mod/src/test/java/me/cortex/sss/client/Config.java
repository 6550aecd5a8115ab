package me.cortex.sss.client;

/** Test fixture: the two config fields of Shade & Saturation Slider that SssVulkan reads. */
public final class Config {
    public static float SATURATION = 1.0f;
    public static boolean SATURATION_THEN_FOG;

    private Config() {
    }
}
