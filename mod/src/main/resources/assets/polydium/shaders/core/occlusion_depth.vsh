#version 330

// A triangle that covers the screen, drawn without a vertex buffer: vertices 0, 1 and 2 land at
// (-1, -1), (3, -1) and (-1, 3).
out vec2 texCoord;

void main() {
    vec2 corner = vec2(float((gl_VertexID << 1) & 2), float(gl_VertexID & 2));
    texCoord = corner;
    gl_Position = vec4(corner * 2.0 - 1.0, 0.0, 1.0);
}
