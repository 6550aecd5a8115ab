/*
 * Caches compiled SPIR-V on disk so identical shader compile inputs can skip compilation. file
 * derives a stable path from the inputs, read validates a record and returns its words in a newly
 * allocated native buffer or null, and write stores a record. read and write share the record
 * layout fixed by the constants. main exercises round trip, corruption, truncation and a missing
 * file without a GPU.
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
import net.minecraft.client.renderer.ShaderDefines;
import net.minecraft.client.renderer.ShaderManager;

import org.lwjgl.Version;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;

/**
 * On-disk cache of compiled SPIR-V.
 *
 * <p>Entries are keyed by SHA-256 over a cache format string, the Minecraft version, the LWJGL
 * version, the shader name, the shader stage and the source. Each file holds an 8-byte header
 * (file magic and CRC-32 of the payload) followed by the SPIR-V words; a record is accepted only
 * when the magic, the CRC, the SPIR-V magic and a word-aligned minimum size all check out.</p>
 *
 * <p>Writes go to a temporary file in the target directory that is then moved over the final
 * name. A corrupt or missing file, or any write failure, simply means a cache miss.</p>
 */
public final class SpirvCache {
	private static final Logger LOGGER = LogUtils.getLogger();

	/** Cache file magic. */
	private static final int FILE_MAGIC = 0x50505356;
	/** File magic and CRC-32 preceding the raw SPIR-V words. */
	private static final int HEADER_SIZE = 8;
	/** SPIR-V magic word. */
	private static final int SPIRV_MAGIC = 0x07230203;
	/** The five-word SPIR-V module header: a valid module cannot be shorter. */
	private static final int MIN_SPIRV_SIZE = 20;

	/**
	 * Ensures that only the first write failure in the process is logged.
	 */
	private static boolean warnedWrite;

	/**
	 * Cache directory and game version, with the version defaulting to "unknown".
	 */
	private static final class Game {
		/**
		 * These fields live in a nested class, so they initialise only when file() first reads
		 * them; read, write and main never touch the mod loader.
		 */
		final static Path DIRECTORY = FabricLoader.getInstance().getGameDir().resolve("polydium").resolve("spirv");

		/**
		 * Falls back to "unknown" when no minecraft container is found, so every key then shares
		 * that version string.
		 */
		final static String VERSION = FabricLoader.getInstance()
			.getModContainer("minecraft")
			.map(mod -> mod.getMetadata().getVersion().getFriendlyString())
			.orElse("unknown");
	}

	private SpirvCache() {
	}

	/**
	 * The cache file for one compile input; identical inputs always map to the identical path.
	 */
	public static Path file(String name, String source, ShaderType type) {
		try {
			var digest = sha256();
			// The format string is hashed first, so changing it moves every entry to new file
			// names.
			update(digest, "polydium-spirv-1");
			update(digest, Game.VERSION);
			update(digest, Version.getVersion());
			update(digest, name);
			update(digest, type.name());
			update(digest, source);
			// formatHex covers digest bytes 0 to 19, which is 20 of the 32 SHA-256 bytes, giving a
			// 40-character hex name plus ".spv".
			return Game.DIRECTORY.resolve(HexFormat.of().formatHex(digest.digest(), 0, 20) + ".spv");
		} catch (RuntimeException caught) {
			// Callers must handle a null path.
			return null; // no cache file for this input
		}
	}

	/**
	 * The cache file for one compile of GlslCompiler: its two settings, the shader name, source
	 * and stage, the defines, and the sources the configs supply to includes. A change in any of
	 * them gives another path.
	 */
	public static Path file(boolean isZeroToOne, boolean shaderDrawParameters, String name, String source,
			com.mojang.renderpearl.api.pipeline.ShaderType type, ShaderDefines defines, ShaderManager.Configs configs) {
		try {
			var digest = sha256();
			update(digest, "polydium-spirv-1");
			update(digest, Game.VERSION);
			update(digest, Version.getVersion());
			update(digest, isZeroToOne + " " + shaderDrawParameters);
			update(digest, name);
			update(digest, type.name());
			update(digest, source);
			update(digest, defines.asSourceDirectives());
			digest.update(includesDigest(configs));
			return Game.DIRECTORY.resolve(HexFormat.of().formatHex(digest.digest(), 0, 20) + ".spv");
		} catch (RuntimeException caught) {
			return null; // no cache file for this input
		}
	}

	/**
	 * The digest of the configs' shader sources, made on first use and kept on the configs.
	 */
	private static byte[] includesDigest(ShaderManager.Configs configs) {
		var holder = (ShaderIncludesDigest) (Object) configs;
		byte[] includes = holder.polydium$includesDigest();
		if (includes == null) {
			var digest = sha256();
			configs.shaderSources().forEach((location, text) -> {
				update(digest, String.valueOf(location));
				update(digest, text);
			});
			holder.polydium$setIncludesDigest(includes = digest.digest());
		}
		return includes;
	}

	/**
	 * The cached SPIR-V, or null on any miss or corrupt entry.
	 */
	public static ByteBuffer read(Path file) {
		byte[] bytes;
		try {
			bytes = Files.readAllBytes(file);
		} catch (IOException | RuntimeException caught) {
			return null; // absence or IO failure is an ordinary miss
		}
		// A record needs the 8-byte header plus the five-word module header. A 12-byte file leaves
		// a payload of 4 and is rejected before the CRC is computed.
		int payload = bytes.length - HEADER_SIZE;
		if (payload < MIN_SPIRV_SIZE || payload % 4 != 0) return null;

		// The header is little-endian on every platform, matching what write stores.
		var header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		var checksum = new CRC32();
		checksum.update(bytes, HEADER_SIZE, payload);
		// The cast keeps the low 32 bits, exactly as write stores the checksum.
		int expectedChecksum = (int) checksum.getValue();
		return header.getInt(0) == FILE_MAGIC
			&& header.getInt(4) == expectedChecksum
			&& header.getInt(HEADER_SIZE) == SPIRV_MAGIC
			? MemoryUtil.memAlloc(payload).put(0, bytes, HEADER_SIZE, payload)
			: null;
	}

	/**
	 * Writes the SPIR-V behind a magic and CRC-32 header through a temporary file.
	 */
	public static void write(Path file, ByteBuffer spirv) {
		try {
			// The absolute get copies from spirv's position without moving it, so the caller's
			// buffer is left as it was.
			byte[] payload = new byte[HEADER_SIZE + spirv.remaining()];
			spirv.get(spirv.position(), payload, HEADER_SIZE, spirv.remaining());
			var checksum = new CRC32();
			// Same byte range as the check in read: everything after the header.
			checksum.update(payload, HEADER_SIZE, payload.length - HEADER_SIZE);
			ByteBuffer
				.wrap(payload)
				.order(ByteOrder.LITTLE_ENDIAN)
				.putInt(0, FILE_MAGIC)
				.putInt(4, (int) checksum.getValue());

			Path directory = file.toAbsolutePath().getParent();
			Files.createDirectories(directory);

			// The temporary file lives next to the final name so the move stays on one filesystem.
			Path temporary = Files.createTempFile(directory, "spv", ".tmp");
			// After a successful move the temporary file is gone, so deleteIfExists only cleans up
			// after a failed write or move.
			try {
				Files.write(temporary, payload);
				Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
			} finally {
				Files.deleteIfExists(temporary);
			}
		} catch (IOException | RuntimeException caught) {
			// Later failures are swallowed silently.
			if (!warnedWrite) {
				warnedWrite = true;
				LOGGER.warn("Could not write shader cache file {}", file, caught);
			}
		}
	}

	// ----------------------------------------------------------------------------------------------
	// Self-test: runnable without a GPU or Minecraft bootstrap.
	// ----------------------------------------------------------------------------------------------

	public static void main(String[] args) throws IOException {
		Path file = Files.createTempFile("polydium-spirv", ".spv");
		// 24 bytes is the 20-byte minimum plus one word; word 20 carries 42 as a value to
		// recognise on read-back.
		ByteBuffer spirv = MemoryUtil.memAlloc(24).order(ByteOrder.nativeOrder());
		spirv.putInt(0, SPIRV_MAGIC).putInt(20, 42);
		// write, then read back and compare
		write(file, spirv);
		var back = read(file);
		check(
			back != null &&
			back.remaining() == 24 &&
			back.order(ByteOrder.nativeOrder()).getInt(20) == 42,
			"round trip"
		);

		// The header stays valid, so the checksum is the only field under test.
		byte[] bytes = Files.readAllBytes(file);
		// Flipping the lowest bit of the last payload byte leaves the size and both magics intact,
		// so only the CRC comparison can fail.
		bytes[bytes.length - 1] ^= 1;
		Files.write(file, bytes);
		check(read(file) == null, "corrupt payload");

		// Valid magic but short: the magic word alone does not make a module.
		Files.write(file, Arrays.copyOf(bytes, 12));
		// Twelve bytes leave a 4-byte payload, below MIN_SPIRV_SIZE.
		check(read(file) == null, "truncated");

		// Missing entry stays an ordinary miss.
		Files.delete(file);
		check(read(file) == null, "missing");
		System.out.println("SpirvCache ok");
	}

	private static void check(boolean ok, String what) {
		if (!ok) throw new AssertionError(what);
	}

	/**
	 * Unambiguous (length is prefixed) digest input.
	 */
	private static void update(MessageDigest digest, String value) {
		// The length prefix stops neighbouring fields from running together: without it, name "ab"
		// with stage "c" would hash the same as "a" with "bc".
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		digest.update(longBytes(bytes.length));
		digest.update(bytes);
	}

	private static byte[] longBytes(long value) {
		// ByteBuffer defaults to big-endian, so the prefix bytes do not depend on the platform.
		return ByteBuffer.allocate(8).putLong(value).array();
	}

	private static MessageDigest sha256() {
		try {
			return MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException fatal) {
			throw new IllegalStateException(fatal); // SHA-256 is mandatory for every JVM
		}
	}
}
