/*
 * Caches compiled SPIR-V shader binaries on disk, keyed by a SHA-256 of the game version, the
 * LWJGL version, the shader name, its type and its source. file computes the cache path. write
 * stores the payload behind an 8-byte little-endian header of a magic number and a CRC32 of the
 * payload. read checks size, header and the SPIR-V magic before copying the payload into native
 * memory. file and read return null on failure, and write logs at most one warning; main runs a
 * round-trip and rejection self-check.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.shaders.ShaderType;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.zip.CRC32;

import net.fabricmc.loader.api.FabricLoader;

import org.lwjgl.Version;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;

public final class SpirvCache {
	private static final Logger LOGGER = LogUtils.getLogger();
	private static final int FILE_MAGIC = 0x50505356;
	private static final int HEADER_SIZE = 8;
	private static final int SPIRV_MAGIC = 0x07230203;
	/**
	 * A SPIR-V module header is five 32-bit words, so shorter payloads cannot be valid.
	 */
	private static final int MIN_SPIRV_SIZE = 20;
	/**
	 * Set after the first failed write so later failures stay silent.
	 */
	private static boolean warnedWrite;

	/**
	 * Holder class whose fields initialise on first access, so FabricLoader is only queried once
	 * file runs; read, write and main never touch it.
	 */
	private static final class Game {
		static final Path DIRECTORY = FabricLoader.getInstance().getGameDir().resolve("polydium").resolve("spirv");
		static final String VERSION = FabricLoader.getInstance().getModContainer("minecraft")
			.map(mod -> mod.getMetadata().getVersion().getFriendlyString())
			.orElse("unknown");
	}

	private SpirvCache() {
	}

	public static Path file(String name, String source, ShaderType type) {
		try {
			MessageDigest digest = sha256();
			// Fixed prefix mixed into every key; changing it gives every shader a new path.
			update(digest, "polydium-spirv-1");
			update(digest, Game.VERSION);
			update(digest, Version.getVersion());
			update(digest, name);
			update(digest, type.name());
			update(digest, source);
			// Keeps 20 of the 32 digest bytes, giving a 40-character hex file name.
			return Game.DIRECTORY.resolve(HexFormat.of().formatHex(digest.digest(), 0, 20) + ".spv");
		} catch (RuntimeException exception) {
			return null;
		}
	}

	public static ByteBuffer read(Path file) {
		byte[] bytes;
		try {
			bytes = Files.readAllBytes(file);
		} catch (IOException | RuntimeException exception) {
			return null;
		}
		int payloadSize = bytes.length - HEADER_SIZE;
		// A 28-byte file gives a 20-byte payload and passes; a 30-byte file gives 22, not a
		// multiple of 4, and is rejected; files under 8 bytes go negative and are rejected too.
		if (payloadSize < MIN_SPIRV_SIZE || (payloadSize & 3) != 0) {
			return null;
		}
		ByteBuffer all = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		CRC32 crc = new CRC32();
		crc.update(bytes, HEADER_SIZE, payloadSize);
		if (all.getInt(0) != FILE_MAGIC
			|| all.getInt(4) != (int) crc.getValue()
			|| all.getInt(HEADER_SIZE) != SPIRV_MAGIC) {
			return null;
		}
		// Native memory from LWJGL that the caller must free with MemoryUtil.memFree; the absolute
		// put leaves its position at 0.
		ByteBuffer spirv = MemoryUtil.memAlloc(payloadSize);
		spirv.put(0, bytes, HEADER_SIZE, payloadSize);
		return spirv;
	}

	public static void write(Path file, ByteBuffer spirv) {
		try {
			byte[] payload = new byte[HEADER_SIZE + spirv.remaining()];
			// Absolute get, so the caller's buffer position is not advanced.
			spirv.get(spirv.position(), payload, HEADER_SIZE, spirv.remaining());
			CRC32 crc = new CRC32();
			crc.update(payload, HEADER_SIZE, payload.length - HEADER_SIZE);
			ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN)
				.putInt(0, FILE_MAGIC)
				.putInt(4, (int) crc.getValue());
			Path directory = file.toAbsolutePath().getParent();
			Files.createDirectories(directory);
			// Writing to a temp file in the same directory and then moving it means readers never
			// see a half-written cache file; the finally removes the temp if the move failed.
			Path temp = Files.createTempFile(directory, "spv", ".tmp");
			try {
				Files.write(temp, payload);
				Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
			} finally {
				Files.deleteIfExists(temp);
			}
		} catch (IOException | RuntimeException exception) {
			if (!warnedWrite) {
				warnedWrite = true;
				LOGGER.warn("Could not write shader cache file {}", file, exception);
			}
		}
	}

	private static void update(MessageDigest digest, String value) {
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		// Length prefix keeps ("ab","c") and ("a","bc") from hashing alike.
		digest.update(longBytes(bytes.length));
		digest.update(bytes);
	}

	private static byte[] longBytes(long value) {
		return ByteBuffer.allocate(8).putLong(value).array();
	}

	private static MessageDigest sha256() {
		try {
			return MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException exception) {
			throw new IllegalStateException(exception);
		}
	}

	public static void main(String[] args) throws IOException {
		Path file = Files.createTempFile("polydium-spirv", ".spv");
		ByteBuffer spirv = MemoryUtil.memAlloc(24).order(ByteOrder.nativeOrder());
		spirv.putInt(0, SPIRV_MAGIC).putInt(20, 42);
		write(file, spirv);
		ByteBuffer back = read(file);
		check(back != null && back.remaining() == 24
			&& back.order(ByteOrder.nativeOrder()).getInt(20) == 42, "round trip");

		byte[] bytes = Files.readAllBytes(file);
		// Flips one bit of the last payload byte so the CRC no longer matches.
		bytes[bytes.length - 1] ^= 1;
		Files.write(file, bytes);
		check(read(file) == null, "corrupt payload");

		// 12 bytes leaves a 4-byte payload, below the 20-byte minimum.
		Files.write(file, Arrays.copyOf(bytes, 12));
		check(read(file) == null, "truncated");

		Files.delete(file);
		check(read(file) == null, "missing");
		System.out.println("SpirvCache ok");
	}

	private static void check(boolean ok, String what) {
		if (!ok) {
			throw new AssertionError(what);
		}
	}
}
