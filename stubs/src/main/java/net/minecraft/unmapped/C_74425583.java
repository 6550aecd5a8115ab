/* Stand-in for Minecraft's living entity (legacy line, Calamus names, plain). */
package net.minecraft.unmapped;

public class C_74425583 extends C_42232651 {
    public C_42232651 f_31600557;
    public C_42232651 f_03824457;
    public float f_47980428;
    public float f_37851489;
    public double f_59999765;
    public double f_90348373;
    public double f_88346412;
    public float f_67244135;
    public float f_19026405;
    public float f_13958226;
    public float f_66910494;
    public float f_47083104;
    public float f_18020014;
    public float f_86368643;
    public float f_48153616;
    public float f_14416847;
    public float f_21972499;
    public float f_28781883;
    public float f_50412996;
    public int f_51635995;
    public int f_30673679;
    public double f_50328601;
    public double f_76898687;
    public double f_20716028;
    public float f_80130373;
    public double f_78195516;
    public float f_03549461;
    public double f_88095020;
    /**
     * Stays 1, as nothing here sets it.
     */
    private float health = 1.0f;

    public C_74425583(C_64041439 world) {
        super(world);
    }

    public float m_09697920() {
        return health;
    }

    public boolean m_92789396(C_40996800 player) {
        return false;
    }

    public C_88708284[] m_37114138() {
        return new C_88708284[5];
    }
}
