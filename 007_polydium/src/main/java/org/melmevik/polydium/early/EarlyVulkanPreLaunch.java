/*
 * Prepares GPU selection before the game starts, from onPreLaunch or beforeMixinSelection. On
 * Windows it sets process environment variables that turn off two hybrid-graphics Vulkan layers,
 * unless the registry preference for this executable is power saving. It then inspects the
 * graphics cards with OSHI, records in EarlyVulkan whether any card looks discrete, and constructs
 * EarlyVulkan. detect does nothing once EarlyVulkan reports the answer as known. Every failure is
 * swallowed.
 */
package org.melmevik.polydium.early;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

import org.lwjgl.system.APIUtil;
import org.lwjgl.system.JNI;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.system.SharedLibrary;

import oshi.SystemInfo;
import oshi.hardware.GraphicsCard;

/** Early GPU setup: on Windows, disables the hybrid-graphics Vulkan layers unless the user prefers power saving, and records
 *  whether a discrete GPU is present before {@link EarlyVulkan} makes its decision. */
@SuppressWarnings("unused") // loader entrypoint, instantiated reflectively by name
public final class EarlyVulkanPreLaunch implements PreLaunchEntrypoint {

    @Override
    public void onPreLaunch() {
        // The environment is changed before detection and before EarlyVulkan is constructed.
        showSwitchableGpus();
        detect(true);
    }

    /**
     * This runs the same detection as onPreLaunch but skips the environment step, and
     * discreteGpuKnown decides whether it does any work.
     */
    public void beforeMixinSelection() {
        detect(true);
    }

    /** Records whether any graphics card looks discrete and, if {@code decide}, constructs {@link EarlyVulkan}. Does nothing
     *  once the answer is known. */
    private void detect(boolean decide) {
        if (EarlyVulkan.discreteGpuKnown()) return;
        try {
            boolean discrete = false;
            for (GraphicsCard gpu : new SystemInfo().getHardware().getGraphicsCards()) {
                // "<vendor> <name>": the vendor helps identify cards whose model name is generic.
                discrete |= EarlyVulkan.isDiscreteName(gpu.getVendor() + " " + gpu.getName());
            }
            EarlyVulkan.recordDiscreteGpu(discrete);
            // Both shown callers pass true, so a successful detection always constructs
            // EarlyVulkan.
            if (decide) new EarlyVulkan();
        } catch (Throwable ignored) {
            // detection is best-effort
        }
    }

    /** On Windows, sets the environment variables that disable the NVIDIA Optimus and AMD switchable-graphics Vulkan layers,
     *  unless Windows' per-app graphics preference for this executable is power saving. Calls
     *  {@code SetEnvironmentVariableW} directly so the process environment itself is changed. */
    private static void showSwitchableGpus() {
        // A missing os.name property defaults to the empty string, which counts as not Windows.
        if (!System.getProperty("os.name", "").startsWith("Windows")) return;
        try {
            try (SharedLibrary kernel32 = APIUtil.apiCreateLibrary("kernel32")) {
                // The preference is checked before any variable is set, and try-with-resources
                // still closes kernel32 on this early return.
                if (windowsPrefersPowerSaving()) return; // leave both layers active

                long setEnv = kernel32.getFunctionAddress("SetEnvironmentVariableW");
                for (String layer : new String[]{"DISABLE_LAYER_NV_OPTIMUS_1", "DISABLE_LAYER_AMD_SWITCHABLE_GRAPHICS_1"}) {
                    // memUTF16 produces null-terminated UTF-16 buffers, which is the string form
                    // the W variant of the function expects.
                    ByteBuffer name = MemoryUtil.memUTF16(layer), one = MemoryUtil.memUTF16("1");
                    // The two pointers are the variable name and its value, and the BOOL result is
                    // ignored.
                    JNI.callPPI(MemoryUtil.memAddress(name), MemoryUtil.memAddress(one), setEnv);
                    MemoryUtil.memFree(name);
                    MemoryUtil.memFree(one);
                }
            }
        } catch (Throwable ignored) {
            // leaving both layers active is the default behavior
        }
    }

    /** Whether Windows' per-app graphics preference for this executable is power saving ({@code GpuPreference=1}). */
    private static boolean windowsPrefersPowerSaving() throws IOException {
        // The full command path of the current process is used as the registry value name, and if
        // it is unavailable the answer is no.
        String me = ProcessHandle.current().info().command().orElse(null);
        if (me == null) return false;
        Process reg = new ProcessBuilder("reg", "query",
            "HKCU\\Software\\Microsoft\\DirectX\\UserGpuPreferences", "/v", me)
            .redirectErrorStream(true).start();
        // Standard error is merged into the output, so a missing value produces error text without
        // the marker and the result is false.
        try (InputStream in = reg.getInputStream()) {
            return new String(in.readAllBytes()).contains("GpuPreference=1;");
        } finally {
            reg.destroy();
        }
    }

}
