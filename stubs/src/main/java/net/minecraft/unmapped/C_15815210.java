/* Stand-in for Minecraft's block state (legacy line, Calamus names, plain). */
package net.minecraft.unmapped;

public interface C_15815210 {
    C_81592558 m_41958956();
}
