/* Stand-in for Fabric's MutableMesh (plain). */
package net.fabricmc.fabric.api.renderer.v1.mesh;

public interface MutableMesh {
    int size();
}
