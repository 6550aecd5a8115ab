/* Stand-in for Minecraft's DataFixer (Mojang names; plain). */
package com.mojang.datafixers;

public interface DataFixer {
}
