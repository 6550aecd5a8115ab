#version 330

uniform sampler2D Sampler0; // the item atlas
uniform sampler2D Sampler1; // the glint texture

in vec2 glintUv;
in vec2 atlasUv;
in vec3 tint;

out vec4 fragColor;

void main() {
    // The glint shows only where the item's own sprite is drawn.
    float coverage = texture(Sampler0, atlasUv).a;
    if (coverage < 0.1) {
        discard;
    }
    vec4 glint = texture(Sampler1, glintUv);
    fragColor = vec4(glint.rgb * tint, glint.a * coverage);
}
