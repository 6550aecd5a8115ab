/* Stand-in for Minecraft's block registry (air, stone) (legacy line, Calamus names, plain). */
package net.minecraft.unmapped;

public class C_53524147 {
    public static final C_81592558 f_11276734 = new C_81592558();
    public static final C_81592558 f_55862445 = new C_81592558();
}
