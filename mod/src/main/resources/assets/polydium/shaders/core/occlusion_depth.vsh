#version 330

// A fullscreen triangle from the vertex index alone (draw(3, 1, 0, 0), no vertex buffer).
out vec2 texCoord;

void main() {
    vec2 uv = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
    texCoord = uv;
    gl_Position = vec4(uv * 2.0 - 1.0, 0.0, 1.0);
}
