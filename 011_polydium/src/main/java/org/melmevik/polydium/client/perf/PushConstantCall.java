/*
 * Issues vkCmdPushConstants through a foreign-function downcall instead of the LWJGL binding. The
 * handle is linked once at class load and is null on non-64-bit address sizes or when linking
 * fails. push returns false whenever it cannot make the call, so the caller can take another path.
 * After any call throws, the failed flag keeps push returning false for good.
 */
package org.melmevik.polydium.client.perf;

import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.nio.ByteBuffer;

import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.VkCommandBuffer;

/// Direct downcall to vkCmdPushConstants through the foreign function API, using the function pointer from the command buffer's
/// capabilities. Only available on 64-bit platforms; after the first failed call it stays disabled and callers fall back.
public final class PushConstantCall {

    private static final MethodHandle CALL = link();
    private static volatile boolean failed;
    private static MemorySegment function;

    private PushConstantCall() {
    }

    private static MethodHandle link() {
        try {
            if (ValueLayout.ADDRESS.byteSize() != 8L) return null;

            // The descriptor has no fixed address, so the function pointer is passed as the first
            // argument. It is followed by the command buffer handle, layout, stage flags, offset,
            // size and data pointer.
            return Linker.nativeLinker().downcallHandle(FunctionDescriptor.ofVoid(
                ValueLayout.JAVA_LONG,
                ValueLayout.JAVA_LONG,
                ValueLayout.JAVA_INT,
                ValueLayout.JAVA_INT,
                ValueLayout.JAVA_INT,
                ValueLayout.JAVA_LONG
            ));
        } catch (Throwable throwable) {
            return null;
        }
    }

    public static boolean push(VkCommandBuffer commandBuffer, long layout, int stageFlags, int offset, ByteBuffer values) {
        if (CALL == null || failed) return false;

        long address = commandBuffer.getCapabilities().vkCmdPushConstants;
        if (address == 0L) return false;

        MemorySegment target = function;
        // The MemorySegment is rebuilt only when the capability pointer differs from the cached
        // one.
        if (target == null || target.address() != address) function = target = MemorySegment.ofAddress(address);

        try {
            // invokeExact requires exactly these argument types. The data starts at the buffer's
            // current position and runs for remaining() bytes.
            CALL.invokeExact(target, commandBuffer.address(), layout, stageFlags, offset, values.remaining(), MemoryUtil.memAddress(values));
            return true;
        } catch (Throwable throwable) {
            failed = true;
            return false;
        }
    }
}
