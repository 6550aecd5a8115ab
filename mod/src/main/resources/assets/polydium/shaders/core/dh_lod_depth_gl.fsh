#version 330

// Writes the Distant Horizons depth under each pixel into the depth buffer; colour is not written.
uniform sampler2D DhDepthSampler;

in vec2 texCoord;
out vec4 fragColor;

void main() {
    gl_FragDepth = texture(DhDepthSampler, texCoord).r;
    fragColor = vec4(0.0);
}
