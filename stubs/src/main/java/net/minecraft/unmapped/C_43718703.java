/* Stand-in for Minecraft's scaled resolution (GUI window size) (legacy line, Calamus names, plain). */
package net.minecraft.unmapped;

import net.minecraft.client.Minecraft;

/** Reports the client's display size at scale 1. */
public class C_43718703 {
    private final Minecraft minecraft;

    public C_43718703(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public int m_51467571() {
        return 1;
    }

    public int m_39119333() {
        return minecraft.f_31800787;
    }

    public int m_16103615() {
        return minecraft.f_74192110;
    }

    public double m_31221441() {
        return minecraft.f_31800787;
    }

    public double m_98453558() {
        return minecraft.f_74192110;
    }
}
