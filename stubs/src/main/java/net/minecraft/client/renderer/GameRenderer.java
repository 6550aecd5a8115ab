/* Stand-in for Minecraft's GameRenderer (26.x names, plain). */
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera mainCamera() {
        return mainCamera;
    }
    public GpuTextureView lightmap() {
        return null;
    }
}
