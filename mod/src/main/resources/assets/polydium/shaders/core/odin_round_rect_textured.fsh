#version 330

// A rounded rectangle filled with the image in Sampler0.
uniform sampler2D Sampler0;

in vec4 vertexColor;
in vec2 local;
in vec2 halfSize;
in vec4 radii;
in float edge;
in vec2 texCoord;

out vec4 fragColor;

// Signed distance to the rounded rectangle: negative inside. GUI y grows downwards.
float roundedRectDistance() {
    float r = local.x < 0.0 ? (local.y < 0.0 ? radii.x : radii.w) : (local.y < 0.0 ? radii.y : radii.z);
    vec2 q = abs(local) - halfSize + r;
    return length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - r;
}

void main() {
    float alpha = clamp(0.5 - roundedRectDistance(), 0.0, 1.0);
    if (alpha <= 0.0) discard;
    vec4 color = texture(Sampler0, texCoord) * vertexColor;
    fragColor = vec4(color.rgb, color.a * alpha);
}
