/* Stand-in for Minecraft's MeshData (plain). */
package com.mojang.blaze3d.vertex;

public class MeshData {
}
