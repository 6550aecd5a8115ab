/* Stand-in for Minecraft's block (legacy line, Calamus names, plain). */
package net.minecraft.unmapped;

import java.util.List;

public class C_81592558 {
    private final C_15815210 defaultState = () -> this;

    public C_15815210 m_52891069() {
        return defaultState;
    }

    public void m_64404227(C_64041439 world, C_32594356 pos, C_15815210 state, C_82690114 mask, List<C_82690114> boxes, C_42232651 entity) {
    }

    public C_89604096 m_80029306() {
        return null;
    }

    public void m_01409158(C_64041439 world, C_42232651 entity) {
    }
}
