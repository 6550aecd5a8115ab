/* Stand-in for Minecraft's CompactVectorArray (26.x names, plain). */
package com.mojang.blaze3d.vertex;

public class CompactVectorArray {
}
