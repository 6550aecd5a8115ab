/* Stand-in for Fabric Loader's PreLaunchEntrypoint (plain). */
package net.fabricmc.loader.api.entrypoint;

public interface PreLaunchEntrypoint {
    void onPreLaunch();
}
