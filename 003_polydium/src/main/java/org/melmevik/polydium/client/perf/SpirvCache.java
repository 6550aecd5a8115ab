/*
 * Derives a cache file path from a SHA-256 over length-prefixed inputs, and stores SPIR-V bytes
 * behind an 8-byte header holding a file magic and a CRC32 of the payload. Callers get the path
 * from file, try read, and after a miss compile the shader and pass the result to write. Only the
 * lazily initialized Game holder and the one-shot warnedWrite flag are shared between calls, and
 * main runs write and read against each other.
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

/**
 * Persisted compiled SPIR-V, so the next launch can feed Vulkan ready modules instead of recompiling the GLSL source. The game version, LWJGL version, compile settings and the shader source are folded into the cache key, so a change to any of them points at a fresh file instead of stale code.
 *
 * <p>Every operation here is best-effort: a miss, an unreadable file, or an unwritable directory all just mean recompiling.</p>
 */
public final class SpirvCache {

	private static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * Stored little-endian at offset 0; a file starting with any other int is a miss.
	 */
	private static final int FILE_MAGIC = 0x50505356;

	/**
	 * magic + crc32 prefix
	 */
	private static final int HEADER_SIZE = 8;
	/**
	 * SPIR-V magic number, read little-endian from the payload
	 */
	private static final int SPIRV_MAGIC = 0x07230203;

	/**
	 * Five 4-byte words, the length of a SPIR-V header; a shorter payload cannot be a module.
	 */
	private static final int MIN_SPIRV_SIZE = 5 * 4;
	/**
	 * Set by the first failed write and never reset, so only one warning is logged per run.
	 */
	private static boolean warnedWrite;

	/**
	 * Lazy so the loader is only queried once a cache file is first needed.
	 */
	private static final class Game {

		/**
		 * Game is initialized on its first access, which is the first call to file, so the loader
		 * is not touched when SpirvCache loads.
		 */
		static final Path DIRECTORY = FabricLoader.getInstance().getGameDir().resolve("polydium").resolve("spirv");

		/**
		 * When no minecraft mod container exists, "unknown" is used, so all such runs share one
		 * key space.
		 */
		static final String VERSION = FabricLoader.getInstance().getModContainer("minecraft")
			.map(mod -> mod.getMetadata().getVersion().getFriendlyString())
			.orElse("unknown");
	}

	private SpirvCache() {
	}

	/**
	 * The cache file for one shader source. Key = game version + LWJGL version + compile settings + shader name/type + {@code glsl} source. Each value is prefixed with its byte length, so two different inputs can't share a key by concatenating into the same bytes. {@code null} if the key can't be derived.
	 */
	public static Path file(String shader, String glsl, ShaderType type) {
		try {
			var key = sha256();
			// These fixed tags fold the cache format and compile settings into the key; changing
			// any of them moves every shader to a new file.
			update(key, "polydium-spirv-1");
			update(key, Game.VERSION);
			update(key, Version.getVersion());
			update(key, "backport");
			update(key, "vulkan1.2 auto-bind auto-map debug-info O0");
			update(key, shader);
			update(key, type.name());
			update(key, glsl);
			// Only the first 20 of the 32 digest bytes are used, giving 40 hex characters followed
			// by ".spv".
			return Game.DIRECTORY.resolve(HexFormat.of().formatHex(key.digest(), 0, 20) + ".spv");
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * The cached module for {@code file}, or {@code null} on any miss. The header crc32 covers the payload, so a torn or truncated write reads as a miss. The payload is also checked for the little-endian SPIR-V magic. The buffer is allocated with {@link MemoryUtil#memAlloc} because it's handed to Vulkan verbatim.
	 */
	public static ByteBuffer read(Path file) {
		byte[] bytes;
		try {
			// A missing file raises NoSuchFileException, an IOException, and so counts as a miss.
			bytes = Files.readAllBytes(file);
		} catch (IOException | RuntimeException e) {
			return null;
		}
		int payloadLength = bytes.length - HEADER_SIZE;
		// A 32-byte file has a 24-byte payload and passes; a 12-byte file has 4 bytes, below 20,
		// and misses. A length that is not a multiple of 4 cannot be whole words.
		if (payloadLength < MIN_SPIRV_SIZE || payloadLength % 4 != 0) {
			return null;
		}
		var header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		var crc = new CRC32();
		crc.update(bytes, HEADER_SIZE, payloadLength);
		// Offsets 0 and 4 hold the header, and offset 8 is the first payload word, which must be
		// the SPIR-V magic.
		if (header.getInt(0) != FILE_MAGIC || header.getInt(4) != (int)crc.getValue() || header.getInt(8) != SPIRV_MAGIC) {
			return null;
		}
		// The memory is native and outside the garbage collector; the caller owns it and must
		// release it with memFree.
		var spirv = MemoryUtil.memAlloc(payloadLength);
		// An absolute put leaves the position at 0, so the whole payload is remaining.
		spirv.put(0, bytes, HEADER_SIZE, payloadLength);
		return spirv;
	}

	/**
	 * Persist the compiled bytes from {@code spirv.position()} for {@code remaining()} bytes. Written via a temp file plus a move, so an interrupted write doesn't leave a half-written cache file.
	 */
	public static void write(Path file, ByteBuffer spirv) {
		try {
			byte[] bytes = new byte[HEADER_SIZE + spirv.remaining()];
			// An absolute bulk get, so the caller's buffer position is left unchanged.
			spirv.get(spirv.position(), bytes, HEADER_SIZE, spirv.remaining());
			var crc = new CRC32();
			crc.update(bytes, HEADER_SIZE, bytes.length - HEADER_SIZE);
			// The header is written after the payload copy because the CRC is computed over the
			// payload.
			ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).putInt(0, FILE_MAGIC).putInt(4, (int)crc.getValue());

			var parent = file.toAbsolutePath().getParent();
			Files.createDirectories(parent);
			// The temp file is created in the target directory, so the move stays within one file
			// system.
			var temp = Files.createTempFile(parent, "spv", ".tmp");
			try {
				Files.write(temp, bytes);
				Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
			} finally {
				// After a successful move the temp path no longer exists and this does nothing;
				// after a failed write or move it removes the leftover file.
				Files.deleteIfExists(temp);
			}
		} catch (IOException | RuntimeException e) {
			if (!warnedWrite) {
				warnedWrite = true;
				LOGGER.warn("Could not write shader cache file {}", file, e);
			}
		}
	}

	private static void update(MessageDigest key, String value) {
		var bytes = value.getBytes(StandardCharsets.UTF_8);
		// The 8-byte length comes first, so "ab"+"c" and "a"+"bc" hash to different byte
		// sequences.
		key.update(longBytes(bytes.length));
		key.update(bytes);
	}

	private static byte[] longBytes(long value) {
		// The buffer's default order is big-endian, so the length bytes are the same on every
		// platform.
		return ByteBuffer.allocate(8).putLong(value).array();
	}

	private static MessageDigest sha256() {
		try {
			return MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Round-trip smoke test: write + read back, then the corruption cases the crc/length checks must catch (flipped payload byte, truncation, missing file).
	 */
	public static void main(String[] ignored) throws IOException {
		var file = Files.createTempFile("polydium-spirv", ".spv");
		// Builds a 24-byte payload with the magic in word 0 and 42 in word 5.
		var spirv = MemoryUtil.memAlloc(6 * 4).order(ByteOrder.nativeOrder());
		spirv.putInt(0, SPIRV_MAGIC).putInt(5 * 4, 42);
		write(file, spirv);

		var back = read(file);
		check(back != null && back.remaining() == 6 * 4 && back.order(ByteOrder.nativeOrder()).getInt(5 * 4) == 42, "round trip");

		byte[] bytes = Files.readAllBytes(file);
		// Flipping the low bit of the last payload byte changes the CRC, so read must miss.
		bytes[bytes.length - 1] ^= 1;
		Files.write(file, bytes);
		check(read(file) == null, "corrupt payload");
		// Keeps the header plus 4 bytes, a 4-byte payload below the 20-byte minimum.
		Files.write(file, Arrays.copyOf(bytes, HEADER_SIZE + 4));
		check(read(file) == null, "truncated");
		Files.delete(file);
		check(read(file) == null, "missing");

		System.out.println("SpirvCache ok");
	}

	private static void check(boolean ok, String what) {
		if (!ok) throw new AssertionError(what);
	}
}
