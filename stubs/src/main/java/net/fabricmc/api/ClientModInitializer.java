/* Stand-in for Fabric Loader's ClientModInitializer (plain). */
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
