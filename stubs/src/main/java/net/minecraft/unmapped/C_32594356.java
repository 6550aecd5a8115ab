/* Stand-in for Minecraft's block position (legacy line, Calamus names, plain). */
package net.minecraft.unmapped;

public class C_32594356 {
    protected int x;
    protected int y;
    protected int z;

    public C_32594356(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public C_32594356(double x, double y, double z) {
        this(C_45510667.m_80489169(x), C_45510667.m_80489169(y), C_45510667.m_80489169(z));
    }

    public int m_32364273() {
        return x;
    }

    public int m_62825721() {
        return y;
    }

    public int m_23514936() {
        return z;
    }

    public C_32594356 m_23145905() {
        return new C_32594356(x, y - 1, z);
    }

    /** Stand-in for the mutable block position. */
    public static class C_55814880 extends C_32594356 {
        public C_55814880() {
            super(0, 0, 0);
        }

        public C_55814880 m_53471696(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }
    }
}
