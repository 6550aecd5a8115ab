/* Stand-in for Sodium's SectionTree (plain). */
package net.caffeinemc.mods.sodium.client.render.chunk.occlusion;

public class SectionTree {
    /**
     * Always true here; Sodium tests the box against its visible sections.
     */
    public boolean isBoxVisible(double x1, double y1, double z1, double x2, double y2, double z2, NotInTreePredicate notInTree) {
        return true;
    }

    public interface NotInTreePredicate {
        boolean isNotInTree(int x, int y, int z);
    }

    public int getFrame() {
        return 0;
    }
}
