/* Stand-in for Minecraft's renderpearl SPIRVModule (plain). */
package com.mojang.renderpearl.frontend.shaders;

public class SPIRVModule {
}
