/* Stand-in for Minecraft's player entity (legacy line, Calamus names, plain). */
package net.minecraft.unmapped;

public class C_40996800 extends C_74425583 {
    public final Inventory f_29439708 = new Inventory();
    public float f_52763846;
    public float f_12371388;

    public C_40996800(C_64041439 world) {
        super(world);
    }

    public float m_95186532(float tickDelta) {
        return 1.0f;
    }

    /** The player's inventory (its class is unnamed in the code). */
    public static class Inventory {
        public int f_13682807;
    }
}
