/* Stand-in for Minecraft's renderpearl RenderPassDescriptor (plain): the pass's label. */
package com.mojang.renderpearl.api.commands;

import java.util.function.Supplier;

public record RenderPassDescriptor(Supplier<String> label) {
}
