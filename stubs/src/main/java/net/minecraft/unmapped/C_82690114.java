/* Stand-in for Minecraft's axis-aligned box (legacy line, Calamus names, plain). */
package net.minecraft.unmapped;

public class C_82690114 {
    public final double f_87518512;
    public final double f_80314167;
    public final double f_85940458;
    public final double f_89130367;
    public final double f_98553650;
    public final double f_24562106;

    public C_82690114(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.f_87518512 = minX;
        this.f_80314167 = minY;
        this.f_85940458 = minZ;
        this.f_89130367 = maxX;
        this.f_98553650 = maxY;
        this.f_24562106 = maxZ;
    }

    public C_82690114 m_92810883(double x, double y, double z) {
        return new C_82690114(f_87518512 + Math.min(x, 0), f_80314167 + Math.min(y, 0), f_85940458 + Math.min(z, 0),
                f_89130367 + Math.max(x, 0), f_98553650 + Math.max(y, 0), f_24562106 + Math.max(z, 0));
    }

    public C_82690114 m_64578311(double x, double y, double z) {
        return new C_82690114(f_87518512 + x, f_80314167 + y, f_85940458 + z, f_89130367 + x, f_98553650 + y, f_24562106 + z);
    }

    /**
     * These three return the offset unclipped, whatever the other box.
     */
    public double m_08070438(C_82690114 other, double offset) {
        return offset;
    }

    public double m_02398608(C_82690114 other, double offset) {
        return offset;
    }

    public double m_03668526(C_82690114 other, double offset) {
        return offset;
    }
}
