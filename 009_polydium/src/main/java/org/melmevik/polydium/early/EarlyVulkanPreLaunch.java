/*
 * Runs early GPU checks for the client: on Windows it may first set two process environment
 * variables through kernel32, then it scans the graphics cards reported by OSHI and records
 * whether any of them counts as discrete. onPreLaunch only records the result, while
 * beforeMixinSelection also constructs EarlyVulkan. Both share the same guard, so whichever call
 * first records a result is the only one that does any work.
 */
package org.melmevik.polydium.early;

import java.io.IOException;
import java.io.InputStream;

import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

import org.lwjgl.system.APIUtil;
import org.lwjgl.system.JNI;
import org.lwjgl.system.MemoryUtil;

import oshi.SystemInfo;
import oshi.hardware.GraphicsCard;

/**
 * Records whether a discrete GPU is present before the game starts. {@link #beforeMixinSelection()}
 * repeats the detection and also constructs {@link EarlyVulkan}.
 */
public final class EarlyVulkanPreLaunch implements PreLaunchEntrypoint {
    @Override
    public void onPreLaunch() {
        // Only onPreLaunch touches the environment; beforeMixinSelection goes straight to
        // detection.
        showSwitchableGpus();
        detect(false);
    }

    public void beforeMixinSelection() {
        detect(true);
    }

    private void detect(boolean decide) {
        if (EarlyVulkan.discreteGpuKnown()) return;
        try {
            boolean discrete = false;
            for (GraphicsCard card : new SystemInfo().getHardware().getGraphicsCards()) {
                // The OR means one matching card is enough, so an integrated plus a discrete
                // adapter gives true; an empty card list records false.
                discrete |= EarlyVulkan.isDiscreteName(card.getVendor() + " " + card.getName());
            }
            EarlyVulkan.recordDiscreteGpu(discrete);
            // The result is recorded first, so an exception from the constructor is swallowed
            // below but leaves the detection stored.
            if (decide) new EarlyVulkan();
        } catch (Throwable ignored) {
            // Detection failures leave the GPU state unrecorded.
        }
    }

    /**
     * On Windows, sets the environment variables that disable the NVIDIA Optimus and AMD switchable
     * graphics layers, unless the user's DirectX GPU preference for this Java binary is power saving.
     */
    private static void showSwitchableGpus() {
        if (!System.getProperty("os.name", "").startsWith("Windows")) return;
        try (var kernel32 = APIUtil.apiCreateLibrary("kernel32")) {
            // Checked inside the try so that a failing registry query is caught and the variables
            // stay unset.
            if (windowsPrefersPowerSaving()) return;
            long setEnv = kernel32.getFunctionAddress("SetEnvironmentVariableW");
            for (String name : new String[] {"DISABLE_LAYER_NV_OPTIMUS_1", "DISABLE_LAYER_AMD_SWITCHABLE_GRAPHICS_1"}) {
                var key = MemoryUtil.memUTF16(name);
                var value = MemoryUtil.memUTF16("1");
                // memUTF16 allocates NUL-terminated UTF-16 buffers off-heap, the wide-string form
                // SetEnvironmentVariableW takes, so they must be freed explicitly afterwards.
                JNI.callPPI(MemoryUtil.memAddress(key), MemoryUtil.memAddress(value), setEnv);
                MemoryUtil.memFree(key);
                MemoryUtil.memFree(value);
            }
        } catch (Throwable ignored) {
            // Leave the process environment untouched on any failure.
        }
    }

    private static boolean windowsPrefersPowerSaving() throws IOException {
        String exe = java.lang.ProcessHandle.current().info().command().orElse(null);
        // Without a known executable path there is nothing to look up, so the variables get set.
        if (exe == null) return false;
        // Stderr is merged into stdout and the exit code is never read, so an error message or a
        // missing value simply lacks the marker and yields false.
        Process reg = new ProcessBuilder("reg", "query", "HKCU\\Software\\Microsoft\\DirectX\\UserGpuPreferences", "/v", exe)
            .redirectErrorStream(true).start();
        try (InputStream in = reg.getInputStream()) {
            return new String(in.readAllBytes()).contains("GpuPreference=1;");
        } finally {
            reg.destroy();
        }
    }
}
