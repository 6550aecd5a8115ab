#version 330

// Glint only where the item's sprite is drawn (Sampler0, the atlas), tinted like the item.
uniform sampler2D Sampler0;
uniform sampler2D Sampler1;

layout(std140) uniform DynamicTransforms {
    mat4 ModelViewMat;
    vec4 ColorModulator;
    vec3 ModelOffset;
    mat4 TextureMat;
};

in vec2 glintCoord;
in vec2 atlasCoord;
in vec3 tint;

out vec4 fragColor;

void main() {
    if (texture(Sampler0, atlasCoord).a < 0.1) discard;
    vec4 glint = texture(Sampler1, glintCoord) * ColorModulator;
    fragColor = vec4(glint.rgb * tint, glint.a);
}
