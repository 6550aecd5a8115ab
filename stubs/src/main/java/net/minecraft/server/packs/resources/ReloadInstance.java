/* Stand-in for Minecraft's ReloadInstance (26.x names, plain). */
package net.minecraft.server.packs.resources;

public interface ReloadInstance {
    boolean isDone();

    void checkExceptions();
}
