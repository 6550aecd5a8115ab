/* Stand-in for Minecraft's GlBuffer (1.21.x intermediary names, plain); the 26.x line's GlBuffer extends it. */
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBuffer;

public class class_10859 extends GpuBuffer {
}
