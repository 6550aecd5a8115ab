#version 330

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

// GuiItemGlint writes: position (x, y, 24-bit RGB as a float), the glint uv, and the atlas uv
// packed into the colour bytes (r = u high, g = u low, b = v high, a = v low).
in vec3 Position;
in vec2 UV0;
in vec4 Color;

out vec2 glintUv;
out vec2 atlasUv;
out vec3 tint;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position.xy, 0.0, 1.0);
    glintUv = UV0;
    vec4 bytes = Color * 255.0;
    atlasUv = vec2(bytes.r * 256.0 + bytes.g, bytes.b * 256.0 + bytes.a) / 65535.0;
    int rgb = int(Position.z);
    tint = vec3((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255) / 255.0;
}
