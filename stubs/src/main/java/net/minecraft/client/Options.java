/* Stand-in for Minecraft's Options (plain). */
package net.minecraft.client;

public class Options {
    private final OptionInstance<PreferredGraphicsApi> preferredGraphicsBackend = new OptionInstance<>(PreferredGraphicsApi.DEFAULT);
    private final OptionInstance<Boolean> enableVsync = new OptionInstance<>(true);
    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>(120);

    public OptionInstance<PreferredGraphicsApi> preferredGraphicsBackend() {
        return preferredGraphicsBackend;
    }

    public OptionInstance<Boolean> enableVsync() {
        return enableVsync;
    }

    public OptionInstance<Integer> framerateLimit() {
        return framerateLimit;
    }

    public void save() {
    }

    /**
     * New holder of 70 each call, so a set value is lost; Minecraft keeps one.
     */
    public OptionInstance<Integer> fov() {
        return new OptionInstance<>(70);
    }

    private final OptionInstance<Boolean> fullscreen = new OptionInstance<>(false);
    private final OptionInstance<Boolean> exclusiveFullscreen = new OptionInstance<>(false);

    public OptionInstance<Boolean> fullscreen() {
        return fullscreen;
    }

    public OptionInstance<Boolean> exclusiveFullscreen() {
        return exclusiveFullscreen;
    }
}
