/*
 * Adds vsync control, frame presentation and a flag for the depth range convention on top of
 * GpuDevice. createCommandEncoder is narrowed to return CommandEncoderBackend.
 */
package org.melmevik.polydium.vulkan.compat;

import com.mojang.blaze3d.systems.GpuDevice;

public interface GpuDeviceBackend extends GpuDevice {

    @Override
    CommandEncoderBackend createCommandEncoder();

    void setVsync(boolean vsync);

    void presentFrame();

    boolean isZZeroToOne();
}
