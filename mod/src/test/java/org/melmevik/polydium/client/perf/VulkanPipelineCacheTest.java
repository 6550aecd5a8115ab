/*
 * Drives VulkanPipelineCache's private static load and save by reflection against a temporary
 * directory. A saved blob must read back byte for byte, and one flipped byte must make load return
 * null. save must write nothing for blobs whose header fields or length it rejects, and loading a
 * missing file gives null.
 */
package org.melmevik.polydium.client.perf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The pipeline cache file: a CRC32 in front of a blob with a Vulkan cache header; anything else is not loaded or saved. */
class VulkanPipelineCacheTest {
    @TempDir
    Path dir;

    /**
     * Builds a 48-byte blob with the header size and version stored as native-order ints at
     * offsets 0 and 4. A ramp of bytes from offset 32 onward means damage near the end changes the
     * checksum.
     */
    private static byte[] blob(int headerSize, int version) {
        byte[] blob = new byte[48];
        ByteBuffer.wrap(blob).order(ByteOrder.nativeOrder()).putInt(0, headerSize).putInt(4, version);
        for (int i = 32; i < blob.length; i++) blob[i] = (byte) i;
        return blob;
    }

    @Test
    void savedBlobLoadsBackAndDamageIsRejected() throws Exception {
        Method load = VulkanPipelineCache.class.getDeclaredMethod("load", Path.class);
        Method save = VulkanPipelineCache.class.getDeclaredMethod("save", Path.class, byte[].class);
        // The methods are private, hence setAccessible. invoke passes null as the receiver because
        // they are static.
        load.setAccessible(true);
        save.setAccessible(true);
        // The polydium subfolder does not exist yet, so the successful save below must create it.
        Path file = dir.resolve("polydium/pipelines.bin");

        byte[] good = blob(0x20, 1);
        save.invoke(null, file, good);
        assertArrayEquals(good, (byte[]) load.invoke(null, file));

        byte[] bytes = Files.readAllBytes(file);
        // Flipping the lowest bit of the last byte no longer matches the stored CRC32, so load
        // refuses the file.
        bytes[bytes.length - 1] ^= 1;
        Files.write(file, bytes);
        assertNull(load.invoke(null, file));

        Path other = dir.resolve("other.bin");
        save.invoke(null, other, blob(0x10, 1));
        save.invoke(null, other, blob(0x20, 2));
        save.invoke(null, other, new byte[0x20]);
        // Header size 0x10, version 2 and an all-zero 32-byte blob are each refused, so other.bin
        // is never created.
        assertFalse(Files.exists(other));
        assertNull(load.invoke(null, dir.resolve("missing.bin")));
    }
}
