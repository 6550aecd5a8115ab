/* Stand-in for Minecraft's math helper (legacy line, Calamus names, plain). */
package net.minecraft.unmapped;

public class C_45510667 {
    public static int m_80489169(double value) {
        return (int) Math.floor(value);
    }

    public static double m_26112402(double degrees) {
        double wrapped = degrees % 360.0;
        if (wrapped >= 180.0) wrapped -= 360.0;
        if (wrapped < -180.0) wrapped += 360.0;
        return wrapped;
    }
}
