#version 330

// The texture of the draw command (the font atlas, an image, or a layer being composited),
// tinted by the vertex colour.
uniform sampler2D Sampler0;

in vec2 texCoord;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    fragColor = texture(Sampler0, texCoord) * vertexColor;
}
