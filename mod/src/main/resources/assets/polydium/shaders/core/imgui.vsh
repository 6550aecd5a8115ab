#version 330

// ImGui's draw lists (Flashback, Axiom) and the quads that composite them over the frame:
// Position through the UBO's projection, UV0 into Sampler0, Color the vertex colour.
layout(std140) uniform UBO {
    mat4 ProjMat;
};

in vec2 Position;
in vec2 UV0;
in vec4 Color;

out vec2 texCoord;
out vec4 vertexColor;

void main() {
    gl_Position = ProjMat * vec4(Position, 0.0, 1.0);
    texCoord = UV0;
    vertexColor = Color;
}
