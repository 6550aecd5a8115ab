#version 330

// Copies Distant Horizons' LOD depth into the depth buffer; the pipeline's depth test keeps it only
// where it lies in front of what is there. No colour is written.
uniform sampler2D DhDepthSampler;

in vec2 texCoord;

void main() {
    gl_FragDepth = texture(DhDepthSampler, texCoord).r;
}
