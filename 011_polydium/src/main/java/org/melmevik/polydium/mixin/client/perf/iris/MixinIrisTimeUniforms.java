/*
 * Calls IrisTimeUniforms.updateTime once from a static initializer; Pseudo lets the mixin name
 * that Iris class even if it cannot be found.
 */
package org.melmevik.polydium.mixin.client.perf.iris;

import net.irisshaders.iris.uniforms.IrisTimeUniforms;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "net/irisshaders/iris/uniforms/IrisTimeUniforms", remap = false)
public class MixinIrisTimeUniforms {

	static {
		IrisTimeUniforms.updateTime();
	}
}
