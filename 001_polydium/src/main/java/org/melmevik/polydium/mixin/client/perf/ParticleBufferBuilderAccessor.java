/*
 * Accessor interface on class_287: read access to its format, class_9799 buffer and vertex size,
 * read-write access to field_1554, and write-only setters for field_52072 and field_52077.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_287;
import net.minecraft.class_293;
import net.minecraft.class_9799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_287.class)
public interface ParticleBufferBuilderAccessor {
	@Accessor("field_1565")
	class_293 polydium$format();

	@Accessor("field_52071")
	class_9799 polydium$buffer();

	@Accessor("field_52074")
	int polydium$vertexSize();

	@Accessor("field_1554")
	int polydium$vertices();

	@Accessor("field_1554")
	void polydium$setVertices(int vertices);

	@Accessor("field_52072")
	void polydium$setVertexPointer(long pointer);

	@Accessor("field_52077")
	void polydium$setElementsToFill(int elementsToFill);
}
