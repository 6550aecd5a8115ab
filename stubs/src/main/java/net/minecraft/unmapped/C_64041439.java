/* Stand-in for Minecraft's world (legacy line, Calamus names, plain). */
package net.minecraft.unmapped;

public class C_64041439 {
    public boolean f_50876584;

    /**
     * Null for any chunk, where Minecraft returns one, empty if unloaded.
     */
    public C_14917579 m_27928573(int chunkX, int chunkZ) {
        return null;
    }

    public C_28680650 m_03846112() {
        return null;
    }

    public boolean m_36949161(C_28680650 border, C_42232651 entity) {
        return false;
    }

    public boolean m_09893682(C_32594356 pos) {
        return false;
    }

    public C_15815210 m_77852500(C_32594356 pos) {
        return C_53524147.f_11276734.m_52891069();
    }

    public C_61837504 m_59003592() {
        return null;
    }

    public boolean m_17671767(C_82690114 box) {
        return false;
    }

    public boolean m_50500004(C_32594356 from, C_32594356 to) {
        return false;
    }

    public long m_13949261() {
        return 0L;
    }
}
