/* Stand-in for Minecraft's entity (legacy line, Calamus names, plain). */
package net.minecraft.unmapped;

public class C_42232651 {
    public C_64041439 f_94306729;
    public boolean f_95719371;
    protected boolean f_81639144;
    protected boolean f_75651799;
    public double f_78826675;
    public double f_31030949;
    public double f_97691941;
    public double f_24826402;
    public double f_35148123;
    public double f_21201587;
    public boolean f_76585361;
    public boolean f_09676126;
    public boolean f_47825615;
    public boolean f_86800074;
    private C_82690114 box = new C_82690114(0, 0, 0, 0, 0, 0);

    public C_42232651(C_64041439 world) {
        this.f_94306729 = world;
    }

    public C_82690114 m_41837471() {
        return box;
    }

    public void m_19555511(C_82690114 box) {
        this.box = box;
    }

    public void m_15512507(double x, double y, double z) {
    }

    public void m_33702178() {
    }

    public void m_24884718() {
    }

    public void m_70517412(double x, double y, double z) {
        this.f_78826675 = x;
        this.f_31030949 = y;
        this.f_97691941 = z;
    }

    public double m_10588239(C_42232651 other) {
        double dx = f_78826675 - other.f_78826675;
        double dy = f_31030949 - other.f_31030949;
        double dz = f_97691941 - other.f_97691941;
        return dx * dx + dy * dy + dz * dz;
    }
}
