#version 330

// The glint quad over a GUI item: Position.z carries the blit's RGB tint as a number, UV0 the glint
// texture's coordinates, and Color the item's atlas coordinates packed as two 16-bit values.
layout(std140) uniform DynamicTransforms {
    mat4 ModelViewMat;
    vec4 ColorModulator;
    vec3 ModelOffset;
    mat4 TextureMat;
};
layout(std140) uniform Projection {
    mat4 ProjMat;
};

in vec3 Position;
in vec2 UV0;
in vec4 Color;

out vec2 glintCoord;
out vec2 atlasCoord;
out vec3 tint;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position.xy, 0.0, 1.0);
    glintCoord = UV0;
    vec4 bytes = floor(Color * 255.0 + 0.5);
    atlasCoord = vec2(bytes.r * 256.0 + bytes.g, bytes.b * 256.0 + bytes.a) / 65535.0;
    int rgb = int(Position.z);
    tint = vec3((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255) / 255.0;
}
