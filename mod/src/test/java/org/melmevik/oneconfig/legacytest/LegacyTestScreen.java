package org.melmevik.oneconfig.legacytest;

import net.minecraft.unmapped.C_85740840;

/** A screen in OneConfig's package, which HudCache recognises by name (test helper). */
public class LegacyTestScreen extends C_85740840 {
}
