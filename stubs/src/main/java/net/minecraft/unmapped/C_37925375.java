/* Stand-in for Minecraft's GL state manager (legacy line, Calamus names, plain). */
package net.minecraft.unmapped;

/** Keeps the tracked colour, alpha-test and blend state in its fields; sends nothing to GL. */
public class C_37925375 {
    public static final C_48733410 f_82897829 = new C_48733410();
    public static final C_33848873 f_09774559 = new C_33848873();
    public static final C_22841735 f_11171919 = new C_22841735();

    public static void m_61633217(boolean red, boolean green, boolean blue, boolean alpha) {
    }

    public static void m_50954362(float red, float green, float blue, float alpha) {
    }

    public static void m_36537441(double depth) {
    }

    public static void m_10221654(int mask) {
    }

    public static void m_94088189() {
    }

    public static void m_55656894(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
    }

    public static void m_64365553(float red, float green, float blue, float alpha) {
    }

    public static void m_33736929() {
    }

    public static void m_04437956() {
    }

    public static void m_65692258() {
    }

    public static void m_65380947(int func, float ref) {
    }

    public static void m_34926523() {
    }

    public static void m_21251773() {
    }

    public static void m_94091499(boolean mask) {
    }

    public static void m_62426402() {
    }

    public static void m_79158255(int texture) {
    }

    public static void m_15324905() {
    }

    /** The tracked colour. */
    public static class C_48733410 {
        public float f_50730622 = 1.0f;
        public float f_19852135 = 1.0f;
        public float f_24032310 = 1.0f;
        public float f_38592913 = 1.0f;
    }

    /** The tracked alpha test. */
    public static class C_33848873 {
        public int f_68031712 = 519;
        public float f_64542369 = -1.0f;
    }

    /** The tracked blend state; its switch is a boolean state (type unnamed in the code). */
    public static class C_22841735 {
        public final BooleanState f_71274619 = new BooleanState();
        public int f_56118113 = 1;
        public int f_42749517 = 0;
        public int f_02061329 = 1;
        public int f_29619159 = 0;
    }

    /** A tracked GL switch (its class is unnamed in the code). */
    public static class BooleanState {
        public boolean f_52913165;
    }
}
