/* Stand-in for Minecraft's ShaderDefines (26.x names, plain): the defines a shader compiles with. */
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.Set;

public record ShaderDefines(Map<String, String> values, Set<String> flags) {
    public String asSourceDirectives() {
        StringBuilder directives = new StringBuilder();
        values.forEach((name, value) -> directives.append("#define ").append(name).append(' ').append(value).append('\n'));
        flags.forEach(flag -> directives.append("#define ").append(flag).append('\n'));
        return directives.toString();
    }
}
