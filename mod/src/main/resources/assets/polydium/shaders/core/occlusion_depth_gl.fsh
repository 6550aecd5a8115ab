#version 330

// Copies the depth under each texel into the colour target. With PACKED_DEPTH the float's bits
// go into the four bytes, lowest byte in red, so the read-back bytes are the float itself.
uniform sampler2D DepthSampler;

in vec2 texCoord;
out vec4 fragColor;

void main() {
    float depth = texture(DepthSampler, texCoord).r;
#ifdef PACKED_DEPTH
    uint bits = floatBitsToUint(depth);
    fragColor = vec4(float(bits & 255u), float((bits >> 8) & 255u), float((bits >> 16) & 255u), float(bits >> 24)) / 255.0;
#else
    fragColor = vec4(depth);
#endif
}
