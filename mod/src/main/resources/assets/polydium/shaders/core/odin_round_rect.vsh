#version 330

// Odin's NanoVG rectangles as GUI quads: UV0 is the offset from the rectangle's centre, UV1 its
// half size in eighths of a pixel, UV2 the four corner radii in quarter pixels (top pair, bottom
// pair), LineWidth the outline width or shadow blur.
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
in vec4 Color;
in vec2 UV0;
in ivec2 UV1;
in ivec2 UV2;
in float LineWidth;

out vec4 vertexColor;
out vec2 local;
out vec2 halfSize;
out vec4 radii;
out float edge;
out vec2 texCoord;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    vertexColor = Color * ColorModulator;
    local = UV0;
    halfSize = vec2(UV1) / 8.0;
    // top-left, top-right, bottom-right, bottom-left
    radii = vec4(UV2.x & 255, (UV2.x >> 8) & 255, UV2.y & 255, (UV2.y >> 8) & 255) / 4.0;
    edge = LineWidth;
    texCoord = local / max(halfSize * 2.0, vec2(1.0)) + 0.5;
}
