#version 330

// Copies Distant Horizons' LOD depth into the main depth buffer; the pipeline's depth test keeps
// only the depths that win against what is already there. No colour is written.
uniform sampler2D DhDepthSampler;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    float depth = texture(DhDepthSampler, texCoord).r;
#ifdef REVERSED_DEPTH
    if (depth <= 0.0) {
        discard;
    }
#else
    if (depth >= 1.0) {
        discard;
    }
#endif
    gl_FragDepth = depth;
    fragColor = vec4(0.0);
}
